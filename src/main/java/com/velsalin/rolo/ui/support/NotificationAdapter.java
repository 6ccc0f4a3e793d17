/*
 * Shows notification payloads as cards, each with a title, an HTML body, an optional image and up
 * to two action buttons, and runs a button's action when it is tapped. bindItem picks a parser by
 * payload type (103, 101 or 102) that builds a private NotificationContent. Unknown types and JSON
 * failures yield null, which blanks the card. Each button's tag carries its list position and
 * action link. onClick reads that tag, tells the hosting ActivityNotifications which notification
 * was acted on, and removes that payload from the shared list. It then opens a web URL, does
 * nothing more for a dismiss value, or passes any other link to DeepLinkHandler.
 */
package com.velsalin.rolo.ui.support;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.ui.activities.ActivityNotifications;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * Serves as the inflation context and the source of strings. onClick casts it to
     * ActivityNotifications, so the host must be that activity.
     */
    private Activity activity;
    /**
     * The list object given to setNotifications is used directly, and onClick removes entries from
     * it, so the caller's list changes too.
     */
    private ArrayList<NotificationPayload> notifications;

    public NotificationAdapter(Activity activity) {
        this.activity = activity;
    }

    public static class NotificationViewHolder extends RecyclerView.ViewHolder {

        TextView headerText;
        TextView imageHeader;
        TextView imageMessage;
        TextView descriptionText;
        ImageView actionImage;
        RoloButton actionButton1;
        RoloButton actionButton2;
        View buttonLayout;
        View imageContentLayout;

        public NotificationViewHolder(View itemView) {
            super(itemView);

            headerText = (TextView) itemView.findViewById(R.id.header_text);
            imageHeader  = (TextView) itemView.findViewById(R.id.image_header);
            imageMessage  = (TextView) itemView.findViewById(R.id.image_message);
            descriptionText  = (TextView) itemView.findViewById(R.id.description_text);
            actionImage = (ImageView) itemView.findViewById(R.id.action_image);
            actionButton1 = (RoloButton) itemView.findViewById(R.id.action_button_1);
            actionButton2 = (RoloButton) itemView.findViewById(R.id.action_button_2);
            buttonLayout = itemView.findViewById(R.id.button_layout);
            imageContentLayout = itemView.findViewById(R.id.image_content_layout);


        }
    }

    public void setNotifications(ArrayList<NotificationPayload> notifications) {
        this.notifications = notifications;
    }

    /**
     * Builds a card from the raw JSON. The title comes from "nt", the body from "body_text"
     * (falling back to "nm" when empty), and the deep link from "wzrk_dl". For n actions, the
     * texts and links come from act_text_i and act_dl_i for i from 0 to n-1. If the JSON is
     * malformed, the method logs the error and returns null, so bindItem blanks the card.
     */
    private NotificationContent parseActionNotification(NotificationPayload payload) {
        try {

            NotificationContent content = new NotificationContent();

            JSONObject jsonObj = new JSONObject(payload.getRawJson());

            content.setTitle(jsonObj.optString("nt"));
            content.setBody(jsonObj.optString("body_text"));
            if (Utilities.isEmpty2(content.getBody())) {
                content.setBody(jsonObj.optString("nm"));
            }
            content.setDeepLink(jsonObj.optString("wzrk_dl"));

            String[] texts = null, links = null;
            // optInt gives 0 when the key is missing or not numeric. That 0 leads to the single
            // dismiss button below.
            int actionCount = jsonObj.optInt("num_actions");

            // Only two button slots exist in the layout. For example, num_actions of 3 reads just
            // act_text_0 and act_text_1.
            if (actionCount > 2) {
                actionCount = 2;
            }

            texts = new String[actionCount];
            links = new String[actionCount];
            for (int i = 0; i < actionCount; i++) {
                texts[i] = jsonObj.optString("act_text_" + i);
                links[i] = jsonObj.optString("act_dl_" + i);
            }

            // Without actions, offer a single dismiss button
            if (actionCount == 0) {
                // onClick compares the "IGNORE" link case-insensitively and only removes the card
                // for it.
                actionCount = 1;
                texts = new String[]{activity.getString(R.string.GOT_IT)};
                links = new String[]{"IGNORE"};
            }

            content.setActionCount(actionCount);

            content.setActionTexts(texts);
            content.setActionLinks(links);

            String image = payload.getImage();
            // An empty image falls back to the payload's link, and an empty extra falls back to
            // its action text.
            content.setImageUrl(Utilities.isEmpty2(image) ? payload.getLink() : image);
            String extra = payload.getExtra();
            content.setActionUrl(Utilities.isEmpty2(extra) ? payload.getActionText() : extra);

            return content;

        } catch (JSONException e) {
            e.printStackTrace();
            Utilities.log(Log.WARN, "@parseCleverTapNotification - Failed to parse notification data");
        }
        return null;
    }

    /**
     * Same pattern as parseActionNotification, with different keys. The title comes from
     * content_header, the body from body_content, the image message from version_name and the
     * header from header. The first button uses the ok_btn_* keys and the second the cancel_btn_*
     * keys. Unlike the action parser, a count of 0 stays 0, so bindItem hides the whole button
     * bar.
     */
    private NotificationContent parseButtonNotification(NotificationPayload payload) {
        try {

            NotificationContent content = new NotificationContent();

            JSONObject jsonObj = new JSONObject(payload.getRawJson());

            content.setTitle(jsonObj.optString("content_header"));
            content.setBody(jsonObj.optString("body_content"));
            content.setImageMessage(jsonObj.optString("version_name"));
            content.setHeaderText(jsonObj.optString("header"));

            String[] texts = null, links = null;
            int buttonCount = jsonObj.optInt("btn_cnt");

            if (buttonCount > 2) {
                buttonCount = 2;
            }

            texts = new String[buttonCount];
            links = new String[buttonCount];
            for (int i = 0; i < buttonCount; i++) {
                if (i == 0){
                    texts[i] = jsonObj.optString("ok_btn_text");
                    links[i] = jsonObj.optString("ok_btn_action");
                }
                else {
                    texts[i] = jsonObj.optString("cancel_btn_text");
                    links[i] = jsonObj.optString("cancel_btn_action");
                }
            }

            content.setActionCount(buttonCount);

            content.setActionTexts(texts);
            content.setActionLinks(links);

            String image = payload.getImage();
            content.setImageUrl(Utilities.isEmpty2(image) ? payload.getLink() : image);
            String extra = payload.getExtra();
            content.setActionUrl(Utilities.isEmpty2(extra) ? payload.getActionText() : extra);

            return content;

        } catch (JSONException e) {
            e.printStackTrace();
            Utilities.log(Log.WARN, "@parseCleverTapNotification - Failed to parse notification data");
        }
        return null;
    }

    /**
     * Builds the card from the payload's own title and body, without any JSON. It always produces
     * exactly one button with the localized text and link "app_bkup". That link is neither a web
     * URL nor a dismiss value, so onClick passes it to DeepLinkHandler.
     */
    private NotificationContent parseSyncFailedNotification(NotificationPayload payload) {
        NotificationContent content = new NotificationContent();
        String[] texts = null, links = null;
        int actionCount = 1;
        content.setTitle(payload.getTitle());
        content.setBody(payload.getBody());
        texts = new String[actionCount];
        links = new String[actionCount];
        for (int i = 0; i < actionCount; i++) {
            texts[i] = ApplicationNekt.getAppContext().getResources().getString(R.string.sync_failed_ok_btn_text_v1);
            links[i] = "app_bkup";
        }

        content.setActionCount(actionCount);

        content.setActionTexts(texts);
        content.setActionLinks(links);
        return content;

    }

    public NotificationViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Passing the parent with attachToRoot false applies the parent's layout params without
        // adding the view, because RecyclerView adds it itself.
        view = LayoutInflater.from(activity).inflate(R.layout.layout_notification_item, parent, false);
        NotificationViewHolder viewHolder = new NotificationViewHolder(view);
        return viewHolder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((NotificationViewHolder) holder, position);
    }

    /**
     * Holders are recycled, so both visibilities are reset before the type-specific changes. Type
     * 101 then reveals the image section, and type 102 hides the action image.
     */
    public void bindItem(NotificationViewHolder holder, int position) {
        holder.imageContentLayout.setVisibility(View.GONE);

        holder.actionImage.setVisibility(View.VISIBLE);
        NotificationPayload payload = notifications.get(position);
        NotificationContent content = null;
        if (payload.getType() == 103) {
            content = parseActionNotification(payload);
        } else if (payload.getType() == 101) {
            content = parseButtonNotification(payload);
            holder.imageContentLayout.setVisibility(View.VISIBLE);
        } else if( payload.getType() == 102){
            content = parseSyncFailedNotification(payload);
            holder.actionImage.setVisibility(View.GONE);
        }

        // In every parser, actionCount equals the length of both the text and link arrays, so the
        // indexed reads below stay in range.
        if (content != null) {


            holder.imageHeader.setText(content.getHeaderText());
            holder.imageMessage.setText(content.getImageMessage());
            holder.headerText.setText(content.getTitle());
            Spanned spanned;
            // Android N and later take the flags overload, and earlier versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spanned = Html.fromHtml(content.getBody(), Html.FROM_HTML_MODE_LEGACY);
            } else {
                spanned = Html.fromHtml(content.getBody());
            }
            holder.descriptionText.setText(spanned);
            // The button bar is shown by default and hidden again below only when there are no
            // actions.
            holder.buttonLayout.setVisibility(View.VISIBLE);

            if (content.actionCount == 0){
                holder.buttonLayout.setVisibility(View.GONE);
                holder.actionButton1.setVisibility(View.GONE);
                holder.actionButton2.setVisibility(View.GONE);
            } else if (content.actionCount == 1){
                holder.actionButton1.setVisibility(View.VISIBLE);
                holder.actionButton2.setVisibility(View.GONE);
                holder.actionButton1.setText(content.getActionTexts()[0]);
                // The tag format is Object[]{Integer position, String link}, which onClick unpacks
                // in that order.
                holder.actionButton1.setTag(new Object[]{position, content.getActionLinks()[0] });
                holder.actionButton1.setOnClickListener(this);
            } else if (content.actionCount == 2){
                holder.actionButton1.setVisibility(View.VISIBLE);
                holder.actionButton2.setVisibility(View.VISIBLE);
                holder.actionButton1.setText(content.getActionTexts()[0]);
                holder.actionButton1.setTag(new Object[]{position, content.getActionLinks()[0] });
                holder.actionButton1.setOnClickListener(this);
                holder.actionButton2.setText(content.getActionTexts()[1]);
                holder.actionButton2.setTag(new Object[]{position, content.getActionLinks()[1] });
                holder.actionButton2.setOnClickListener(this);
            }

            // The image is loaded at 600x300 without caching. When the URL is empty, the drawable
            // is cleared so a recycled card shows no old image.
            if (!Utilities.isEmpty2(content.getImageUrl())) {
                ImageUtils.loadImageUncached(content.getImageUrl(), ApplicationNekt.getAppContext(),
                        holder.actionImage, 600, 300);
            } else {
                holder.actionImage.setImageDrawable(null);
            }
        } else {
            // A null content clears every text and hides the buttons and image, so no stale data
            // from a recycled holder remains.
            holder.imageHeader.setText(null);
            holder.imageMessage.setText(null);
            holder.headerText.setText(null);
            holder.descriptionText.setText(null);
            holder.buttonLayout.setVisibility(View.GONE);
            holder.actionButton1.setVisibility(View.GONE);
            holder.actionButton2.setVisibility(View.GONE);
            holder.actionImage.setImageDrawable(null);
            holder.actionImage.setVisibility(View.GONE);
        }

    }


    @Override
    public int getItemCount() {
        return notifications != null ? notifications.size() : 0;
    }

    /**
     * Logs an analytics event named after the clicked button. The activity then loads the
     * notification by id, and the payload is removed by object. If the list becomes empty, the
     * activity refreshes instead. Otherwise notifyDataSetChanged rebinds the rows, which rewrites
     * the position stored in each button's tag. The action link runs only after the list has been
     * updated.
     */
    @Override
    public void onClick(final View v) {
        // Tag holds the item position and the action link
        final Object[] tag = (Object[]) v.getTag();
        final NotificationPayload payload = notifications.get((int) tag[0]);
        if (v.getId() == R.id.action_button_1) {
            AnalyticsTracker.getInstance().trackEvent("clevertap_btn0");
        } else if (v.getId() == R.id.action_button_2) {
            AnalyticsTracker.getInstance().trackEvent("clevertap_btn1");
        }

        ((ActivityNotifications) activity).loadNotificationById(payload.getId());
        notifications.remove(payload);

        if (notifications.size() == 0) {
            ((ActivityNotifications) activity).refreshNotifications();
        } else {
            notifyDataSetChanged();
        }

        String action = (String) tag[1];
        if (!Utilities.isEmpty2(action) ) {
            if (action.startsWith("http://") || action.startsWith("https://")) {
                final Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
                activity.startActivity(browser);

            } else if (action.equalsIgnoreCase("IGNORE") || action.equalsIgnoreCase("mark_as_read")){
                // Dismiss only, nothing to open
            } else {
                // Any link that is neither a web URL nor "IGNORE"/"mark_as_read" is treated as an
                // in-app deep link.
                DeepLinkHandler.getInstance().handleDeepLink(activity, action, null, null);
            }

        }

    }


    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * A value object built fresh for each bind by one of the parsers and read by bindItem.
     * actionCount always matches the length of actionTexts and actionLinks.
     */
    private class NotificationContent {

        private String titleText;
        private String bodyText;
        private String deepLink;
        private String imageMessage;
        private String headerText;
        private int actionCount;
        private String[] actionTexts;
        private String[] actionLinks;
        private String imageUrl;
        private String actionUrl;


        public String getTitle() {
            return titleText;
        }

        public void setActionCount(int actionCount) {
            this.actionCount = actionCount;
        }

        public void setTitle(String title) {
            this.titleText = title;
        }

        public void setActionTexts(String[] actionTexts) {
            this.actionTexts = actionTexts;
        }

        public String getBody() {
            return bodyText;
        }

        public void setBody(String bodyText) {
            this.bodyText = bodyText;
        }

        public void setActionLinks(String[] actionLinks) {
            this.actionLinks = actionLinks;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageMessage(String imageMessage) {
            this.imageMessage = imageMessage;
        }

        public String getImageMessage() {
            return imageMessage;
        }

        public void setHeaderText(String headerText) {
            this.headerText = headerText;
        }

        public String getHeaderText() {
            return headerText;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setActionUrl(String actionUrl) {
            this.actionUrl = actionUrl;
        }

        public String[] getActionTexts() {
            return actionTexts;
        }

        public void setDeepLink(String deepLink) {
            this.deepLink = deepLink;
        }

        public String[] getActionLinks() {
            return actionLinks;
        }
    }
}
