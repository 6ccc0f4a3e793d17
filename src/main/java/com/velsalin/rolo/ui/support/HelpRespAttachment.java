/*
 * Carries a contact name and phone numbers as an attachment and converts it to and from a
 * one-element JSON array of version 1. It is filled either by the string constructor, which sets
 * attachType, ctcName and phoneNumbers from JSON, or by readFromIntent, which sets contact and
 * phoneNumbers from intent extras. toJSON reads the contact's title, so it depends on
 * readFromIntent having run; getDisplayName and toString choose between contact and ctcName.
 */
package com.velsalin.rolo.ui.support;

import android.content.Intent;

import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Covers the unchecked casts of intent extras and the raw ArrayList returned by parsePhoneNumbers.
 */
@SuppressWarnings("unchecked")
public class HelpRespAttachment {

    private Object intent;

    private int attachType;

    private ContactItem contact;
    /**
     * Set only by the JSON constructor; objects filled from an intent keep it null.
     */
    private String ctcName=null;
    private ArrayList<String> phoneNumbers;

    public HelpRespAttachment() {
    }

    /**
     * Reads only the first array element and accepts only version 1. Another version or a JSON
     * error is logged, leaving unset fields at their defaults; fields parsed before a failure keep
     * their values.
     */
    public HelpRespAttachment(String jsonRep) {
        try {
            JSONArray repArr = new JSONArray(jsonRep);
            JSONObject el = repArr.getJSONObject(0);

            int version = el.getInt("version");
            if (version != 1) {
                // error
                Utilities.logPanic("HelpRespAttachment: failed converting to JSON: " + version);
            } else {
                attachType = el.getInt("attach_type");
                ctcName = el.getString("ctc_name");
                phoneNumbers = parsePhoneNumbers(el.getString("phone_nos"));
            }

        } catch (JSONException e) {
            Utilities.logPanic(
                    "Exception reading JSON object: " + e.getMessage() + " " + e.getStackTrace());
        }
    }

    /**
     * Joins with bare commas, e.g. ["123","456"] becomes "123,456"; an empty list gives an empty
     * string.
     */
    private String joinPhoneNumbers(ArrayList<String> phones) {
        String csv = "";
        for (int i = 0; i < phones.size(); i++) {
            String num = phones.get(i);
            csv += num;
            if (i + 1 < phones.size()) {
                csv += ",";
            }
        }
        return csv;
    }

    /**
     * Delegates to InteractionUtils.splitCsv, giving the phone_nos value written by
     * joinPhoneNumbers back as a list.
     */
    private ArrayList parsePhoneNumbers(String phoneStr) {
        return InteractionUtils.splitCsv(phoneStr);
    }

    public ArrayList<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setAttachType(int _type) {
        attachType = _type;
    }

    /**
     * Expects a parcelable "contactObject" and a serializable Section list under "phoneList"; each
     * identifier is stripped of phone formatting, replacing any numbers held before. A missing
     * phoneList fails at the loop.
     */
    public void readFromIntent(Intent _intent) {
        intent = _intent;
        contact = (ContactItem) ((Intent) intent).getParcelableExtra("contactObject");
        ArrayList<Section> sections = (ArrayList<Section>) ((Intent) intent).getSerializableExtra("phoneList");
        phoneNumbers = new ArrayList();
        for(Section section : sections) {
            phoneNumbers.add(Utilities.stripPhoneFormatting(section.getIdentifier()));
        }
    }

    public ContactItem getContact() {
        return contact;
    }

    /**
     * True only with a contact whose title is non-empty and at least one phone number, which are
     * the values toJSON reads.
     */
    public boolean hasValidData() {
        return (contact != null) && !Utilities.isEmpty(contact.getTitle()) && phoneNumbers != null && phoneNumbers.size() > 0;
    }

    public int getAttachType() {
        return attachType;
    }

    /**
     * Writes one object with version 1 so the string constructor can read it back; returns null if
     * a put fails.
     */
    public JSONArray toJSON() {
        JSONArray repArr = new JSONArray();
        JSONObject el = new JSONObject();
        try {
            el.put("version", 1);
            el.put("attach_type", attachType);
            el.put("ctc_name", contact.getTitle());
            el.put("phone_nos", joinPhoneNumbers(phoneNumbers));
        } catch (JSONException e) {
            Utilities.logPanic("HelpRespAttachment.toJSON() Exception writing to JSON: " + e.getMessage());
            return null;
        }
        repArr.put(el);
        return repArr;
    }

    /**
     * Prefers the intent contact's title and falls back to ctcName when there is no contact or its
     * title is empty.
     */
    public String getDisplayName() {
        if (contact == null || Utilities.isEmpty(contact.getTitle())) {
            return ctcName;
        } else {
            return contact.getTitle();
        }
    }

    @Override
    public String toString() {
        // Needs a name source and at least one number, otherwise returns a placeholder.
        if ((contact == null && Utilities.isEmpty(ctcName)) || phoneNumbers == null || phoneNumbers.size() == 0) {
            return " <no attachment data>";
        }
        // Unlike getDisplayName, ctcName wins here whenever it is non-null, and the contact's
        // title is used only when ctcName is null.
        String name = ctcName != null ? ctcName : contact.getTitle();
        return String.format("name [%s] phone: %s", name, joinPhoneNumbers(phoneNumbers));
    }
}
