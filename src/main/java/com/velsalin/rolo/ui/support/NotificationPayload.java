/*
 * Plain holder for one notification's fields that fills title, body and name from a JSON string as
 * soon as setRawJson is called. The parse branches on the type already set: types 103 and 101 read
 * different keys, and any other type leaves those three fields untouched. So setType has to come
 * before setRawJson, or the wrong branch (or none) runs. equals and hashCode rest on the id alone,
 * so payloads with the same id collide in sets and maps whatever their other fields hold.
 */
package com.velsalin.rolo.ui.support;

import android.util.Log;

import com.velsalin.rolo.util.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPayload {

    /**
     * Starts at 0, so payloads whose id was never set all compare equal to each other.
     */
    private long id = 0;
    private int code;
    private String name;
    private String body;
    private String extra;
    private long timestamp;
    private String rawJson;
    private int version;
    private long expiry;
    private int type;
    private String title;
    private boolean read;
    private String link;
    private String image;
    private String subtitle;
    private String actionText;
    private String iconUrl;
    private String channel;
    private String tag;

    /**
     * Parses whatever setRawJson just stored; optString returns a default instead of throwing when
     * a key is absent.
     */
    private void parsePayload() {

        try {
            JSONObject obj = new JSONObject(getRawJson());

            // For type 103 the name comes from "nm", falling back to the body text when that key
            // is missing or empty.
            if (getType() == 103) {
                setTitle(obj.optString("nt"));
                setBody(obj.optString("body_text"));

                String senderNameString = obj.optString("nm");

                if (!Utilities.isEmpty2(senderNameString))
                    setName(senderNameString);
                else
                    setName(getBody());

            } else if (getType() == 101) {
                // For type 101 there is no separate name key, so the name mirrors the body read
                // from "version_name".
                setTitle(obj.optString("header"));
                setBody(obj.optString("version_name"));
                setName(getBody());
            }

        } catch (JSONException jsonE) {
            // A malformed string fails in the JSONObject constructor before any setter runs, so
            // title, body and name keep their previous values.
            jsonE.printStackTrace();
            Utilities.log(Log.WARN, "@getNotificationObj - Failed to parse notification data");
        }
    }

    public String getTitle() {
        return title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getBody() {
        return body;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getName() {
        return name;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public boolean isRead() {
        return read;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public long getId() {
        return id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getType() {
        return type;
    }

    public void setActionText(String actionText) {
        this.actionText = actionText;
    }

    public String getLink() {
        return link;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getImage() {
        return image;
    }

    public void setRawJson(String rawJson) {
        this.rawJson = rawJson;
        // Parsing happens at once, so the type must already be set; parsing under another type
        // needs another call to this setter.
        this.parsePayload();
    }

    public String getActionText() {
        return actionText;
    }

    public String getExtra() {
        return extra;
    }

    public String getRawJson() {
        return rawJson;
    }

    public int getVersion() {
        return version;
    }

    public int getCode() {
        return code;
    }

    public long getExpiry() {
        return expiry;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof NotificationPayload))
            return false;

        NotificationPayload other = (NotificationPayload) o;
        return id == other.id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the way Long.hashCode does (id 1 gives 1), which keeps
        // it consistent with the id-only equals.
        return (int) (id ^ (id >>> 32));
    }
}
