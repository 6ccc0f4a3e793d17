/*
 * Drives a business card image through upload, a processing request to the sync server, OCR
 * polling and result storage, keeping each card's progress in its state, its status and a JSON
 * extra-data string saved through CardDao. uploadCardImage stores the S3 URL and calls
 * requestProcessingTask to obtain a task id. processOcrQueue then polls OcrTaskClient and hands
 * finished XML to storeOcrResult, which sets state 5 so that ensureLowResImage re-uploads a
 * lower-resolution image and the card reaches state 6. Failures go through markRetry, which counts
 * attempts in extra data and moves the card to error state 2 on the third, or through markFailed,
 * which does so at once; both can record previous_state, which retryCard restores and
 * resetStaleCards consults. Progress reaches registered ReminderListener objects while the app is
 * active and a system notification otherwise, and serializeCard and parseFieldXml write and read
 * the same field/value XML.
 */
package com.velsalin.rolo.businesscard;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Xml;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.NotificationBuilder;
import com.velsalin.rolo.Notifications.NotificationUtils;
import com.velsalin.rolo.Notifications.TabNotificationManager;
import com.velsalin.rolo.R;
import com.velsalin.rolo.background.ReminderListener;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.contacts2.CardDao;
import com.velsalin.rolo.model.Category;
import com.velsalin.rolo.model.Contact;
import com.velsalin.rolo.model.ContactDetail;
import com.velsalin.rolo.model.ContactEntry;
import com.velsalin.rolo.model.ContactRecord;
import com.velsalin.rolo.model.Publication;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FileManager;
import com.velsalin.rolo.remoteconfig.RemoteConfigManager;
import com.velsalin.rolo.ui.activities.ActivityVisitingCard;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.aws.S3Transfer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class BusinessCardManager {

    /**
     * Guards creation, iteration and changes of both listener sets, so notify calls from
     * background work don't race with add or remove calls made on other threads.
     */
    private final Object lock = new Object();
    /**
     * Created on the first addListener; null means nothing has registered yet, which each notify
     * method checks. Being a HashSet, adding the same listener twice keeps one entry.
     */
    private HashSet<ReminderListener> listeners;
    private HashSet<Listeners.MarkerListener> statusListeners;

    private static BusinessCardManager instance;

    /**
     * Builds the notification tap target: a back stack made from ActivityVisitingCard's declared
     * parent chain, topped by HomeActivityNew carrying the card id as "intentBusinessCardId".
     * FLAG_UPDATE_CURRENT with a fixed request code reuses one PendingIntent and replaces its
     * extras, so the most recent card id is the one delivered.
     */
    private PendingIntent buildNotificationIntent(Context context, long groupId, int reqCode) {
        Intent resultIntent = new Intent(context, HomeActivityNew.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(ActivityVisitingCard.class);

        resultIntent.putExtra("intentBusinessCardId", groupId);
        stackBuilder.addNextIntent(resultIntent);

        return stackBuilder.getPendingIntent(reqCode, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns the shared manager, created on the first call; listeners registered on this instance
     * are the ones the notify methods reach.
     */
    public static BusinessCardManager getInstance() {
        if(instance == null) {
            instance = new BusinessCardManager();
        }

        return instance;
    }

    /**
     * Writes the card as a document/businessCard root holding one field element per non-empty
     * value, the shape parseFieldXml reads back. Publication getters map to field types by
     * position, e.g. getPath to Name and each Section identifier to Phone, so a card with two
     * sections yields two Phone fields. On IOException whatever was written so far is returned.
     */
    private String serializeCard(Publication card) {
        XmlSerializer xml = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            xml.setOutput(writer);
            xml.startDocument("UTF-8", true);
            xml.startTag("", "document");
            xml.startTag("", "businessCard");

            writeField(xml, "Name", card.getPath());
            writeField(xml, "Description", card.getExtension());
            writeField(xml, "DOB", card.getAuthor());

            if (card.getSections() != null) {
                for (Section c : card.getSections())    {
                    writeField(xml, "Phone", c.getIdentifier());
                }
            }
            if (card.getCategories() != null) {
                for (Category c: card.getCategories())    {
                    writeField(xml, "Email", c.getTitle());
                }
            }
            if (card.getTags() != null) {
                for (ContactEntry c: card.getTags())    {
                    writeField(xml, "Web", c.getDetail());
                }
            }
            // Each ContactDetail contributes a Company from its first name and a Job from its last
            // name, the same mapping fillCompanyAndAddress applies when reading fields back.
            if (card.getAnnotationItems() != null) {
                for (ContactDetail cd: card.getAnnotationItems())   {
                    writeField(xml, "Company", cd.getFirstName());
                    writeField(xml, "Job", cd.getLastName());
                }
            }

            if (card.getImages() != null) {
                for (ContactRecord cr: card.getImages())   {
                    writeField(xml, "Address", cr.getFullName());
                }
            }

            if (card.getContacts() != null) {
                for (Contact c: card.getContacts()) {
                    writeField(xml, "Event", c.getFirstName());
                }
            }

            xml.endTag("", "businessCard");
            xml.endTag("", "document");
            xml.endDocument();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return writer.toString();
    }

    /**
     * Downloads the image at imageUrl, writes it as PNG to a new temp file, then compresses that
     * into a second new file and returns the second path. Returns null for an empty URL, an empty
     * file path or a failed download. The temp file is deleted only when compression reports
     * success, and the stream is closed in finally on every path.
     */
    public static String downSampleImage(String imageUrl) {
        if (Utilities.isEmpty2(imageUrl)) {
            return null;
        }

        OutputStream outStream = null;
        String outFilePath = null;

        try {
            Uri downloadFile = FileManager.getInstance().createImageFileUri((String) null);
            String tempFile = downloadFile.getPath();
            if (Utilities.isEmpty2(tempFile)) {
                return null;
            }

            outStream = new FileOutputStream(tempFile);
            Bitmap bmp = Utilities.downloadBitmap(imageUrl);

            if (bmp != null) {
                // The quality value has no effect for PNG, so this temp copy keeps every
                // downloaded pixel.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                downloadFile = FileManager.getInstance().createImageFileUri((String) null);
                outFilePath = downloadFile.getPath();
                if (Utilities.isEmpty2(outFilePath)) {
                    return null;
                }

                if (Utilities.compressImageToFile(tempFile, outFilePath, new int[]{})) {
                    //the compressed copy is written, delete the temp file
                    Utilities.deleteFile2(new File(tempFile));
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return outFilePath;
    }

    /**
     * Stores the finished OCR XML on the card and sets state 5, then copies Name and Company
     * values onto the card before saving. These names are matched case-insensitively, and a later
     * duplicate overwrites an earlier one. onCardStateChanged(true) then tells listeners or posts
     * a notification.
     */
    private void storeOcrResult(BusinessCard card, String xml) {
        card.setOcrResult(xml);
        card.setState(5);

        ArrayList<BusinessCardField> fields = parseFieldXml(xml);
        if (fields != null) {
            for (BusinessCardField bcf : fields) {
                if ("Name".equalsIgnoreCase(bcf.getName())) {
                    card.setName(bcf.getValue());
                }

                if ("Company".equalsIgnoreCase(bcf.getName())) {
                    card.setCompanyName(bcf.getValue());
                }
            }
        }

        CardDao.getInstance().updateCardDetails(card);
        // Must come after setState(5) above, because ensureLowResImage returns at once for any
        // other state or when the card has no extra data.
        ensureLowResImage(card);
        onCardStateChanged(true, card);
    }

    /**
     * Emits one field element with the type as an attribute and the value as nested text. Empty
     * values are skipped entirely, so no field ever carries an empty value, and a serializer
     * IOException is printed while the rest of the document continues.
     */
    private void writeField(XmlSerializer xml, String name, String value) {
        if (Utilities.isEmpty2(value)) {
            return;
        }

        try {
            xml.startTag("", "field");
            xml.attribute("", "type", name);
            xml.startTag("", "value");
            xml.text(value);
            xml.endTag("", "value");
            xml.endTag("", "field");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses between listener callbacks and a system notification. While the app is active, or
     * for a completion (started false), listeners hear notifyCardStarted, with the card then saved
     * as status 12, or notifyCardCompleted. Only a start while the app is inactive posts a
     * notification instead.
     */
    private void onCardStateChanged(boolean started, BusinessCard card) {
        if (ApplicationNekt.isActive || !started) {
            if (started) {
                notifyCardStarted(card.getId());
                markNotificationShown(card);
            } else {
                notifyCardCompleted(card.getId());
            }

        } else {
            showNotification(card);
        }
    }

    //returns true if retry is requested
    private boolean markRetry(BusinessCard card, boolean clearRetryCount) {
        boolean maxedOut = false;
        int retryCount = 0;
        try {
            JSONObject extra;
            if (!Utilities.isEmpty2(card.getExtraData())) {
                extra = new JSONObject(card.getExtraData());
            } else {
                extra = new JSONObject();
            }

            if (clearRetryCount) {
                extra.put("retry_count", 0);
            } else {
                retryCount = extra.optInt("retry_count", 0);
                extra.put("retry_count", ++retryCount);

                if (retryCount == 3) {
                    maxedOut = true;
                    if (card.getState() != 2) {
                        extra.put("previous_state", card.getState());
                    }

                    card.setState(2);
                    Utilities.log(Log.WARN, "card error retry count reached maximum limit. so marked as error state");
                }
            }

            card.setExtraData(extra.toString());
            CardDao.getInstance().updateCard(card);

            // Error cards go through notifyCardResult; any other card, including one just reset,
            // is reported to listeners as completed through onCardStateChanged(false).
            if (card.getState() == 2) {
                notifyCardResult(card);
            } else {
                onCardStateChanged(false, card);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return !maxedOut;
    }

    /**
     * Moves the card to error state 2 immediately, saving the state it had in previous_state and
     * putting the message in the OCR result field. previous_state is overwritten unconditionally,
     * so a call on a card already in state 2 would record 2; processOcrQueue checks the state
     * before calling it for that reason.
     */
    private void markFailed(BusinessCard card, String ocrMessage) {
        //store the failure status
        try {
            JSONObject extra;
            if (!Utilities.isEmpty2(card.getExtraData())) {
                extra = new JSONObject(card.getExtraData());
            } else {
                extra = new JSONObject();
            }

            extra.put("previous_state", card.getState());
            card.setState(2);

            card.setExtraData(extra.toString());
            card.setOcrResult(ocrMessage);

            CardDao.getInstance().updateCardDetails(card);
            notifyCardResult(card);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Status 12 is written on the paths where the app is active and listeners were told;
     * showNotification writes 11 instead.
     */
    private void markNotificationShown(BusinessCard card) {
        card.setStatus(12);
        CardDao.getInstance().updateCardDetails(card);
    }

    /**
     * Reports a final result as a notification when the app is inactive. Otherwise it calls
     * notifyProgress with 1 when the failure came after a failed upload (previous_state 3) and 2
     * in every other case, then saves status 12.
     */
    private void notifyCardResult(BusinessCard card) {
        if (!ApplicationNekt.isActive) {
            showNotification(card);
        } else {
            //notify refresh
            if (wasUploadFailed(card)) {
                notifyProgress(1);
            } else {
                notifyProgress(2);
            }

            markNotificationShown(card);
        }
    }

    /**
     * Posts notification id 98 on channel 98, so each call replaces the previous card notification
     * rather than adding one. When countCards(false) is above zero it shows a plural summary of
     * that count and adds it to the visitingcard sub-tab. When the count is zero it shows a
     * failure message only for a state-2 card, worded by wasUploadFailed. The card is then saved
     * with status 11.
     */
    private void showNotification(BusinessCard card) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ApplicationNekt.getAppContext(), NotificationUtils.getChannelId(98))
                        .setSmallIcon(R.drawable.notification_logo)
                        .setContentText(ApplicationNekt.getAppContext().getResources().getString(R.string.visiting_card_header));

        mBuilder.setColor(ContextCompat.getColor(ApplicationNekt.getAppContext(), R.color.colorSecondaryDark));

        long groupId = card.getId();
        int count = CardDao.getInstance().countCards(false);

        if (count > 0) {
            mBuilder.setContentTitle(ApplicationNekt.getAppContext().getResources().getString(R.string.visiting_card_notification_title));
            mBuilder.setContentText(ApplicationNekt.getAppContext().getResources().getQuantityString(R.plurals.visiting_card_message, count, count));

            TabNotificationManager.getInstance().addSubTabCount(5, "visitingcard", count);
            notifyListenersRefresh();
        } else if (card.getState() == 2) {
            mBuilder.setContentTitle(ApplicationNekt.getAppContext().getResources().getString(R.string.visiting_card_notification_title_failed));

            if (wasUploadFailed(card)) {
                mBuilder.setContentText(ApplicationNekt.getAppContext().getResources().getString(R.string.visiting_card_upload_failed_message));
            } else {
                mBuilder.setContentText(ApplicationNekt.getAppContext().getResources().getString(R.string.visiting_card_process_failed_message));
            }

            TabNotificationManager.getInstance().addSubTabCount(5, "visitingcard", 1);
        }

        mBuilder.setAutoCancel(true);
        mBuilder.setCategory(NotificationCompat.CATEGORY_EVENT);
        mBuilder.setPriority(1);
        NotificationBuilder.getInstance().applyVibrationAndRingtone(mBuilder);

        //on KitKat, cancel the existing pending intent before setting a new one
        try {
            if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                PendingIntent existingPendingIntent = buildNotificationIntent(ApplicationNekt.getAppContext(), groupId, 98);
                existingPendingIntent.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mBuilder.setContentIntent(buildNotificationIntent(ApplicationNekt.getAppContext(), groupId, 98));

        int id = 98;

        NotificationManager mNotificationManager =
                (NotificationManager) ApplicationNekt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(id, mBuilder.build());

        card.setStatus(11);
        CardDao.getInstance().updateCardDetails(card);
    }

    /**
     * Passes the progress code to each listener's onActionSelected. The try wraps the whole loop,
     * so an exception from one listener is logged and the listeners after it in set order are
     * skipped.
     */
    public void notifyProgress(int processing) {
        try {
            synchronized (lock) {
                if (listeners != null) {
                    for (ReminderListener rl : listeners) {
                        rl.onActionSelected(processing);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Not able to notify listener, phonebook imported");
        }
    }

    /**
     * Tells listeners through onReminderSelected that the card with this id started, with the same
     * locking and exception handling as notifyProgress.
     */
    public void notifyCardStarted(long groupId) {
        try {
            synchronized (lock) {
                if (listeners != null) {
                    for (ReminderListener rl : listeners) {
                        rl.onReminderSelected(groupId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Not able to notify listener, phonebook imported");
        }
    }

    /**
     * Registers a listener for the notify methods, creating the set under the lock on first use;
     * adding one already present changes nothing.
     */
    public void addListener(ReminderListener listener) {
        synchronized (lock) {
            if (listeners == null) {
                listeners = new HashSet<ReminderListener>();
            }
            listeners.add(listener);
        }
    }

    /**
     * Keeps status listeners in their own set, created lazily under the same lock as listeners.
     */
    public void addStatusListener(Listeners.MarkerListener listener) {
        synchronized (lock) {
            if (statusListeners == null) {
                statusListeners = new HashSet<Listeners.MarkerListener>();
            }
            statusListeners.add(listener);
        }
    }

    /**
     * Rebuilds the card's company and address data from parsed fields. Company and Job fill a
     * single ContactDetail, where a later duplicate overwrites an earlier one, and each Address
     * becomes a ContactRecord. Names match case-sensitively here. Annotations are replaced only if
     * Company or Job was present, but images are always replaced, so a list without Address
     * replaces them with an empty list.
     */
    public void fillCompanyAndAddress(Publication card, ArrayList<BusinessCardField> bcfList) {
        ArrayList<ContactDetail> cdList = new ArrayList<>(0);
        ContactDetail cd = new ContactDetail();
        ArrayList<ContactRecord> addressList = new ArrayList<>(0);

        if (bcfList != null) {
            for (BusinessCardField bcf : bcfList) {
                String name = bcf.getName();
                String value = bcf.getValue();

                if ("Company".equals(name)) {
                    cd.setFirstName(value);
                }

                if ("Job".equals(name)) {
                    cd.setLastName(value);
                }

                if ("Address".equals(name)) {
                    ContactRecord cr = new ContactRecord();
                    cr.setFallbackName(value);
                    addressList.add(cr);
                }
            }
        }

        if (cd.getFirstName() != null || cd.getLastName() != null) {
            cdList.add(cd);
            card.replaceAnnotations(cdList);
        }

        card.replaceImages(addressList);
    }

    /**
     * Creates a BusinessCard with id taskId, the Publication's path as its name and its serialized
     * fields as the OCR result, so parseFieldXml can read it back like a processed card. A taskId
     * of -1 is rejected. The company name comes from the first ContactDetail's first name only.
     */
    public boolean saveNewCard(long taskId, Publication card) {
        if (card == null || taskId == -1) {
            return false;
        }

        String xml = serializeCard(card);
        if (Utilities.isEmpty2(xml)) {
            return false;
        }

        //set the ocr result
        BusinessCard bc = new BusinessCard();
        bc.setId(taskId);
        bc.setName(card.getPath());

        if (card.getAnnotationItems() != null) {
            for (ContactDetail cd : card.getAnnotationItems()) {
                bc.setCompanyName(cd.getFirstName());
                break;
            }
        }

        bc.setOcrResult(xml);
        CardDao.getInstance().addCard(bc);
        return true;
    }

    /**
     * Copies Phone and Mobile fields into Sections, Email fields into Categories and Web fields
     * into ContactEntry tags. It then replaces those three lists on the card and takes the card's
     * path from bc's name. If the fields hold no phone and no email, the card is left untouched
     * and false is returned; a list holding only a Web field fails this way.
     */
    public boolean fillContactsFromFields(Publication card, BusinessCard bc, ArrayList<BusinessCardField> bcfList) {
        ArrayList<Section> sectionList = new ArrayList<>(0);
        ArrayList<Category> categoryList = new ArrayList<>(0);
        ArrayList<ContactEntry> tagList = new ArrayList<>(0);

        if (bcfList != null) {
            for (BusinessCardField bcf : bcfList) {
                String name = bcf.getName();
                String value = bcf.getValue();

                if ("Phone".equals(name) || "Mobile".equals(name)) {
                    Section c = new Section();
                    c.setIdentifier(value);
                    sectionList.add(c);
                }

                if ("Email".equals(name)) {
                    Category c = new Category();
                    c.setTitle(value);
                    categoryList.add(c);
                }

                if ("Web".equals(name)) {
                    ContactEntry ce = new ContactEntry();
                    ce.setDetail(value);
                    tagList.add(ce);
                }
            }
        }

        if (categoryList.size() == 0 && sectionList.size() == 0) {
            Utilities.log(Log.WARN, "@@@ Phone and Email list is empty. Can't add this card.");
            return false;
        }

        card.replaceSections(sectionList);
        card.replaceCategories(categoryList);
        card.replaceTags(tagList);
        card.setPath(bc.getName());

        return true;
    }

    /**
     * Returns true only when the extra data parses and its previous_state is 3. A missing key
     * reads as 0, and empty or malformed extra data gives false.
     */
    public boolean wasUploadFailed(BusinessCard businessCard) {
        if (!Utilities.isEmpty2(businessCard.getExtraData())) {
            try {
                JSONObject extra = new JSONObject(businessCard.getExtraData());
                int previousState = extra.optInt("previous_state");
                if (previousState == 3) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Pull-parses the field XML written by serializeCard into name/value pairs in document order.
     * A field start tag sets the current type, every text event sets the current value, and each
     * closing value tag emits the pair, so field type="Phone" wrapping value 123 yields (Phone,
     * 123). Tag names compare case-insensitively. Empty input returns an empty list, and a parse
     * error is logged while the pairs read before it are returned.
     */
    public ArrayList<BusinessCardField> parseFieldXml(String xml) {
        ArrayList<BusinessCardField> fields = new ArrayList<>(0);

        if (Utilities.isEmpty2(xml)) {
            return fields;
        }

        ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            String fieldName = null, value = null;

            xpp.setInput(inputStream, null);
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName() is null for text and document events; it is only dereferenced in the
                // two tag cases below.
                String name = xpp.getName();

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (name.equalsIgnoreCase("field")) {
                            fieldName = xpp.getAttributeValue(null, "type");
                        }
                        break;
                    case XmlPullParser.TEXT:
                        value = xpp.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equalsIgnoreCase("value")) {
                            BusinessCardField bcf = new BusinessCardField(fieldName, value);
                            fields.add(bcf);
                        }
                        break;
                }

                eventType = xpp.next();
            }
        } catch (Exception e) {
            Utilities.log(Log.WARN, "Exception while parsing business card result: " + e.getMessage());
        }

        return fields;
    }

    /**
     * Asks each listener to reload through onRefresh; showNotification calls this after counting
     * cards.
     */
    public void notifyListenersRefresh() {
        try {
            synchronized (lock) {
                if (listeners != null) {
                    for (ReminderListener rl : listeners) {
                        rl.onRefresh();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Not able to notify listener, phonebook imported");
        }
    }

    /**
     * Tells listeners through onReminderDismissed that processing of this card id has ended;
     * reached through onCardStateChanged(false).
     */
    public void notifyCardCompleted(long groupId) {
        try {
            synchronized (lock) {
                if (listeners != null) {
                    for (ReminderListener rl : listeners) {
                        rl.onReminderDismissed(groupId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Not able to notify listener, phonebook imported");
        }
    }

    /**
     * Unregisters a listener; does nothing if it was never added or if nothing was ever
     * registered.
     */
    public void removeListener(ReminderListener listener) {
        synchronized (lock) {
            if (listeners != null) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Asks the sync server's /process_card endpoint for a processing task for the uploaded image
     * and returns true only when one was issued. Without connectivity it enables the internet
     * receiver and returns false. Without an S3 URL it uploads first and returns false, leaving
     * the request to uploadCardImage. On success the task id is stored, the state becomes 4 and
     * the retry count is reset.
     */
    public boolean requestProcessingTask(BusinessCard businessCard) {
        if (!Utilities.isConnectedForSync()) {
            Utilities.enableInternetReceiver();
            return false;
        }

        if (Utilities.isEmpty2(businessCard.getS3Url())) {
            uploadCardImage(businessCard);
            return false;
        }

        JSONObject requestJson = new JSONObject();
        try {
            String userId = AppPreferences.getString2("userid");
            requestJson.put("userid", userId);
            requestJson.put("s3_url", businessCard.getS3Url());
            requestJson.put("installid", AppPreferences.getString2("installid"));

            // An empty response, a reply without a task or a JSON error each count a retry and
            // call this method again while markRetry allows, so from a zero count one call can
            // make up to three requests.
            String jsonResponse = Utilities.postForString(Utilities.getSyncUrl() + "/process_card", requestJson.toString());
            if (Utilities.isEmpty2(jsonResponse)) {
                Utilities.log(Log.WARN, "Empty response received for businesscard getTaskId result");

                if (markRetry(businessCard, false)) {
                    requestProcessingTask(businessCard);
                }

                return false;
            }

            JSONObject response = new JSONObject(jsonResponse);
            // The server's vcard_count, 0 when absent, is stored before any error check, so it is
            // updated even from a failed reply.
            AppPreferences.putInt("visitingCardCount", response.optInt("vcard_count", 0));

            // Only errorcode 400 together with a card-service code of 450 or 551 fails the card
            // outright; any other error falls through to the task check below and is retried.
            if (response.has("errorcode")) {
                if (response.getInt("errorcode") == 400 && response.has("ABBYY_errorcode")) {
                    if (response.getInt("ABBYY_errorcode") == 450 || response.getInt("ABBYY_errorcode") == 551) {
                        markFailed(businessCard, response.optString("errorstr"));
                        return false;   // the card service can't read this card: asking again gives the same answer
                    }
                }
            }

            JSONObject task = response.optJSONObject("task");
            if (task != null) {
                businessCard.setTaskId(task.optString("id"));
                businessCard.setState(4);
                markRetry(businessCard, true);
                return true;
            } else if (markRetry(businessCard, false)) {
                requestProcessingTask(businessCard);
            }
        } catch (JSONException e) {
            Utilities.log(Log.WARN, "Exception while creating request of get task id for business card image.");
            if (markRetry(businessCard, false)) {
                requestProcessingTask(businessCard);
            }
        }

        return false;
    }

    /**
     * Restarts the downsample-and-reupload step for every card that getCardsByStatus(5) returns;
     * ensureLowResImage itself skips cards not in state 5 or without extra data.
     */
    public void resumePendingDownsampling() {
        ArrayList<BusinessCard> downsampleBusinessCards = CardDao.getInstance().getCardsByStatus(5);
        if (downsampleBusinessCards != null && downsampleBusinessCards.size() > 0) {
            for (BusinessCard bc : downsampleBusinessCards) {
                ensureLowResImage(bc);
            }
        }
    }

    /**
     * Uploads the card's image with S3Transfer, stores the returned URL and returns the same card
     * object. A card in state 5 moves to state 6 with no further request, while any other card
     * moves to state 4 and requests processing. A failed upload counts a retry and recurses while
     * markRetry allows.
     */
    public BusinessCard uploadCardImage(BusinessCard businessCard) {
        if (!Utilities.isConnectedForSync()) {
            Utilities.enableInternetReceiver();
            return businessCard;
        }

        String s3Url = S3Transfer.getInstance().upload(businessCard.getImagePath(), 1);
        if (!Utilities.isEmpty2(s3Url)) {
            businessCard.setS3Url(s3Url);

            if (businessCard.getState() == 5) {
                businessCard.setState(6);
                markRetry(businessCard, true);
            } else {
                businessCard.setState(4);
                markRetry(businessCard, true);
                boolean processRequested = getInstance().requestProcessingTask(businessCard);
                // When a task was issued, polls the whole status-4 queue every 5 seconds until
                // CardDao reports canUnregisterSecondaryReceiver, sleeping the calling thread, so
                // this method blocks for as long as processing takes.
                while (processRequested && !CardDao.getInstance().canUnregisterSecondaryReceiver()) {
                    getInstance().processOcrQueue(-1);
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Utilities.log(Log.WARN, "Business card image is not uploaded");
            if (markRetry(businessCard, false)) {
                uploadCardImage(businessCard);
            }
        }

        return businessCard;
    }

    /**
     * Polls OCR results for the cards from getCardsByStatus(4) when groupId is -1, or for one
     * group otherwise. The client credentials are read from remote config on every call. A card
     * lacking a task id first requests one and is skipped if none is issued, and any exception is
     * caught per card so one failure doesn't stop the loop.
     */
    public void processOcrQueue(long groupId) {
        if (!Utilities.isConnectedForSync()) {
            Utilities.enableInternetReceiver();
            return;
        }

        ArrayList<BusinessCard> bcList;
        if (groupId == -1) {
            bcList = CardDao.getInstance().getCardsByStatus(4);
        } else {
            bcList = CardDao.getInstance().getCardsByGroupId(groupId);
        }

        if (bcList == null || bcList.size() <= 0) {
            return;
        }

        OcrTaskClient client = new OcrTaskClient();
        client.appId = RemoteConfigManager.getInstance().getString("OCR_SDK_APP_ID");
        client.password = RemoteConfigManager.getInstance().getString("OCR_SDK_PASSWD");

        for (BusinessCard businessCard : bcList) {
            try {
                if (Utilities.isEmpty2(businessCard.getTaskId())) {
                    boolean processRequested = requestProcessingTask(businessCard);
                    if (!processRequested) {
                        continue;
                    }
                }

                OcrTaskResult result = client.submitTask(businessCard.getTaskId());
                if (!result.isReady()) {
                    // A completed result hands its XML to storeOcrResult; a null XML leaves the
                    // card as it was.
                    if (result.status == OcrTaskResult.TaskStatus.Completed) {
                        String xml = client.getResultText(result);
                        if (xml != null) {
                            storeOcrResult(businessCard, xml);
                        }
                    } else if (result.status == OcrTaskResult.TaskStatus.NotEnoughCredits) {
                        String ocrMessage = "Not enough credits to process task. Add more pages to your application's account.";
                        // markFailed runs before the throw, so the card is already in state 2 when
                        // the catch below logs it and markFailed is not repeated there.
                        markFailed(businessCard, ocrMessage);
                        throw new Exception(ocrMessage);
                    } else {
                        String ocrMessage = "Task failed - Unknown Error.";
                        markFailed(businessCard, ocrMessage);
                        throw new Exception(ocrMessage);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Skipping cards already in state 2 keeps markFailed from overwriting their saved
                // previous_state with 2.
                if (businessCard.getState() != 2) {
                    markFailed(businessCard, "Task failed - Unknown Error.");
                }
                Utilities.log(Log.WARN, "Exception in BusinessCardManager: " + e.getMessage());
            }
        }
    }

    /**
     * Resets the state to -1 for cards whose image file no longer exists, leaving cards with a
     * present file alone. A state-2 card with extra data is reset only if its previous_state is 3
     * or lower, reading 3 when absent: previous_state 3 resets, but 4 stays in error. Malformed
     * JSON leaves the card unchanged, and any other card with a missing file is reset
     * unconditionally.
     */
    public void resetStaleCards() {
        ArrayList<BusinessCard> bcList = CardDao.getInstance().getCardSummaries();
        if (bcList != null && bcList.size() > 0) {
            for (BusinessCard bc : bcList) {
                if (Utilities.isFileExist(bc.getImagePath())) {
                    continue;
                }

                if (bc.getState() == 2 && !Utilities.isEmpty2(bc.getExtraData())) {
                    try {
                        JSONObject extra = new JSONObject(bc.getExtraData());
                        int previousState = extra.optInt("previous_state", 3);
                        if (previousState <= 3) {
                            //reset the state
                            bc.setState(-1);
                            CardDao.getInstance().updateCardDetails(bc);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    bc.setState(-1);
                    CardDao.getInstance().updateCardDetails(bc);
                }
            }
        }
    }

    /**
     * Swaps the card's image for a lower-resolution one and re-uploads it, acting only in state 5
     * with extra data present. The current image file is deleted first. The replacement is the
     * low_resolution_image path from extra data when that file exists, otherwise a fresh download
     * of the S3 image. Saving and then calling uploadCardImage moves the card to state 6 once the
     * upload succeeds.
     */
    private void ensureLowResImage(BusinessCard businessCard) {
        if (businessCard.getState() != 5 ||
                Utilities.isEmpty2(businessCard.getExtraData())) {
            return;
        }

        try {
            JSONObject extra = new JSONObject(businessCard.getExtraData());
            File deleteFile = new File(businessCard.getImagePath());
            Utilities.log(Log.WARN, "Business card image down sample source file deleted: "
                    + Utilities.deleteFile2(deleteFile));

            if (Utilities.isFileExist(extra.optString("low_resolution_image"))) {
                businessCard.setImagePath(extra.optString("low_resolution_image"));
            } else {
                String downloadedFile = BusinessCardManager.downSampleImage(businessCard.getS3Url());
                if (Utilities.isEmpty2(downloadedFile)) {
                    return;
                }

                businessCard.setImagePath(downloadedFile);
            }

            CardDao.getInstance().updateCard(businessCard);
            uploadCardImage(businessCard);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the card's state from previous_state, clears retry_count, sets status 10 and saves,
     * then reports completion to listeners; it starts no processing itself. A card without extra
     * data, or whose extra data lacks previous_state so that getInt throws, is left unchanged.
     */
    public void retryCard(long groupId) {
        BusinessCard businessCard = CardDao.getInstance().getCard(groupId);
        if (businessCard == null || Utilities.isEmpty2(businessCard.getExtraData())) {
            return;
        }

        try {
            JSONObject extra = new JSONObject(businessCard.getExtraData());
            int previousState = extra.getInt("previous_state");
            extra.put("retry_count", 0);
            businessCard.setState(previousState);
            businessCard.setStatus(10);
            businessCard.setExtraData(extra.toString());

            CardDao.getInstance().updateCard(businessCard);
            onCardStateChanged(false, businessCard);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads every card from getCardsByStatus(3) when groupIdToRetry is -1, or the card summaries
     * of one group otherwise. Each upload may block while uploadCardImage polls the queue.
     */
    public void sendOfflineCards(long groupIdToRetry) {
        ArrayList<BusinessCard> cardList;
        if (groupIdToRetry == -1) {
            cardList = CardDao.getInstance().getCardsByStatus(3);
        } else {
            cardList = CardDao.getInstance().getCardSummariesByGroupId(groupIdToRetry);
        }

        if (cardList == null || cardList.size() <= 0) {
            return;
        }

        Utilities.log(Log.WARN, "@@@ Offline cards count: " + cardList.size());
        for (BusinessCard bc : cardList) {
            uploadCardImage(bc);
        }
    }
}
