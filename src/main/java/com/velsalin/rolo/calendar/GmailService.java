/*
 * Connects Google's web APIs to the app's contact and feed models. It resolves a token to an
 * account in the contact store, downloads an account's contacts feed and maps each JSON entry into
 * a Publication, turns recent Gmail messages exchanged with a set of addresses into feed entries,
 * and revokes device tokens. The singleton holds two fields shared between calls: accessToken, set
 * by fetchContacts, and feedId. feedId is written when convertContacts reads the feed header and
 * is read by applyEntryDetails, buildAccountContact and parsePhoto, so convertContacts must run
 * first on each response. fetchMails writes mail JSON with upper-case keys, and populateMail reads
 * those same keys back.
 */
package com.velsalin.rolo.calendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.homefeed.FeedSyncManager;
import com.velsalin.rolo.model.Category;
import com.velsalin.rolo.model.ContactDetail;
import com.velsalin.rolo.model.ContactRecord;
import com.velsalin.rolo.model.Credentials;
import com.velsalin.rolo.model.ListEntry;
import com.velsalin.rolo.model.PersonName;
import com.velsalin.rolo.model.Publication;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.model.email.AccountInfo;
import com.velsalin.rolo.model.email.SyncRecord;
import com.velsalin.rolo.model.entity.MediaClip;
import com.velsalin.rolo.sync.ContactSyncer;
import com.velsalin.rolo.util.DateFormats;
import com.velsalin.rolo.util.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GmailService {
	/**
	 * Id of the contacts feed parsed most recently. Each convertContacts call that finds an id
	 * node overwrites it; it stays null until then.
	 */
	private String feedId = null;
	private String accessToken = null;
	
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static GmailService instance;
	
	private GmailService(Context context){
		
	}
	
	public static GmailService getInstance(){
		if(instance == null){
			instance = new GmailService(ApplicationNekt.getAppContext());
		}
		
		return instance;
	}
	
	/**
	 * The userId argument is sent as the access_token parameter, so callers pass a token. The
	 * method reads userinfo, then returns the title of the existing network account with code 1002
	 * for that email, or the name returned when createNetworkWithStatus creates one with status
	 * 202. It returns null when the request yields null or anything throws.
	 */
	public String resolveAccount(String userId, String oldAc){
		String name = null;
		try {
			String jsonResp = Utilities.getJsonFromUrl("https://www.googleapis.com/oauth2/v1/userinfo?access_token=" + userId);
			if(jsonResp != null){
				AccountInfo ai = parseUserInfo(jsonResp);
				// optString turns a missing email into "". For example, a reply of {} with oldAc
				// "x" gives the account name "x", so the earlier name is kept.
				if(!Utilities.isEmpty2(oldAc) && Utilities.isEmpty2(ai.getAccountName())){
					ai.setAccountName(oldAc);
				}
				ContactStore store = ContactStore.getInstance();
				MediaClip mc = store.loadNetworkAccount(1002, ai.getAccountName());
				if(mc != null){
					Utilities.log(5, "Already network available " + mc.getTitle());
					name = mc.getTitle();
				}else{
					name = store.createNetworkWithStatus(1002, ai.getAccountName(), 202);	
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return name;
	}
	
	/**
	 * Maps email to account name, name to account type and picture to display name; a missing key
	 * becomes an empty string. Text that is not a JSON object throws JSONException to the caller.
	 */
	private AccountInfo parseUserInfo(String json) throws Exception {
		AccountInfo info = new AccountInfo();
		
		JSONObject jsFeed = new JSONObject(json);
		
		info.setAccountName(jsFeed.optString("email"));
		info.setAccountType(jsFeed.optString("name"));
		info.setDisplayName(jsFeed.optString("picture"));
		
		return info;
	}
	
	/**
	 * mc.getArtist() supplies the account name used to obtain the token. A non-full sync downloads
	 * up to 10000 contacts and also reads userinfo so a "me" entry can be added. A full sync
	 * requests only contacts updated since mc's timestamp and adds no "me" entry. Returns null if
	 * the token fails, the feed request yields null, or any step throws.
	 */
	public ArrayList<Publication> fetchContacts(MediaClip mc, boolean fullsync) {
		ArrayList<Publication> pList = null;
		try {
			AccountInfo accInfo = null;
			String jsonResp = null;
			String acctName = mc.getArtist();
			try{
				accessToken = Utilities.getGoogleToken(acctName);
			}catch(Exception pe){
				pe.printStackTrace();
				Utilities.log(5, "Not able to get accesstoken from SDK");
				return null;
			}
			if(!fullsync){
				jsonResp = Utilities.getJsonFromUrl("https://www.google.com/m8/feeds/contacts/default/full?alt=json&v=3.0&max-results=10000" +
						"&access_token=" + accessToken);
				String userInfo = Utilities.getJsonFromUrl("https://www.googleapis.com/oauth2/v1/userinfo?access_token=" + accessToken);
				if(userInfo != null){
					accInfo = parseUserInfo(userInfo);
				}
			}else {
				// The timestamp is unboxed through double, so any fractional part is truncated
				// before formatIsoDate builds the updated-min value.
				long time = (long) (double) mc.getTimestamp();
				jsonResp = Utilities.getJsonFromUrl("https://www.google.com/m8/feeds/contacts/default/full?alt=json&v=3.0&max-results=10000" +
						"&access_token=" + accessToken + "&updated-min=" + DateFormats.formatIsoDate(time));
			}
			
			if (jsonResp != null) {
				JSONObject jsRespObj = new JSONObject(jsonResp);
				pList = convertContacts(jsRespObj, mc);
				// convertContacts always returns a list, so the "me" entry goes after the contacts
				// and is included in the logged size.
				if(accInfo != null){
					pList.add(buildAccountContact(accInfo, jsRespObj));
				}
				if(pList != null){
					if (fullsync) {
						Utilities.log(5, "Sync : Gmail modified contacts : " + pList.size());
					} else {
						Utilities.log(5, "Import : Gmail total contacts : " + pList.size());
					}
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			pList = null;
		}
		
		return pList;
	}
	
	/**
	 * Builds the account owner's own record: one category holding the email, revision 1002,
	 * subtitle feedId, title "me", and metadata whose region is the display name, which
	 * parseUserInfo fills from the picture field. It depends on feedId having been set by the
	 * convertContacts call made just before.
	 */
	private Publication buildAccountContact(AccountInfo accinfo, JSONObject responseJson){
		Publication p = new Publication();
		ArrayList<Category> categories = new ArrayList<Category>();
		
		Category catg = new Category();
		if (!Utilities.isEmpty2(accinfo.getAccountName())) {
			catg.setTitle(accinfo.getAccountName());
		}
		categories.add(catg);
		
		p.replaceCategories(categories);
		
		String authorEmail = "";
		// The path comes from the name of the feed's first author; if the feed has no author, the
		// path is left unset.
		JSONObject feedNode = responseJson.optJSONObject("feed");
		if (feedNode != null) {
			JSONArray authorArray = feedNode.optJSONArray("author");
			if (authorArray != null && authorArray.length() > 0) {
				JSONObject obj = authorArray.optJSONObject(0).optJSONObject("name");
				if(obj != null) {
					authorEmail = obj.optString("$t");
				}
			}
		}
		
		p.setRevision(1002);
		p.setSubtitle(feedId);
		if(!Utilities.isEmpty2(authorEmail)){
			p.setPath(authorEmail);
		}
		p.setTitle("me");

		Credentials cred = new Credentials();
		cred.setRegion(accinfo.getDisplayName());
		p.setMetadata(cred);
		
		
		p.setActive(true);
		
		return p;
	}
	
	
	
	/**
	 * Returns an empty list for a null response. If an exception interrupts the loop, the entries
	 * parsed so far are still returned.
	 */
	public ArrayList<Publication> convertContacts(JSONObject responseJson, MediaClip mc) {
		ArrayList<Publication> pList = new ArrayList<Publication>();
		
		if (responseJson == null) {
			return pList;
		}
		
		Publication p ;
		try {
			JSONObject feedNode = responseJson.optJSONObject("feed");
			if(feedNode != null) {
				JSONObject idNode = feedNode.optJSONObject("id");
				if (idNode != null) {
					feedId = idNode.optString("$t");
				}
				JSONArray respArray = feedNode.optJSONArray("entry");
				if (respArray != null) {
					int len = respArray.length();
					for (int i = 0; i < len; i++) {
						// parseContactEntry returns null when an entry fails to parse, and that
						// null is still added, so callers must handle null elements.
						p = parseContactEntry(respArray.optJSONObject(i));
						pList.add(p);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utilities.log(5, "Exception in convertGmailContactsToNektStructure : " + e.getMessage());
		}
		
		return pList;
	}
	
	/**
	 * Field mapping: organizations become annotations, emails become categories, phones become
	 * sections, relations become attachments and addresses become images. Scalar fields and the
	 * photo are applied last. Any exception turns the whole entry into null.
	 */
	private Publication parseContactEntry(JSONObject entry) {
		Publication t = null;
		try {
			t = new Publication();
			t.replaceAnnotations(parseOrganizations(entry));
			t.replaceCategories(parseEmails(entry));
			t.replaceSections(parsePhones(entry));
			t.replaceAttachments(parseRelations(entry));
			t.replaceImages(parseAddresses(entry));

			applyEntryDetails(entry, t);

			t.setMetadata(parsePhoto(entry));
		} catch (Exception e) {
			t = null;
			e.printStackTrace();
			Utilities.log(5, "Exception in structureData : " + e.getMessage());
		}
		return t;
	}
	
	
	/**
	 * Nothing is set unless the entry has an id node. For the title, birthday, nickname and
	 * content fields, a value that Utilities.isNull flags is dropped before the empty check, and
	 * only non-empty values are written.
	 */
	private void applyEntryDetails(JSONObject entry, Publication publication){
		JSONObject idObj = entry.optJSONObject("id");
		if (idObj != null) {
			publication.setRevision(1002);
			publication.setSubtitle(feedId);
			
			JSONObject nameObj = entry.optJSONObject("title");
			String name = null;
			if(nameObj != null) {
				name = nameObj.optString("$t");
				if(Utilities.isNull(name)) {
					name = null;
				}
			}
			
			
			nameObj = entry.optJSONObject("gContact$birthday");
			String birthDay = null;
			if(nameObj != null) {
				birthDay = nameObj.optString("when");
				if(Utilities.isNull(birthDay)) {
					birthDay = null;
				}
			}
			
			nameObj = entry.optJSONObject("gContact$nickname");
			String nickname = null;
			if(nameObj != null) {
				nickname = nameObj.optString("$t");
				if(Utilities.isNull(nickname)) {
					nickname = null;
				}
			}
			
			nameObj = entry.optJSONObject("content");
			String description = null;
			if(nameObj != null) {
				description = nameObj.optString("$t");
				if(Utilities.isNull(description)) {
					description = null;
				}
			}
			
			if (!Utilities.isEmpty2(name)) {
				publication.setPath(name);
			}
			if(!Utilities.isEmpty2(nickname)) {
				publication.setCode(nickname);
			}
			if(!Utilities.isEmpty2(description)) {
				publication.setExtension(description);
			}
			if(!Utilities.isEmpty2(birthDay)) {
				publication.setAuthor(birthDay);
			}
			
			// Only the last path segment of the id is kept; an id ending in "a/b/abc123" yields
			// the title "abc123". That value and feedId are used to look up the matching raw
			// contact id through ContactSyncer.
			String contactId = idObj.optString("$t");
			if (!Utilities.isEmpty2(contactId)) {
				String[] arr = contactId.split("/");
				contactId = arr[arr.length - 1];
				publication.setTitle(contactId);
				
				if (!Utilities.isEmpty2(contactId)) {
					publication.setPublisher(ContactSyncer.getInstance().getRawContactId(
							publication.getSubtitle(), contactId));
				}
			}
		}
	}
	
	
	/**
	 * Each organization element yields one ContactDetail, even when it is empty: orgName becomes
	 * the first name and orgTitle the last name. An element that is not an object leaves obj null,
	 * the next call throws, and the entry becomes null in parseContactEntry.
	 */
	private ArrayList<ContactDetail> parseOrganizations(JSONObject entry) {
		ArrayList<ContactDetail> tList = new ArrayList<ContactDetail>(0);
		JSONArray array = entry.optJSONArray("gd$organization");
		if(array != null) {
			int len = array.length();
			for (int i = 0; i < len; i++) {
			JSONObject obj = array.optJSONObject(i);

				ContactDetail t = new ContactDetail();

				JSONObject tmp = obj.optJSONObject("gd$orgName");
				if (tmp != null) {
					String val = tmp.optString("$t");
					if (!Utilities.isEmpty2(val))
						t.setFirstName(val);
				}

				tmp = obj.optJSONObject("gd$orgTitle");
				if (tmp != null) {
					String val = tmp.optString("$t");
					if (!Utilities.isEmpty2(val))
						t.setLastName(val);
				}
				tList.add(t);
			}
		}
		return tList;
	}
	
	/**
	 * address becomes the title. The primary attribute becomes the name as text, so a JSON true
	 * arrives as "true".
	 */
	private ArrayList<Category> parseEmails(JSONObject entry) {
		ArrayList<Category> tList = new ArrayList<Category>(0);
		JSONArray array = entry.optJSONArray("gd$email");
		if(array != null) {
			int len = array.length();
			for (int i = 0; i < len; i++) {
				JSONObject obj = array.optJSONObject(i);
	
				Category t = new Category();
	
				String val = obj.optString("address");
				if (!Utilities.isEmpty2(val))
					t.setTitle(val);
	
				val = obj.optString("primary");
				if (!Utilities.isEmpty2(val))
					t.setName(val);
	
				tList.add(t);
			}
		}
		return tList;
	}
	
	/**
	 * label becomes the key, and the number text, after stripPhoneFormatting, becomes the
	 * identifier. An element without a label keeps its key unset.
	 */
	private ArrayList<Section> parsePhones(JSONObject entry) {
		ArrayList<Section> tList = new ArrayList<Section>(0);
		JSONArray array = entry.optJSONArray("gd$phoneNumber");
		if(array != null) {
			int len = array.length();
			for (int i = 0; i < len; i++) {
				JSONObject obj = array.optJSONObject(i);
	
				Section t = new Section();
	
				String val = obj.optString("label");
				if (!Utilities.isEmpty2(val))
					t.setKey(val);
	
				val = obj.optString("$t");
				if (!Utilities.isEmpty2(val))
					t.setIdentifier(Utilities.stripPhoneFormatting(val));

				tList.add(t);
			}
		}
		return tList;
	}
	
	/**
	 * The rel attribute becomes the given name and the relation text becomes the family name.
	 */
	private ArrayList<PersonName> parseRelations(JSONObject entry) {
		ArrayList<PersonName> tList = new ArrayList<PersonName>(0);
		JSONArray array = entry.optJSONArray("gContact$relation");
		if(array != null) {
			int len = array.length();
			for (int i = 0; i < len; i++) {
				JSONObject obj = array.optJSONObject(i);
	
				PersonName t = new PersonName();
	
				String val = obj.optString("rel");
				if (!Utilities.isEmpty2(val))
					t.setGiven(val);
	
				val = obj.optString("$t");
				if (!Utilities.isEmpty2(val))
					t.setFamily(val);
	
				tList.add(t);
			}
		}
		return tList;
	}
	
	/**
	 * Only five parts of each postal address are read: country goes to job title, city to
	 * nickname, neighborhood to first name, region to company and street to middle name.
	 */
	private ArrayList<ContactRecord> parseAddresses(JSONObject entry) {
		ArrayList<ContactRecord> tList = new ArrayList<ContactRecord>(0);
		
		JSONArray array = entry.optJSONArray("gd$structuredPostalAddress");
		if(array != null) {
			int len = array.length();
			for (int i = 0; i < len; i++) {
				JSONObject obj = array.optJSONObject(i);
	
				ContactRecord t = new ContactRecord();
				JSONObject tmp = obj.optJSONObject("gd$country");
				if(tmp != null) {
					String value = tmp.optString("$t");
					if(!Utilities.isEmpty2(value)) {
						t.setJobTitle(value);
					}
				}
				
				tmp = obj.optJSONObject("gd$city");
				if(tmp != null) {
					String value = tmp.optString("$t");
					if(!Utilities.isEmpty2(value)) {
						t.setNickname(value);
					}
				}
				
				tmp = obj.optJSONObject("gd$neighborhood");
				if(tmp != null) {
					String value = tmp.optString("$t");
					if(!Utilities.isEmpty2(value)) {
						t.setFirstName(value);
					}
				}
				
				tmp = obj.optJSONObject("gd$region");
				if(tmp != null) {
					String value = tmp.optString("$t");
					if(!Utilities.isEmpty2(value)) {
						t.setCompany(value);
					}
				}
				
				tmp = obj.optJSONObject("gd$street");
				if(tmp != null) {
					String value = tmp.optString("$t");
					if(!Utilities.isEmpty2(value)) {
						t.setMiddleName(value);
					}
				}
				
				tList.add(t);
			}
		}
		return tList;
	}
	
	/**
	 * A photo is produced only when the entry has an id and hasImageLink accepts its links. The
	 * URL is the photos media base, then feedId, File.separator and the last id segment, which is
	 * the same segment applyEntryDetails stores as the title.
	 */
	private Credentials parsePhoto(JSONObject entry) {
		Credentials photo = null;
		JSONObject idObj = entry.optJSONObject("id");
		if(idObj != null) {
			if(entry.optJSONArray("link") != null &&  hasImageLink(entry.optJSONArray("link"))) {
				photo = new Credentials();
				String[] arr = idObj.optString("$t").split("/");
				String contactId = arr[arr.length - 1]; //for photo
				photo.setRegion("https://www.google.com/m8/feeds/photos/media/" + feedId + File.separator + contactId);
			}
		}
		return photo;
	}
	
	private boolean hasImageLink(JSONArray jsLinkArray) {
		boolean isImageUri = false;
		String href = null;
		String type = null;
		for (int i = 0, len = jsLinkArray.length(); i < len; i++) {
			try {
				JSONObject jsLinkObj = jsLinkArray.getJSONObject(i);
				if (Utilities.isEmpty2(jsLinkObj.getString("type"))) {
					continue;
				}
				type = jsLinkObj.getString("type");
				if (type.equalsIgnoreCase("image/*")) {
					href = jsLinkObj.getString("href");
					if (Utilities.isEmpty2(href)) {
						continue;
					}
					
					if (Utilities.isEmpty2(jsLinkObj.getString("gd$etag"))) {
						continue;
					}
					return true;
				}
			} catch (JSONException e) {
			}
		}
		return isImageUri;
	}

	/**
	 * Searches for at most 10 messages that are from any of childIds, or were sent by email_id to
	 * any of them, from the last six months, excluding chat, drafts and trash. It then fetches
	 * each message, requesting a token again for each, and reduces its headers to a JSON string
	 * stored in a feed entry. An exception stops the loop but still returns the posts collected so
	 * far.
	 */
	public ArrayList<ListEntry> fetchMails(String email_id, HashSet<String> childIds, String title, String description){
		String jsresp = null;
		String query = null;
		ListEntry post;
		String mailId ;
		FeedSyncManager feedManager = FeedSyncManager.getInstance();
		JSONArray jsresp_items,jsresp_headers;
		int isMail=0;
		String sub="";
		JSONObject gmail=null;
        ArrayList<ListEntry> postList = new ArrayList<ListEntry>();
        
		try {
			// With childIds {a, b} and email_id x this gives "(from:a OR from:b OR (from:x AND
			// (to:a OR to:b))) AND (-in:chat -in:draft -in:trash newer_than:6m)".
			query = "(" + joinQuery(childIds, "from:") + " OR (from:" + email_id + " AND ("+ joinQuery(childIds, "to:") +")))" +  " AND (-in:chat -in:draft -in:trash newer_than:6m)";
			// Only parentheses, colons and spaces are percent-encoded; all other characters pass
			// into the URL unchanged. None of the replacements inserts a character that a later
			// one rewrites, so their order does not matter.
			query = query.replaceAll("[(]", "%28");
			query = query.replaceAll("[)]", "%29");
			query = query.replaceAll("[:]", "%3A");
			query = query.replaceAll("[ ]","%20");
			
			String token = GoogleAuthUtil.getToken(ApplicationNekt.getAppContext(), email_id, "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/gmail.readonly ");
			jsresp = Utilities.getJsonFromUrl("https://www.googleapis.com/gmail/v1/users/me/messages?&access_token="+token+"&q="+query+"&maxResults=10");
			if(jsresp != null) {
				JSONObject feedNode = new JSONObject(jsresp);
				jsresp_items=feedNode.optJSONArray("messages");
				if(jsresp_items != null && jsresp_items.length() > 0){
					for(int i=0;i<jsresp_items.length();i++){
						jsresp = Utilities.getJsonFromUrl("https://www.googleapis.com/gmail/v1/users/me/messages/"+jsresp_items.optJSONObject(i).optString("id")+"?access_token="
								+GoogleAuthUtil.getToken(ApplicationNekt.getAppContext(), email_id, "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/gmail.readonly "));
						if(jsresp != null) {
							gmail = new JSONObject(jsresp);
							// isMail is reset for each message so that one sent message does not
							// mark the ones after it as sent.
							isMail = 0;
							
							JSONObject mail = new JSONObject();
							
							mailId = gmail.optString("id");
							mail.put("ID", mailId);
							mail.put("SNIPPET", gmail.optString("snippet"));
							
							JSONObject payload = gmail.optJSONObject("payload");
							if(payload != null) {
								jsresp_headers = payload.optJSONArray("headers");
								if(jsresp_headers != null) {
									for(int j=0;j<jsresp_headers.length();j++){
										// payload now holds each header object in turn; the
										// headers array was read before the loop, so reusing the
										// variable does not disturb the iteration.
										payload=jsresp_headers.optJSONObject(j);
										sub=payload.optString("name");
										String value = payload.optString("value");
										if(sub.equalsIgnoreCase("From")){
											
											// keep only the address between angle brackets
											Pattern p = Pattern.compile("<.*?>");
									        Matcher m = p.matcher(value);
									        if(m.find()) {
									        	// For example, "Name <x>" becomes "x". A value
									        	// without angle brackets is kept as it is.
									        	value = m.group().subSequence(1, m.group().length()-1) +"";
									        }
											mail.put("FROM",value);
											// When the sender matches the account ignoring case,
											// SENT is true and isMail causes the subject prefix
											// below.
											if(value.equalsIgnoreCase(email_id)){										
												isMail=1;
												mail.put("SENT",true);
											}else {
												mail.put("SENT",false);
											}
										}else if(sub.equalsIgnoreCase("Reply-To")){
											mail.put("REPLY_TO",value);
										}else if(sub.equalsIgnoreCase("Subject")){
											mail.put("SUBJECT",value);
										}else if(sub.equalsIgnoreCase("To")){
											mail.put("TO",value);
										}else if(sub.equalsIgnoreCase("Date")){
											mail.put("DATE",value);
										}
									}
								}
							}
							
							// optString never returns null, so only isMail decides this branch;
							// the subject is formatted through the msg_with_you_prefix string
							// resource.
							if(isMail==1 && mail.optString("SUBJECT")!=null)
								mail.put("SUBJECT",ApplicationNekt.getAppContext().getString(R.string.msg_with_you_prefix,mail.optString("SUBJECT")));
							
							mail.put("ACCOUNT",email_id);
							
							// The parsed Date header supplies both INTERNAL_TIME and the feed
							// entry's time in milliseconds. The entry is created with code 1002
							// and position 26.
							Date mDate = DateFormats.parseGmailDate(mail.optString("DATE"));
							mail.put("INTERNAL_TIME",mDate.getTime());
							post = feedManager.createFeed(description, title, mailId, mail.toString() , mDate.getTime(), 1002);
							post.setPosition(26);
							postList.add(post);
						}
					}
				}
			}
		}catch (Exception ex) {
			Utilities.log(5, "Exception while fetching mails : " + ex.getLocalizedMessage());
		}
		Utilities.log(5, "Size " + postList.size());
		return postList;
	}
	
	/**
	 * Reads back the keys written by fetchMails: ID goes to local id, SNIPPET to server id, FROM
	 * to contact hash, SENT to the deleted flag, REPLY_TO to last error, SUBJECT to sync token, TO
	 * to mime type, DATE to etag and ACCOUNT to owner account. A missing key gives "", false or 0.
	 * Invalid JSON fails before any setter runs, so syncdata is left unchanged.
	 */
	public void populateMail(String jsonMail, SyncRecord syncdata){
		JSONObject obj;
		try {
		obj = new JSONObject(jsonMail);
		syncdata.setLocalId(obj.optString("ID"));
		syncdata.setServerId(obj.optString("SNIPPET"));
		syncdata.setContactHash(obj.optString("FROM"));
		syncdata.setDeleted(obj.optBoolean("SENT"));
		syncdata.setLastError(obj.optString("REPLY_TO"));
		syncdata.setSyncToken(obj.optString("SUBJECT"));
		syncdata.setMimeType(obj.optString("TO"));
		syncdata.setEtag(obj.optString("DATE"));
		syncdata.setOwnerAccount(obj.optString("ACCOUNT"));
		syncdata.setSyncTime(obj.optLong("INTERNAL_TIME"));
		
		}catch (JSONException je) {
			je.printStackTrace();
		}
		
	}
	
	/**
	 * Each address gets the prefix and the terms are joined with " OR "; {a, b} with "to:" gives
	 * "to:a OR to:b" in HashSet iteration order. An empty set gives "".
	 */
	private String joinQuery(HashSet<String> mailIds, String match) {
		StringBuffer query = new StringBuffer();
		for (String mailId : mailIds) {
			if (query.length() > 0) {
				query.append(" OR ");
			}
			query.append(match);
			query.append(mailId);
		}
		return query.toString();
	}
	
	/**
	 * Issues the request and discards the response body.
	 */
	public void fetchUrl(String urlString){
		Utilities.getJsonFromUrl(urlString);
	}

	/**
	 * For each device account of type com.google, obtains a token, calls the revoke endpoint, then
	 * clears and invalidates that token in the local cache. If getting the token fails, that
	 * account is skipped; any other exception stops processing of the remaining accounts.
	 */
	public void revokeAllTokens() {
		try {
			Account[] accounts = AccountManager.get(ApplicationNekt.getAppContext())
					.getAccountsByType("com.google");
			for (Account account : accounts) {
				String acctName = account.name;
				String token = null;
				try {
					token = Utilities.getGoogleToken(acctName);
				} catch (Exception pe) {
					pe.printStackTrace();
				}
				if (token != null) {
					fetchUrl("https://accounts.google.com/o/oauth2/revoke?token="+ token);
					GoogleAuthUtil.clearToken(ApplicationNekt.getAppContext(), token);
					GoogleAuthUtil.invalidateToken(ApplicationNekt.getAppContext(), token);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns mailId, with the caller's casing, when a Google account matches it ignoring case.
	 * Returns null when accounts exist but none match, and also for a null or empty array. If an
	 * exception occurs inside the loop, the last account name read is returned.
	 */
	public static String matchAccount(String mailId) {
		String accName = null;
		Account[] accounts = null;
		try {
			accounts = ContactSyncer.getGoogleAccounts();
			if(accounts != null) {
				if(accounts.length > 0) {
					for(int i=0;i<accounts.length;i++) {
						accName = accounts[i].name;
						if(accName.equalsIgnoreCase(mailId)) {
							return mailId;
						}
					}
					return null;
				}else {
					return accName;
				}
			}else {
				return accName;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return accName;
	}

	/**
	 * Returns the name of the first account that getGoogleAccounts lists, or null when there is
	 * none or the lookup throws.
	 */
	public static String getPrimaryAccountName() {
		String accName = null;
		Account[] accounts = null;
		try {
			accounts = ContactSyncer.getGoogleAccounts();
			if(accounts != null) {
				if(accounts.length > 0) {
					accName = accounts[0].name;
				}else {
					return accName;
				}
			}else {
				return accName;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return accName;
	}

	/**
	 * Case-insensitive match against the device's Google accounts. Any failure is logged and
	 * yields false.
	 */
	public boolean hasAccount(String localName) {
		try {
			Account[] accounts = ContactSyncer.getGoogleAccounts();
			if (accounts != null) {
				if (accounts.length > 0) {
					for (int i = 0; i < accounts.length; i++) {
						if (accounts[i].name.equalsIgnoreCase(localName)) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			Utilities.log(5, "Not able to read accounts." + e.getLocalizedMessage());
			e.printStackTrace();
		}
		return false;
	}
	
}
