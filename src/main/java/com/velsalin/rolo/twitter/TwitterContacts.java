/*
 * Turns the signed-in Twitter account's friends and own profile into the app's Publication
 * records, and turns user timelines into feed entries. getTwitterContactList fetches the friend
 * ids, adds the user's own id, and looks up profiles in batches. It sends every REST call through
 * requestTwitterApi, which hands the OAuth token and secret to a server proxy. buildContact then
 * maps each profile JSON object through the populate and parse helpers. The entry whose id matches
 * the session user is marked active and may get a one-time photo upload. Tweets are packed into a
 * small JSON string by buildFeedJson and read back by fillFeedPost.
 */
package com.velsalin.rolo.twitter;

import android.content.Context;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.calllog.Constants2;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.contacts2.ProfileDbManager;
import com.velsalin.rolo.feed.ContactSyncManager;
import com.velsalin.rolo.feed.Network;
import com.velsalin.rolo.homefeed.FeedSyncManager;
import com.velsalin.rolo.model.ContactEntry;
import com.velsalin.rolo.model.ContactRecord;
import com.velsalin.rolo.model.Credentials;
import com.velsalin.rolo.model.ListEntry;
import com.velsalin.rolo.model.Publication;
import com.velsalin.rolo.detail.Address;
import com.velsalin.rolo.model.OAuthProxyRequest;
import com.velsalin.rolo.model.entity.MediaClip;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.DateFormats;
import com.velsalin.rolo.util.Utilities;
import com.twitter.sdk.android.core.models.MediaEntity;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import retrofit2.Call;
import retrofit2.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterContacts {
    /**
     * Single shared instance, created lazily by getInstance on first use.
     */
    private static TwitterContacts instance = null;
    private String pendingUserId = null;

    public static TwitterContacts getInstance() {
        if (instance == null) {
            instance = new TwitterContacts(ApplicationNekt.getAppContext());
        }

        return instance;
    }

    /**
     * The context is accepted but not stored, so the instance holds no per-context state.
     */
    private TwitterContacts(Context cont) {

    }

    /**
     * Expects an object with an "ids" array and returns its non-blank entries as strings. A null
     * input, a missing array or a parse error all yield an empty list, never null, so callers can
     * append to it.
     */
    private ArrayList<String> parseFriendIds(String friendsListJson) {
        ArrayList<String> friendsList = new ArrayList<>(0);
        String friendId = null;
        JSONArray idsArray = null;
        JSONObject jObject = null;
        int length = 0;
        try {

            if (friendsListJson != null) {
                jObject = new JSONObject(friendsListJson);
                if (jObject != null) {
                    idsArray = jObject.optJSONArray("ids");
                    if (idsArray != null) {
                        length = idsArray.length();
                        for (int j = 0; j < length; j++) {
                            friendId = idsArray.optString(j);
                            if (friendId != null && friendId.trim().length() > 0) {
                                friendsList.add(friendId);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utilities.log(5, "Exception in getTwitterFriendsList : " + e.getMessage());
        }

        Utilities.log(5, "@@@ getTwitterFriendsList size: " + friendsList.size());
        return friendsList;
    }

    /**
     * Builds one Publication from a user-lookup object. Returns null if any step throws. twitterId
     * must be non-null, since equalsIgnoreCase is called on it.
     */
    private Publication buildContact(JSONObject jObject, String nwAddress, String twitterId) {

        Publication meta = null;
        ArrayList<ContactRecord> addresses = null;
        Credentials image = null;

        try {
            meta = new Publication();

            // Must run before buildProfileUrl, because getDescription returns the screen_name that
            // this step sets.
            populateProfile(jObject, meta);

            addresses = parseAddresses(jObject);
            //getting address
            meta.replaceImages(addresses);

            image = parseImage(jObject);
            //getting image
            meta.setMetadata(image);

            //adding profile url
            ArrayList<ContactEntry> profileUrl = buildProfileUrl(meta.getDescription());
            meta.replaceTags(profileUrl);

            //parsing network source data
            populateSource(jObject, meta, nwAddress);

            // The title holds the profile's "id". When it equals the session user's id, this is
            // the user's own record. It is marked active and gets the pending photo fix; all other
            // contacts skip it.
            if (twitterId.equalsIgnoreCase(meta.getTitle())) {
                meta.setActive(true);

                fixTwitterImage(meta);
            }

        } catch (Exception e) {
            e.printStackTrace();
            meta = null;
            Utilities.log(5, "Exception in structureData : " + e.getMessage());
        }

        return meta;
    }

    /**
     * Converts each raw object in order. A contact whose buildContact failed is stored as a null
     * element, so the output stays as long as the input. An exception stops the loop and keeps the
     * entries made so far.
     */
    private ArrayList<Publication> convertContacts(ArrayList<JSONObject> contacts, String nwAddress, String twitterId) {
        ArrayList<Publication> twitterContacts = new ArrayList<Publication>();

        Publication p = null;
        try {
            if (contacts != null && contacts.size() > 0) {
                for (JSONObject jObject : contacts) {
                    p = buildContact(jObject, nwAddress, twitterId);
                    twitterContacts.add(p);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(5, "Exception in convertTwitterContactsToNektStructure : " + e.getMessage());
        }
        return twitterContacts;
    }

    /**
     * Returns null only when jObject is null. Otherwise it returns a list holding at most one
     * record, whose fallback name is the free-text "location", or an empty list when that field is
     * blank.
     */
    private ArrayList<ContactRecord> parseAddresses(JSONObject jObject) {
        ArrayList<ContactRecord> addresses = null;

        try {
            String location = null;

            if (jObject != null) {
                addresses = new ArrayList<ContactRecord>();

                ContactRecord address = new ContactRecord();

                location = jObject.optString("location");
                if (!Utilities.isEmpty(location)) {
                    address.setFallbackName(location);
                    addresses.add(address);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(5, "Exception in accessAddressTable : " + e.getMessage());
        }
        return addresses;
    }

    /**
     * Runs only while the preference flag is set. The flag is cleared only after a successful
     * upsert (return value 0), so a failed attempt is retried the next time the self profile is
     * built.
     */
    private void fixTwitterImage(Publication publication) {
        if (!AppPreferences.getBoolean("KEY_TWITTER_IMG_FIX_REQD")) return;

        Utilities.log(5, "SelfProfile: KEY_TWITTER_IMG_FIX_REQD flag set");

        int retVal = 0;

        if (publication == null) {
            return;
        }

        //getting image
        if (publication != null && publication.getMetadata() != null && publication.getMetadata().getRegion() != null) {

            Utilities.log(5, "SelfProfile: Image url found " + publication.getMetadata().getRegion());
            // Flags user info for a later upload before the local photo row changes.
            AppPreferences.putBoolean("IS_DIRTY_FOR_PUT_USER_INFO", true);
            publication.getMetadata().setRetries(1);
            publication.getMetadata().setHost("5");

            // Stores the photo with the current time. On success the account info is synced, and
            // the flag is removed so the fix runs once.
            retVal = ProfileDbManager.getInstance().upsertPhoto(publication.getMetadata(), System.currentTimeMillis());
            if (retVal == 0) {
                ContactStore.getInstance().syncAccountInfo();

                AppPreferences.remove("KEY_TWITTER_IMG_FIX_REQD");
                Utilities.log(5, "SelfProfile: KEY_TWITTER_IMG_FIX_REQD flag clear");
            }
        }
    }

    /**
     * Copies "name" into path, "description" into extension and "screen_name" into description.
     * Blank bio or screen name leave the previous values in place.
     */
    private void populateProfile(JSONObject jObject, Publication contentRecord) {
        String name = null;
        String nick = null;

        if (jObject != null) {
            try {

                name = jObject.optString("name");
                if (!Utilities.isEmpty(name)) {
                    contentRecord.setPath(name);
                } else {
                    contentRecord.setPath(name);
                }

                nick = jObject.optString("description");
                if (!Utilities.isEmpty(nick)) {
                    contentRecord.setExtension(nick);
                }

                nick = jObject.optString("screen_name");
                if (!Utilities.isEmpty(nick)) {
                    contentRecord.setDescription(nick);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Utilities.log(5, "Exception in structureData : " + e.getMessage());
            }
        }
    }

    /**
     * Tags the record with revision 1004 and the network address, and stores the Twitter "id" as
     * the title. buildContact compares that title with the session user id.
     */
    private void populateSource(JSONObject jObject, Publication contactNetwork, String nwAddress) {
        String userId = null;
        String name = null;
        String nick = null;

        if (jObject != null) {
            try {
                contactNetwork.setRevision(1004);

                contactNetwork.setSubtitle(nwAddress);

                name = jObject.optString("name");
                if (!Utilities.isEmpty(name)) {
                    contactNetwork.setPath(name);
                }

                nick = jObject.optString("description");
                if (!Utilities.isEmpty(nick)) {
                    contactNetwork.setExtension(nick);
                }

                nick = jObject.optString("screen_name");
                if (!Utilities.isEmpty(nick)) {
                    contactNetwork.setDescription(nick);
                }

                userId = jObject.optString("id");
                if (!Utilities.isEmpty(userId)) {
                    contactNetwork.setTitle(userId);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Utilities.log(5, "Exception in accessSourceTable : " + e.getMessage());
            }
        }
    }

    /**
     * Returns null when the URL is blank or contains the default avatar path, so placeholder
     * avatars are never stored.
     */
    private Credentials parseImage(JSONObject jObject) {
        Credentials image = null;
        String imageUrl = null;

        try {

            imageUrl = jObject.optString("profile_image_url_https");
            if (!Utilities.isEmpty(imageUrl) && !imageUrl.contains(Constants2.defaultAvatarPath)) {
                image = new Credentials();

                // Removes the "_normal" size suffix so the URL points at the larger image, e.g.
                // ".../abc_normal.jpg" becomes ".../abc.jpg".
                imageUrl = imageUrl.replace("_normal", "");
                image.setRegion(imageUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(5, "Exception in accessImageData : " + e.getMessage());
        }

        return image;
    }

    /**
     * Expects a top-level JSON array, as returned by users/lookup. A parse error yields the
     * objects collected so far, usually none. Elements that are not objects become null entries
     * through optJSONObject.
     */
    private ArrayList<JSONObject> parseContactsJson(String contactsJson) {
        ArrayList<JSONObject> rawContacts = new ArrayList<>(0);

        try {
            JSONArray arrContacts = new JSONArray(contactsJson);
            int length = arrContacts.length();
            for (int i = 0; i < length; i++) {
                rawContacts.add(arrContacts.optJSONObject(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Utilities.log(5, "@@@ Contacts list:" + rawContacts.size());

        return rawContacts;
    }

    private ArrayList<ContactEntry> buildProfileUrl(String screen_name) {
        ArrayList<ContactEntry> profileLinks = null;
        ContactEntry url = null;

        if (!Utilities.isEmpty(screen_name)) {
            profileLinks = new ArrayList<>();

            //building url
            url = new ContactEntry();
            url.setName("https://twitter.com/" + screen_name);
            profileLinks.add(url);
        }

        return profileLinks;
    }

    /**
     * Wraps the Twitter endpoint, the user's token and secret, and the form parameters into one
     * proxy request. The app server signs and forwards it. Returns the raw response body, or null
     * on any exception.
     */
    public String requestTwitterApi(String sWebURL, String token, String secret, String restParams, ContactSyncManager csm, boolean postIt) {
        String friendListServerResult = null;
        OAuthProxyRequest request = null;
        try {
            //accessing server to call twitter API
            request = new OAuthProxyRequest();
            request.setUrl(sWebURL);
            request.setToken(token);
            // The method recorded in the request is GET in both branches; postIt only chooses how
            // the wrapper reaches the proxy.
            request.setMethod("GET");
            request.setSecret(secret);
            request.setParams(restParams);
            request.setBody("");
            request.setNetwork(Network.fabric.toString());

            if (!postIt) {
                friendListServerResult = Utilities.sendGetRequest(request, (Utilities.getBaseUrl() + "/oauth/shim_proxy/1"));
            } else {
                friendListServerResult = Utilities.sendPostRequest(request, (Utilities.getBaseUrl() + "/oauth/shim_proxy/1"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            friendListServerResult = null;
            Utilities.log(5, "Exception in getTwitterDetails : " + e.getMessage());
        }

        return friendListServerResult;
    }

    /**
     * Returns null when there is no session, a credential is blank, a lookup call fails or an
     * exception is thrown. Returns an empty or filled list only after every lookup has succeeded.
     */
    public ArrayList<Publication> getTwitterContactList(MediaClip twitterSource, boolean isImport) {
        TwitterSession twSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
        ArrayList<Publication> twitterContacts = null;

        if (twSession == null) {
            Utilities.log(5, "TwitterSession is null");
            return twitterContacts;
        }

        TwitterAuthToken tkns = twSession.getAuthToken();
        String authToken = tkns.token;
        String authSecret = tkns.secret;

        if (Utilities.isEmpty(authSecret)) {
            Utilities.log(5, "Twitter auth secret token empty, can't proceed");
            return twitterContacts;
        }

        if (Utilities.isEmpty(authToken)) {
            Utilities.log(5, "Twitter auth token empty, can't proceed");
            return twitterContacts;
        }

        ContactSyncManager csm = ContactSyncManager.getInstance();

        try {

            String url = "https://api.twitter.com/1.1/friends/ids.json";
            String params = "";

            String friendListJson = requestTwitterApi(url, authToken, authSecret, params, csm, false);

            if (friendListJson != null) {
                ArrayList<String> friendIds = parseFriendIds(friendListJson);

                //Add the user as well
                friendIds.add(String.valueOf(twSession.getUserId()));

                int totalFriendIds = -1;
                int count = 0;
                String combinedIds = null;

                if (friendIds != null && friendIds.size() > 0) {

                    ArrayList<JSONObject> rawContacts = new ArrayList<>(0);

                    //process friend list in chunks of 99 ids
                    totalFriendIds = friendIds.size();
                    // Collects ids into a comma-joined string and sends a lookup when count
                    // reaches the next multiple of 99. For example, 250 ids trigger calls at count
                    // 99 (ids 0 to 98) and 198 (ids 99 to 197), and the block after the loop looks
                    // up ids 198 to 249.
                    while (count < totalFriendIds) {
                        if (count != 0 && (count % 99) == 0) {
                            //Lookup combined id
                            params = "user_id=" + combinedIds;
                            friendListJson = requestTwitterApi("https://api.twitter.com/1.1/users/lookup.json", authToken, authSecret, params, csm, true);

                            if (friendListJson != null) {
                                rawContacts.addAll(parseContactsJson(friendListJson));
                            } else {
                                Utilities.log(5, "profileJson received empty");
                                // One failed batch drops the whole import, including profiles
                                // already fetched, because twitterContacts is still null here.
                                return twitterContacts;
                            }

                            // The id at the boundary starts the next batch, so it is not skipped.
                            combinedIds = friendIds.get(count);
                        } else {

                            if (count == 0) {
                                combinedIds = friendIds.get(count) + ",";
                            } else {
                                combinedIds = combinedIds + "," + friendIds.get(count);
                            }
                        }

                        count++;
                    }

                    // Sends the last partial batch. It is never empty, because the boundary branch
                    // always seeds combinedIds.
                    if (!Utilities.isEmpty(combinedIds)) {
                        //Lookup remaining ids
                        params = "user_id=" + combinedIds;
                        friendListJson = requestTwitterApi("https://api.twitter.com/1.1/users/lookup.json", authToken, authSecret, params, csm, true);

                        if (friendListJson != null) {
                            rawContacts.addAll(parseContactsJson(friendListJson));
                        } else {
                            Utilities.log(5, "profileJson self received empty");
                            return twitterContacts;
                        }
                    }

                    // The screen name becomes the network address on every record, and the user's
                    // id is passed on so the self entry can be recognised.
                    twitterContacts = convertContacts(rawContacts, twSession.getUserName(), String.valueOf(twSession.getUserId()));

                    if (twitterContacts != null) {
                        Utilities.log(5, "Import : Twitter total contacts : " + twitterContacts.size());
                    }
                }
            } else {
                Utilities.log(5, "friendsListJson received empty");
            }
        } catch (Exception e) {
            e.printStackTrace();
            twitterContacts = null;
            Utilities.log(5, "Exception in getTwitterContactList : " + e.getMessage());
        }

        return twitterContacts;
    }

    /**
     * twitterId must be a decimal number: Long.valueOf runs outside any try block, so it throws on
     * anything else. Network or empty responses return an empty list.
     */
    public ArrayList<ListEntry> getUserFeeds(String twitterId, String roloContactId) {

        ArrayList<ListEntry> feeds = new ArrayList<ListEntry>();

        String feedJson = null;

        ListEntry fd = null;
        long timestamp = 0L;

        Call<List<Tweet>> serviceRequest = null;

        List<Tweet> list = null;

        FeedSyncManager fsm = FeedSyncManager.getInstance();
        long twitterUserId = Long.valueOf(twitterId);

        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();

        // Used both as the page size requested from the timeline and as the loop bound below.
        int maxResults = 10;

        // Only the user id and count are given; the remaining filter arguments are left null.
        serviceRequest = TwitterCore.getInstance().getApiClient(session).getStatusesService().userTimeline(twitterUserId, null, maxResults, null, null, null, null, null, null);

        Response<List<Tweet>> response = null;
        try {
            response = serviceRequest.execute();
            if (response != null && response.body() != null) {
                list = response.body();
            } else {
                Utilities.log(5, "==== twitter feeds null");
                return feeds;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return feeds;
        }

        // Each non-null tweet becomes a feed entry. It is keyed by the contact and Twitter ids
        // plus the tweet's id string, and timestamped from its parsed creation date.
        for (int i = 0; i < maxResults && i < list.size(); i++) {
            Tweet tweet = list.get(i);
            if (tweet != null) {
                timestamp = DateFormats.parseTwitterDate(tweet.createdAt).getTime();
                feedJson = buildFeedJson(tweet);
                fd = fsm.createFeed(roloContactId, twitterId, String.valueOf(tweet.idStr), feedJson, timestamp, 1004);
                fd.setPosition(25);
                feeds.add(fd);
            }
        }

        return feeds;
    }

    /**
     * Packs the tweet's id, text, author name and first media image into the fields that
     * fillFeedPost reads back. Returns null if a JSON put fails.
     */
    private String buildFeedJson(Tweet tweet) {
        JSONObject jObject = new JSONObject();

        try {
            jObject.put("POST_ID", String.valueOf(tweet.getId()));
            jObject.put("FEED_TEXT", tweet.text);
            jObject.put("OWNER", tweet.user.name);

            String thumbnail = null;
            if (tweet.entities != null && tweet.entities.media != null) {
                // Only the first media entity's HTTPS URL is kept; the loop breaks after one item.
                Iterator itThumbnails = tweet.entities.media.iterator();
                for (;itThumbnails.hasNext();) {
                    MediaEntity g = (MediaEntity) itThumbnails.next();
                    thumbnail = g.mediaUrlHttps;
                    break;
                }
            }

            // When no media exists, thumbnail is null, and org.json's put with a null value leaves
            // IMAGE_URL out of the object.
            jObject.put("IMAGE_URL", thumbnail);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jObject.toString();
    }

    /**
     * Reverses buildFeedJson into an Address. optString turns a missing key, such as an absent
     * IMAGE_URL, into an empty string rather than null. Malformed JSON is logged and leaves
     * feedPost unchanged.
     */
    public void fillFeedPost(String feedJson, Address feedPost) {
        try {
            JSONObject jObj = new JSONObject(feedJson);
            feedPost.setCountry(jObj.optString("IMAGE_URL"));
            feedPost.setRegion(jObj.optString("POST_ID"));
            feedPost.setPostalCode(jObj.optString("FEED_TEXT"));
            feedPost.setCity(jObj.optString("OWNER"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the title of the stored network account for this user, or creates one with revision
     * 1004 keyed by the screen name. Repeated calls therefore reuse one record. Returns null
     * without a session.
     */
    public String getNetworkAddress() {
        TwitterSession twitterSession = TwitterCore.getInstance().getSessionManager().getActiveSession();

        if (twitterSession == null) {
            Utilities.log(5, "TwitterSession is null");
            return null;
        }

        ContactStore store = ContactStore.getInstance();
        MediaClip tnw = store.loadNetworkAccount(1004, twitterSession.getUserName());
        if (tnw != null) {
            Utilities.log(5, "Already network available " + tnw.getTitle());
            return tnw.getTitle();
        }

        return store.createNetwork(1004, twitterSession.getUserName());
    }

    /**
     * Clears the active session only if one exists; otherwise it only logs.
     */
    public void logoutTwitter() {
        TwitterSession twitterSession = TwitterCore.getInstance().getSessionManager().getActiveSession();

        if (twitterSession == null) {
            Utilities.log(5, "TwitterSession is null");
            return;
        }
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }

    /**
     * Looks up only the user's own profile and builds it with the user's id. The resulting record
     * therefore passes the self-match in buildContact: it is marked active and may trigger the
     * photo fix. Returns null without a session or credentials, or on a failed call.
     */
    public Publication getTwitterSelfContact() {

        TwitterSession twSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
        Publication selfSource = null;

        if (twSession == null) {
            Utilities.log(5, "TwitterSession is null : getTwitterSelfContact");
            return selfSource;
        }

        TwitterAuthToken tkns = twSession.getAuthToken();
        String authToken = tkns.token;
        String authSecret = tkns.secret;

        if (Utilities.isEmpty(authSecret)) {
            Utilities.log(5, "Twitter auth secret token empty, can't proceed : getTwitterSelfContact");
            return selfSource;
        }

        if (Utilities.isEmpty(authToken)) {
            Utilities.log(5, "Twitter auth token empty, can't proceed : getTwitterSelfContact");
            return selfSource;
        }

        ContactSyncManager csm = ContactSyncManager.getInstance();

        try {

            String friendsListJson = null;
            String combinedIds = String.valueOf(twSession.getUserId());

            String params = "user_id=" + combinedIds;
            friendsListJson = requestTwitterApi("https://api.twitter.com/1.1/users/lookup.json", authToken, authSecret, params, csm, true);

            if (friendsListJson != null) {
                Utilities.log(5, "Twitter profile json :" + friendsListJson);
                ArrayList<JSONObject> rawContacts = parseContactsJson(friendsListJson);
                JSONObject selfContact = null;

                if(rawContacts != null && rawContacts.size() > 0) {
                    // Only the first returned object is used. If none was parsed, buildContact
                    // receives null, and most fields of the resulting record stay unset.
                    selfContact = rawContacts.get(0);
                }

                selfSource = buildContact(selfContact, twSession.getUserName(), combinedIds);

            } else {
                Utilities.log(5, "profileJson received empty : getTwitterSelfContact");
                return selfSource;
            }

        } catch (Exception e) {
            e.printStackTrace();
            selfSource = null;
            Utilities.log(5, ": getTwitterSelfContact Exception in getTwitterContactList : " + e.getMessage());
        }

        return selfSource;
    }
}
