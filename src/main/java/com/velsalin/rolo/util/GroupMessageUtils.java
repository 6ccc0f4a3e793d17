package com.velsalin.rolo.util;

import android.content.Context;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ContactRecord2;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.ui.support.SmsController;

import java.util.LinkedHashMap;

public class GroupMessageUtils {

    /**
     * Recipients come from the space-joined number. The record's sort key, nickname and unread
     * count are passed as key, title and sender.
     */
    public static long sendGroupMessage(Context context, ContactRecord2 currentRecipient) {
        LinkedHashMap<String, MessageRecord> recipients = GroupMessageUtils.splitRecipients(currentRecipient.getNumber());
        String keyId = currentRecipient.getSortKey2();
        String title = currentRecipient.getNickname();
        int sender = currentRecipient.getUnreadCount();
        return SmsController.getInstance().sendGroupSms(context, keyId, recipients, title, sender, null, null);
    }

    /**
     * @param number                numbers of all recipient contacts in group joined by space as delimiters
     * @param type                  group msg title type: 1 for the first contact with the count of the others,
     *                              2 for all contacts comma separated
     * @return group msg title based on the group msg title type
     */
    public static String buildGroupTitle(String number, int type) {
        String groupTitle = null;
        // Split on single spaces, so doubled spaces yield empty entries.
        String[] numbers = number.split(" ");

        switch (type) {
            case 1:
                // For "A B C" this gives A's name (or A itself) with a count of 2.
                String firstNumberName = getContactNameByPhone(numbers[0]);
                firstNumberName = firstNumberName == null ? numbers[0] : firstNumberName;
                groupTitle = ApplicationNekt.getAppContext().getString(R.string.group_msg_title_with_more, firstNumberName, numbers.length - 1);
                break;

            case 2:
                groupTitle = "";
                String delim = ", ";
                String numName;
                for (int i = 0; i < numbers.length; i++) {
                    numName = getContactNameByPhone(numbers[i]);
                    numName = numName == null ? numbers[i] : numName;
                    // No delimiter follows the last entry, giving e.g. "Ann, Bob, 555".
                    if (i + 1 == numbers.length) {
                        delim = "";
                    }
                    groupTitle += numName + delim;
                }
                break;
        }

        // Any type other than 1 or 2 leaves the title null. A null or empty title falls back to
        // the generic group title string.
        groupTitle = Utilities.isEmpty2(groupTitle) ? ApplicationNekt.getAppContext().getString(R.string.group_msg_title) : groupTitle;
        return groupTitle;
    }

    /**
     * @param number -
     *               string containing numbers from all the recipient contacts in the group,
     *               joined by space as delimiters
     * @return map of recipients and their details
     */
    public static LinkedHashMap<String, MessageRecord> splitRecipients(String number) {
        // Duplicate numbers collapse into one entry, and the map keeps first-seen order. The
        // number is also stored as the body.
        String[] recipients = number.split(" ");
        MessageRecord record;
        LinkedHashMap<String, MessageRecord> recipientMap = new LinkedHashMap<String, MessageRecord>();
        for (String phone : recipients) {
            record = new MessageRecord();
            record.setBody(phone);
            record.setNormalizedAddress(phone);
            recipientMap.put(phone, record);
        }
        return recipientMap;
    }

    /**
     * check if Rolo is the default SMS application before skipping full send process
     *
     * @return true if Rolo can send message, false otherwise
     */
    public static boolean canSendSms() {
        // Returns true with no side effect; otherwise it logs and shows a toast.
        if (SmsController.getInstance().isDefaultSmsApp()) {
            return true;
        }
        notifyNotDefaultSms();
        return false;
    }

    public static String getContactNameByPhone(String number) {
        ContactItem contactItem = ContactCache.getInstance().getContactByNumber(number);
        // Null means the number is not in the contact cache; callers then show the raw number.
        if (contactItem == null) {
            Utilities.log(5, "---> YetToAdd contact with phone no: "+ number);
            return null;
        } else {
            return contactItem.getTitle();
        }
    }

    public static void notifyNotDefaultSms() {
        // Uses the application context, so it can run without an activity.
        Utilities.logScheduledGroupSms("---> Send failure, Rolo not default");
        Utilities.showToast(ApplicationNekt.getAppContext(), ApplicationNekt.getAppContext().getString(R.string.scheduled_group_sms_failed));
    }
}
