/*
 * Imports a user's Yahoo address book into the app's Publication model, using OAuth tokens kept in
 * the private "yahoo_pref" SharedPreferences file. A caller takes the shared instance and calls
 * fetchContacts, which loads and caches the account profile, pages through the contacts API ten at
 * a time, and turns each contact's typed fields into phone, email, address and name entries
 * through parseContact. The cached profile is shared state: parseContact and buildOwnContact read
 * it without checks, so they may run only after fetchProfile has returned non-null. When the API
 * answers with an unauthorized error, refreshToken stores new tokens and the profile or contacts
 * request is retried once, guarded by a flag that is cleared afterwards. initUpload uses the same
 * profile to look up or create the matching network account in ContactStore.
 */
package com.velsalin.rolo.networks.yahoo;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.model.Category;
import com.velsalin.rolo.model.ContactDetail;
import com.velsalin.rolo.model.ContactRecord;
import com.velsalin.rolo.model.Publication;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.attribute.Attribute;
import com.velsalin.rolo.attribute.EntryHolder;
import com.velsalin.rolo.attribute.Tag;
import com.velsalin.rolo.model.entity.MediaClip;
import com.velsalin.rolo.util.DateFormats;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class YahooContactImporter {

    /**
     * Created lazily by getInstance; the private constructor means no other instance is made.
     */
    private static YahooContactImporter instance;

    /**
     * Overwritten from the "total" of every page; if that key is missing, optInt gives 0, which
     * ends paging after the current page.
     */
    private int totalContacts;
    /**
     * Start index of the next page, reset to 0 at the start of every fetchContacts call (the retry
     * after a token refresh included) and advanced by the page size of 10.
     */
    private int offset = 0;

    /**
     * Set by fetchContacts and initUpload from fetchProfile; once non-null, fetchProfile returns
     * it without a network request, so later calls reuse the same account data.
     */
    private EntryHolder profile;
    /**
     * True only while a call retried after refreshToken is running, so an unauthorized answer to
     * that retry triggers no second refresh; finally blocks reset it so the next top-level call
     * may retry once again.
     */
    private boolean profileRetried;
    private boolean contactsRetried;
    private YahooContactImporter(){}

    /**
     * Dispatches each entry of "fields" on its case-insensitive "type": phones, emails and
     * addresses are collected into lists, while name, nickname, company and job title are kept,
     * the last such field winning. Entries with no type or an unknown type are ignored. It ends in
     * applyDefaults, so profile must already be set.
     */
    private Publication parseContact(JSONObject contactJson) {
        Publication publication = new Publication();
        ArrayList<Section> sections = new ArrayList<>();
        ArrayList<Category> categories = new ArrayList<>();
        ArrayList<ContactRecord> records = new ArrayList<>();

        String code = null, data = null, company = null, data1 = null;

        // The numeric "id" becomes the title; optLong gives 0 when it is missing, so the title is
        // then "0".
        String guid = String.valueOf(contactJson.optLong("id"));

        JSONArray fieldsArray = contactJson.optJSONArray("fields");
        if (fieldsArray != null) {
            int size = fieldsArray.length();
            for (int i=0; i < size; i++) {
                JSONObject jsonObject = fieldsArray.optJSONObject(i);

                String key = jsonObject.optString("type");
                if (Utilities.isEmpty2(key)) {
                    continue;
                }
                if ("phone".equalsIgnoreCase(key)) {
                    addPhones(jsonObject, sections);
                } else if ("email".equalsIgnoreCase((key))) {
                    addEmails(jsonObject, categories);
                } else if ("address".equalsIgnoreCase(key)) {
                    addAddresses(jsonObject, records);
                } else if ("name".equalsIgnoreCase(key)) {
                    JSONObject name = jsonObject.optJSONObject("value");
                    if (name != null) {
                        // Full name with a trailing space, for example "Ana Ruiz " from givenName
                        // "Ana" and familyName "Ruiz".
                        code = buildFullName(name);
                    }
                } else if ("nickname".equalsIgnoreCase(key)) {
                    data = jsonObject.optString("value");
                } else if ("company".equalsIgnoreCase(key)) {
                    company = jsonObject.optString("value");
                } else if ("jobTitle".equalsIgnoreCase(key)) {
                    data1 = jsonObject.optString("value");
                }
            }
        }

        // The lists are stored even when empty, so a contact without phones, emails or addresses
        // still carries empty lists.
        publication.replaceCategories(categories);
        publication.replaceSections(sections);
        publication.replaceImages(records);
        // Arguments go in as (guid, full name, nickname) while the parameters are named (guid,
        // data, code), so the full name becomes the path and the nickname the code; applyDefaults
        // repeats this and adds revision and subtitle.
        applyBasicInfo(guid, code, data, publication);
        applyDefaults(guid, code, data, publication);

        // Company and job title become a single ContactDetail, with company stored as first name
        // and job title as last name; when both are empty the annotations are left untouched.
        if (!Utilities.isEmpty2(company) || !Utilities.isEmpty2(data1)) {
            publication.replaceAnnotations(createNameEntries(company, data1));
        }

        return publication;
    }

    /**
     * Path and code are set only for non-empty values, so a missing name or nickname leaves the
     * new Publication's defaults in place; the title is always set to the contact id.
     */
    private void applyBasicInfo(String guid, String data, String code, Publication publication) {
        if (!Utilities.isEmpty2(data)) {
            publication.setPath(data);
        }

        if (!Utilities.isEmpty2(code)) {
            publication.setCode(code);
        }

        publication.setTitle(guid);
    }

    @NonNull
    private ArrayList<ContactDetail> createNameEntries(String data, String data1) {
        ArrayList<ContactDetail> details = new ArrayList<>();

        ContactDetail nameDetail = new ContactDetail();

        if (!Utilities.isEmpty2(data)) {
            nameDetail.setFirstName(data);
        }

        if (!Utilities.isEmpty2(data1)) {
            nameDetail.setLastName(data1);
        }

        details.add(nameDetail);
        details.trimToSize();
        return details;
    }

    /**
     * Adds at most one Section per phone field, with the number as identifier and the first flag,
     * or an empty string, as key; an empty value adds nothing.
     */
    private void addPhones(JSONObject jsonObject, ArrayList<Section> sections) {
        String phoneNumber = jsonObject.optString("value");

        if (!Utilities.isEmpty2(phoneNumber)) {
            Section section = new Section();
            section.setIdentifier(phoneNumber);
            section.setKey(getFlag(jsonObject));
            sections.add(section);
        }

        sections.trimToSize();
    }

    /**
     * Follows the addPhones pattern: the address becomes the category title and the first flag its
     * code.
     */
    private void addEmails(JSONObject jsonObject, ArrayList<Category> categories) {
        String emailAddress = jsonObject.optString("value");

        if (!Utilities.isEmpty2(emailAddress)) {
            Category category = new Category();
            category.setTitle(emailAddress);
            category.setCode(getFlag(jsonObject));
            categories.add(category);
        }

        categories.trimToSize();
    }

    /**
     * Maps a structured address onto a ContactRecord: street, postal code, state or province,
     * country and city, with the first flag as suffix. Missing keys become empty strings through
     * optString, and a value that is not a JSON object adds nothing.
     */
    private void addAddresses(JSONObject jsonObject, ArrayList<ContactRecord> records) {
        JSONObject address = jsonObject.optJSONObject("value");

        if (address != null) {
            ContactRecord record = new ContactRecord();
            record.setMiddleName(address.optString("street"));
            record.setNote(address.optString("postalCode"));
            record.setCompany(address.optString("stateOrProvince"));
            record.setJobTitle(address.optString("country"));
            record.setNickname(address.optString("city"));
            record.setSuffix(getFlag(jsonObject));
            records.add(record);
        }

        records.trimToSize();
    }

    /**
     * Joins the non-empty given, middle and family names, each followed by a space, so the result
     * always ends in a space or is empty when all three are missing.
     */
    private String buildFullName(JSONObject name) {
        String nameFirst = name.optString("givenName");
        String nameSecond = name.optString("middleName");
        String nameThird = name.optString("familyName");

        StringBuffer fullName = new StringBuffer();
        if (!Utilities.isEmpty2(nameFirst))
            fullName.append(nameFirst + " ");
        if (!Utilities.isEmpty2(nameSecond))
            fullName.append(nameSecond + " ");
        if (!Utilities.isEmpty2(nameThird))
            fullName.append(nameThird + " ");
        return fullName.toString();
    }

    /**
     * Returns the first entry of the field's "flags" array as a string, or an empty string when
     * the array is missing, empty, or reading it throws.
     */
    private String getFlag(JSONObject jsonObject) {
        JSONArray flagArray = jsonObject.optJSONArray("flags");
        if (flagArray != null && flagArray.length() > 0) {
            try {
                return flagArray.optString(0);
            } catch (Exception e) {
                Utilities.log(5, "Exception while accessing flag from yahoo."+e.getMessage());
            }
        }
        return "";
    }

    /**
     * Marks the publication with revision 1005 and the profile nickname as subtitle, then applies
     * the same path, code and title rules as applyBasicInfo; profile must be non-null here.
     */
    private void applyDefaults(String guid, String data, String code, Publication publication) {
        publication.setRevision(1005);
        publication.setSubtitle(profile.getEntry().getExtra());

        if (!Utilities.isEmpty2(data)) {
            publication.setPath(data);
        }

        if (!Utilities.isEmpty2(code)) {
            publication.setCode(code);
        }
        publication.setTitle(guid);
    }

    /**
     * Every caller gets the same object, so the cached profile, paging counters and retry flags
     * are shared across all uses.
     */
    public static YahooContactImporter getInstance() {
        if (instance == null) {
            instance = new YahooContactImporter();
        }

        return instance;
    }

    /**
     * True only when the contact's "updated" time, parsed by DateFormats.parseYahooDate, is later
     * than the card's timestamp; any exception is logged and yields false, so such contacts are
     * skipped during sync. Example: timestamp 1000 ms and updated 2000 ms gives true.
     */
    private boolean isUpdatedContact(MediaClip card, JSONObject contactJSON) {
        Date lastUpdate;
        try {
            lastUpdate = DateFormats.parseYahooDate((contactJSON.optString("updated")));
            if (card.getTimestamp() < lastUpdate.getTime()) {
                return true;
            }
        } catch (Exception e) {
            Utilities.log(5, "Exception while parsing updated time from yahoo contacts api: " + e.getMessage());
        }
        return false;
    }

    /**
     * Requests the profile endpoint with the stored access token unless a profile is cached.
     * Returns null when the response is null, when it lacks a "profile" object, or when parsing
     * throws.
     */
    private EntryHolder fetchProfile() {
        if (profile != null) {
            return profile;
        }

        String url = "https://social.yahooapis.com/v1/user/me/profile?format=json&access_token=" + getPref("yahoo_access_token");

        String json = Utilities.getJsonFromUrl(url);
        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONObject error = jsonObject.optJSONObject("error");
                if (error != null) {
                    String errorDescription = error.optString("description");
                    // Matches when the error description is a substring of the fixed unauthorized
                    // message, and only on the first attempt; any other error falls through to the
                    // profile lookup below.
                    if (!profileRetried && !Utilities.isEmpty2(errorDescription) && ("You are unauthorized for this operation.".contains(errorDescription))) {
                        // The new tokens are saved with apply(), whose in-memory update is visible
                        // at once, so the recursive call reads the new access token.
                        refreshToken();
                        profileRetried = true;
                        try {
                            return fetchProfile();
                        } finally {
                            profileRetried = false;
                        }
                    }
                }

                JSONObject profileObject = jsonObject.optJSONObject("profile");
                if (profileObject != null) {
                    EntryHolder holder = new EntryHolder();
                    Attribute attribute = new Attribute();
                    // The profile's nickname, stored as extra, is what applyDefaults,
                    // buildOwnContact and initUpload read later.
                    attribute.setValue(profileObject.optString("name"));
                    attribute.setType(profileObject.optString("email"));
                    attribute.setExtra(profileObject.optString("nickname"));
                    attribute.setStatus(profileObject.optString("guid"));

                    JSONObject imageObject = profileObject.optJSONObject("image");
                    if (imageObject != null) {
                        Tag tag = new Tag();
                        tag.setLabel(imageObject.optString("imageUrl"));
                        attribute.setTag(tag);
                    }
                    holder.setEntry(attribute);
                    return holder;
                }
            } catch (Exception e) {
                Utilities.log(5,"Exception while parsing profile data from yahoo."+e.getMessage());
            }
        }
        return null;
    }

    /**
     * Builds an active Publication for the signed-in account from the cached profile. The name
     * becomes the path and the nickname becomes the code and title, and the nickname also fills
     * the path when the name is empty.
     */
    private Publication buildOwnContact() {
        Publication publication = new Publication();
        publication.setActive(true);
        publication.setPath(profile.getEntry().getValue());
        publication.setCode(profile.getEntry().getExtra());
        if (Utilities.isEmpty2(publication.getPath())) {
            publication.setPath(publication.getCode());
        }
        publication.setTitle(profile.getEntry().getExtra());
        publication.setActive(true);
        return publication;
    }

    /**
     * Returns null for a key that has never been stored, as for tokens before saveTokens has run.
     */
    public String getPref(String key) {
        SharedPreferences pref = ApplicationNekt.getAppContext().getSharedPreferences("yahoo_pref", Context.MODE_PRIVATE);
        return pref.getString(key, null);
    }

    /**
     * apply() writes to disk asynchronously but updates the in-memory preferences immediately, so
     * getPref sees the value right away.
     */
    public void putPref(String key, String value) {
        final SharedPreferences.Editor editor = ApplicationNekt.getAppContext().getSharedPreferences("yahoo_pref", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Stores the three values under the keys that fetchProfile, fetchContacts and refreshToken
     * read back.
     */
    public void saveTokens(String token, String refreshToken, String guid) {
        YahooContactImporter.getInstance().putPref("yahoo_access_token", token);
        YahooContactImporter.getInstance().putPref("yahoo_refresh_token", refreshToken);
        YahooContactImporter.getInstance().putPref("yahoo_guid", guid);
    }

    /**
     * With isSync false, returns every contact plus the account's own contact; with isSync true,
     * only contacts updated after the card's timestamp. Returns null when no profile is available
     * or a page lacks "contacts" or its "contact" array, even if earlier pages were already
     * parsed. Any exception ends paging, and the contacts gathered so far are returned.
     */
    public ArrayList<Publication> fetchContacts(MediaClip card, boolean isSync) {
        Utilities.log(5, "$$$ Getting yahoo contacts.");

        // Stored in the field because parseContact and buildOwnContact read the profile from
        // there.
        profile = fetchProfile();

        if (profile != null) {
            ArrayList<Publication> contacts = new ArrayList<>();
            try {
                offset = 0;
                String contactJSON;
                do {
                    // The count of 10 in the query must match the amount added to offset at the
                    // end of each page.
                    String contactsResponse = "https://social.yahooapis.com/v1/user/me/contacts?format=json" + "&access_token=" + getPref("yahoo_access_token") + "&count=10&start=" + offset;
                    contactJSON = Utilities.getJsonFromUrl(contactsResponse);

                    JSONObject rootJSONObject = new JSONObject(contactJSON);

                    //If server throws "You are unauthorized for this operation.", get a new token from heroku server.
                    JSONObject error = rootJSONObject.optJSONObject("error");
                    if (error != null) {
                        String errorDescription = error.optString("description");
                        Utilities.log(5, "Error from yahoo server : " + contactJSON);
                        if (!contactsRetried && !Utilities.isEmpty2(errorDescription) && ("You are unauthorized for this operation.".contains(errorDescription))) {
                            refreshToken();
                            contactsRetried = true;
                            try {
                                // The retry starts again from offset 0 with a new list, and its
                                // result is returned in place of this call's partial one.
                                return fetchContacts(card, isSync);
                            } finally {
                                contactsRetried = false;
                            }
                        }
                    }

                    JSONObject contactRoot = rootJSONObject.optJSONObject("contacts");
                    if (contactRoot == null) {
                        Utilities.log(5, "No contacts from yahoo server.");
                        return null;
                    }

                    JSONArray contactsArray = contactRoot.optJSONArray("contact");
                    if (contactsArray == null) {
                        Utilities.log(5, "No contacts from yahoo server.");
                        return null;
                    }
                    totalContacts = contactRoot.optInt("total");
                    int contactSize = contactsArray.length();

                    for (int j = 0; j < contactSize; j++) {
                        JSONObject contactObject = contactsArray.optJSONObject(j);

                        // In sync mode, contacts not newer than the card's timestamp are skipped;
                        // in import mode, every contact is parsed.
                        if (isSync) {
                            if (isUpdatedContact(card, contactObject))
                                contacts.add(parseContact(contactObject));
                        } else {
                            contacts.add(parseContact(contactObject));
                        }
                    }
                    // Example: total 23 requests start=0, 10 and 20, and the loop stops once
                    // offset reaches 30.
                    offset += 10;
                } while (offset < totalContacts);

                // The account's own contact is appended only for a full import, after all pages
                // have been read.
                if (!isSync) {
                    contacts.add(buildOwnContact());
                }
                contacts.trimToSize();
            } catch (Exception ex) {
                Utilities.log(5, "Exception while fetching contacts from yahoo : " + ex.getMessage());
            }
            // After an exception, the logged size counts only the contacts parsed before it.
            if (isSync) {
                Utilities.log(5, "Sync : Yahoo modified contacts : "+contacts.size());
            } else {
                Utilities.log(5, "Import : Yahoo total contacts : "+contacts.size());
            }

            return contacts;
        } else {
            Utilities.log(5, "Profile data is null while getting yahoo contacts.");
            return null;
        }
    }

    /**
     * Returns the title of the existing network account found in ContactStore for type 1005 and
     * the profile nickname, or else the result of createNetwork with the same values. Returns null
     * when no profile can be obtained or any step throws.
     */
    public String initUpload() {
        try {
            profile = fetchProfile();
            if (profile == null) {
                Utilities.log(5,"Profile data is null while initializing yahoo contact upload.");
                return null;
            }
            ContactStore store = ContactStore.getInstance();
            MediaClip networkCard = store.loadNetworkAccount(1005, profile.getEntry().getExtra());
            if (networkCard != null) {
                Utilities.log(5, "Already network available " + networkCard.getTitle());
                return networkCard.getTitle();
            }

            return store.createNetwork(1005, profile.getEntry().getExtra());
        } catch (Exception e) {
            Utilities.log(5,"Error while initializing yahoo contact upload : "+e.getMessage());
        }
        return null;
    }

    /**
     * Posts the stored guid, access token and refresh token as JSON to the token refresh server.
     * Failures are only logged, so callers go on to retry with whatever tokens are stored.
     */
    public void refreshToken() {
        try {

            JSONObject tokensObject = new JSONObject();
            tokensObject.put("xoauth_yahoo_guid", YahooContactImporter.getInstance().getPref("yahoo_guid"));
            tokensObject.put("access_token", YahooContactImporter.getInstance().getPref("yahoo_access_token"));
            tokensObject.put("refresh_token", YahooContactImporter.getInstance().getPref("yahoo_refresh_token"));

            String responseObject = Utilities.postForString("https://auth-server.example/oauth/refresh_token/yahoo", tokensObject.toString());
            if (responseObject != null) {

                JSONObject newTokensObject = new JSONObject(responseObject);
                String newAccessToken = newTokensObject.optString("access_token");
                String newRefreshToken = newTokensObject.optString("refresh_token");
                String xoauth_yahoo_guid = newTokensObject.optString("xoauth_yahoo_guid");

                // New tokens are saved only when all three returned values are non-empty;
                // otherwise the old ones stay in place.
                if (Utilities.isEmpty2(newRefreshToken) || Utilities.isEmpty2(newAccessToken) || Utilities.isEmpty2(xoauth_yahoo_guid)) {
                    Utilities.log(5, "Access token/refresh token/yahoo guid is empty from refresh token api.Heroku server.");
                } else {
                    YahooContactImporter.getInstance().saveTokens(newAccessToken, newRefreshToken, xoauth_yahoo_guid);
                }
            } else {
                Utilities.log(5, "Refresh Yahoo OAuth error from heroku server: Null response object");
            }
        } catch (Exception e) {
            Utilities.log(5, "Exception while refreshing yahoo token from heroku server:" + e.getMessage());
        }
    }
}
