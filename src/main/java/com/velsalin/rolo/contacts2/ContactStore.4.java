package com.velsalin.rolo.contacts2;

import android.content.ContentValues;
import android.database.Cursor;
import com.velsalin.rolo.model.ContactDetail;
import com.velsalin.rolo.model.ContactEntry;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ContactRecord;
import com.velsalin.rolo.model.Category;
import com.velsalin.rolo.model.Contact;
import com.velsalin.rolo.model.Identifier;
import com.velsalin.rolo.model.MessageSummary;
import com.velsalin.rolo.model.PersonName;
import com.velsalin.rolo.model.Publication;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.model.entity.ContactDetails;
import com.velsalin.rolo.model.entity.EmailMessage;
import com.velsalin.rolo.model.entity.MediaClip;
import com.velsalin.rolo.sync.ContactSyncer;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

public class ContactStore{

	private static ContactDatabase database;

	private static ContactStore instance = new ContactStore();

	private IdHelper idGenerator = null;

	private  final int accountType;

	/** Get contact's Phone info from Database */
	public ArrayList<Section> loadPhoneNumbers(String contactId,
	        boolean directLookup)
	{
	    String numVal1, normalVal;
	    ArrayList<Section> phoneNumbers = new ArrayList<Section>(0);
	    if (directLookup == false)
	    {
	        HashSet<String> normalizedNums = new HashSet<String>(0);
	        Section publish;
	        Cursor cur = database.queryContactDataByCtcid(contactId);
	        if (cur != null)
	        {
	            while (cur.moveToNext())
	            {
	                if (isDeletedRow(cur))
	                {
	                    continue;
	                }
	                numVal1 = cur.getString(cur.getColumnIndex("data1"));
	                if (Utilities.isEmpty2(numVal1))
	                {
	                    Utilities.log(5,
	                            "Phone number received as null. in getPhoneNumListFromTable");
	                    continue;
	                }
	                if (normalizedNums.add(numVal1))
	                {
	                    publish = new Section();
	                    fillEmailRow(cur, publish);
	                    phoneNumbers.add(publish);

	                }
	                else
	                {
	                    normalVal = Utilities.normalizeNumber(numVal1);
	                    if (numVal1.equals(normalVal))
	                    {
	                        // attach the repeated number to the entry that already holds it
	                        for (Section phone : phoneNumbers)
	                        {
	                            if (phone.getNumber().contains(numVal1))
	                            {
	                                publish = new Section();
	                                fillEmailRow(cur, publish);
	                                phone.addClubbedNumber(publish);
	                                break;
	                            }
	                        }
	                    }
	                }
	            }
	            cur.close();

	        }
	    }
	    else
	    {
	        phoneNumbers = ContactSyncer.getInstance().getPhoneRecords(contactId);
	        Utilities.log(5,
	                "Contact's info fetched from phone book.");
	    }
	    return phoneNumbers;
	}




	/** Load the contacts with the given ids */
	public ArrayList<ContactItem> loadContacts(ArrayList<String> ctcIdList)
	{
	    String displayName;

	    ArrayList<ContactItem> contactList = new ArrayList<ContactItem>(0);
	    HashSet<String> ctcIds = new HashSet<String>(0);
	    ctcIds.addAll(ctcIdList);
	    Cursor cursor = database.queryRawContactsByCtcid(ctcIds);

	    if (cursor == null || !cursor.moveToFirst())
	    {
	        Utilities.log(1, "Contact table is null");
	    }
	    else
	    {
	        do
	        {
	            ContactItem item = new ContactItem();
	            displayName = cursor.getString(cursor
	                    .getColumnIndex("display_name"));
	            if (!Utilities.isEmpty2(displayName))
	            {
	                displayName = Utilities.capitalizeWords(displayName);
	            }
	            else
	            {
	                displayName = null;
	            }
	            if (displayName != null && !Utilities.isInvalidName(displayName))
	            {
	                item.setDisplayName(displayName);
	                item.setCtcId(cursor.getString(cursor
	                        .getColumnIndex("ctcid")));
	                item.setImageUrl(cursor.getString(cursor
	                        .getColumnIndex("image_url")));
	                item.setImageCache(cursor.getString(cursor
	                        .getColumnIndex("image_cache")));
	                item.setImageSrcNwId(cursor.getString(cursor
	                        .getColumnIndex("image_src_nwid")));
	                item.setHintText(cursor.getString(cursor
	                        .getColumnIndex("hint_text")));

	                contactList.add(item);
	            }

	        } while (cursor.moveToNext());
	    }
	    if (cursor != null)
	    {
	        cursor.close();
	    }
	    return contactList;

	}



	public ArrayList<String> getCtcIdList(HashSet<String> ctcids)
	{
	    ArrayList<String> contactList = new ArrayList<String>();

	    String ctcid;
	    Cursor cursor = database.queryBucketMappingsForBids(ctcids);
	    if (cursor == null)
	    {
	        return contactList;
	    }

	    while (cursor.moveToNext())
	    {
	        if (isDeletedRow(cursor) == true)
	        {
	            continue;
	        }
	        ctcid = cursor.getString(cursor.getColumnIndex("ctcid"));
	        if (ctcid != null)
	            contactList.add(ctcid);
	    }
	    cursor.close();
	    return contactList;

	}


	public void removeNetwork(int nwId) {
		String accountId = loadNetworkAccount(nwId, null).getAccountId();
		Utilities.log(5, "NW type " + nwId + " id " + accountId);
		if (accountId != null) {
			database.clearLastSync(accountId);
		}
	}

	public void updateRawContact(int version, String accountName, String nwId,
			String rawId, boolean ctcidSet, int type) {
		ContentValues values = new ContentValues();
		values.put("version", version);
		values.put("sourceid", accountName);
		values.put("rawid", rawId);
		values.put("update_time", System.currentTimeMillis());
		if (type == 32 && accountName != null) {
			values.putNull("data3");
		}
		if (ctcidSet) {
			// new CTCID for raw_contacts, contacts, contact_data
			values.put("ctcid", rawId);
			markRejected(rawId, nwId, "raw_contacts");
			markRejected(rawId, nwId, "contacts");
			markRejected(rawId, nwId, "contact_data");
			markRejected(rawId, nwId, "feedTable");
			markRejected(rawId, nwId, "feedSyncTable");
			markRejected(rawId, nwId, "bucket_mapping");
			markRejected(rawId, nwId, "rejected_merge");
			markRejected(rawId, nwId, "userdatav2");
		}
		database.updateRawIdColumn(rawId, nwId, "contact_data");
		database.updateRawContactByRawId(nwId, values);
	}

	/** pull new record */
	public void loadContactsById(long lastIdProcessed,
			ArrayList<ContactItem> deletedCtcids, ArrayList<ContactItem> updatedCtc,
			LinkedHashMap<String, ContactItem> contactLruCache)
	{
	    ContactItem item;
	    String displayName, ctcId;
	    Cursor curc;
	    curc = database.queryContactsSince(lastIdProcessed);
	    if (curc != null)
	    {
	        while (curc.moveToNext())
	        {
	            ctcId = curc.getString(curc.getColumnIndex("ctcid"));
	            if (isDeletedRow(curc) == true)
	            {
	                item = contactLruCache.get(ctcId);
	                if (item != null)
	                {
	                    deletedCtcids.add(item);
	                }
	            }
	            else
	            {
	                displayName = curc.getString(curc.getColumnIndex("display_name"));
	                item = new ContactItem();
	                if (!Utilities.isEmpty2(displayName))
	                {
	                    displayName = Utilities.capitalizeWords(displayName);
	                }
	                else
	                {
	                    displayName = null;
	                }
	                if (displayName != null && !Utilities.isInvalidName(displayName))
	                {
	                    item.setDisplayName(displayName);
	                    item.setCtcId(ctcId);
	                    item.setImageUrl(curc.getString(curc.getColumnIndex("image_url")));
	                    item.setImageCache(curc.getString(curc.getColumnIndex("image_cache"))); 
	                    item.setImageSrcNwId(curc.getString(curc.getColumnIndex("image_src_nwid"))); 
	                    item.setHintText(curc.getString(curc.getColumnIndex("hint_text"))); 
	                    updatedCtc.add(item);
	                }
	            }
	        }
	        curc.close();
	    }
	    else
	    {
	        Utilities.log(1, "Contact table is null");
	    }
	}


	/** Get contact id mapping of phone book */
	public void loadPhoneBookMappings(long lastMappingIdPushed,
	        HashSet<String> deletedPhoneIds,
	        LinkedHashMap<String, ContactItem> contactLruCache,
	        HashMap<String, MessageSummary> phoneBookMapping)
	{
	    String strNumber, strCtcid, normalizedNum; 
	    ArrayList<String> normalizedNums;
	    Cursor cur;
	    ContactItem item;
	    MessageSummary mstype;
	    cur = database.queryContactDataSince(lastMappingIdPushed);
	    if (cur != null)
	    {
	        while (cur.moveToNext())
	        {
	            strNumber = cur.getString(cur.
	                    getColumnIndex("data3"));
	            strCtcid = cur.getString(cur.getColumnIndex("ctcid"));
	            if (Utilities.isEmpty2(strNumber))
	            {
	                continue;
	            }
	            normalizedNum = Utilities.stripPhoneFormatting(strNumber);
	            if (isDeletedRow(cur) == true)
	            {
	                normalizedNums = Utilities.getPhoneVariants(normalizedNum);
	                if (normalizedNums != null)
	                {
	                    for (String number : normalizedNums)
	                    {
	                        deletedPhoneIds.add(number);
	                    }
	                }
	            }
	            else
	            {
	                normalizedNums = Utilities.getPhoneVariants(normalizedNum);
	                if (normalizedNums != null)
	                {
	                    for (String number : normalizedNums)
	                    {
	                        mstype = new MessageSummary();
	                        mstype.setNumber(normalizedNum);

	                        item = contactLruCache.get(strCtcid);
	                        if (item != null)
	                        {
	                            item.setHasPhoneNumber(true);
	                            mstype.setContact(item);
	                            phoneBookMapping.put(number, mstype);
	                        }
	                    }
	                }
	            }


	        }
	    }
	    if (cur != null)
	    {
	        cur.close();
	    }
	}







	public void updatePhoneBookData(ContactRecord record, String srcId, int type)
			{
		ContentValues values = new ContentValues();
		if (record.getPbDataId() != -1) {
			values.put("pb_data_id", record.getPbDataId());
		}
		if (!Utilities.isEmpty2(record.getData1())) {
			values.put("data1", record.getData1());
		}
		if (!Utilities.isEmpty2(record.getData6())) {
			values.put("data6", record.getData6());
		}
		if (!Utilities.isEmpty2(record.getData7())) {
			values.put("data7", record.getData7());
		}
		if (!Utilities.isEmpty2(record.getData11Text())) {
			values.put("data11", record.getData11Text());
		}
		if (!Utilities.isEmpty2(record.getData8())) {
			values.put("data8", record.getData8());
		}
		if (type != 0) {
			values.put("data12", srcId);
			values.put("data13", String.valueOf(type));
		} else {
			values.putNull("data12");
			values.putNull("data13");
		}

		if (values.size() > 0) {
			values.put("update_time", System.currentTimeMillis());
			database.updateContactDataByDid(values, record.getDataId());
		}
	}





	public void updateCompany(ContactDetail company) {
		ContentValues values = new ContentValues();

		if (company.getPbDataId() != 0) {
			values.put("pb_data_id", company.getPbDataId());
		}
		if (!Utilities.isEmpty2(company.getData1())) {
			values.put("data1", company.getData1());
		}
		if (!Utilities.isEmpty2(company.getData2())) {
			values.put("data2", company.getData2());
		}
		if (values.size() > 0) {
			values.put("update_time", System.currentTimeMillis());
			int count = database.updateContactDataByDid(values,
					company.getDataId());
			Utilities.log(5, "updateCompany InDB count - " + count);
		}
	}



	public void upsertContactData(Publication contact, String origRawId,
			String ctcidSet, int rawVersion, String nwId, int accountType) {

		Cursor rawCursr = database.queryRawContactByRawId(nwId);
		boolean exists = false;
		if (rawCursr != null && rawCursr.moveToNext()) {
			exists = true;
		}
		if (rawCursr != null) {
			rawCursr.close();
		}
		if (exists == true) {
			updateContactDetails(nwId, ctcidSet, contact);
		} else {
			insertRawContact(contact, origRawId, ctcidSet, rawVersion, nwId,
					accountType);
		}
	}





	/** Update a data row in the DB */
		public void updateDataEntry(Category contactDataRecord, String srcId, int type) {
		ContentValues values = new ContentValues();
		if (!Utilities.isEmpty2(contactDataRecord.getData2())) {
			values.put("data2", contactDataRecord.getData2());
		}

		values.put("data1", contactDataRecord.getData1());
		if (contactDataRecord.getPbDataId() != null) {
			values.put("pb_data_id", contactDataRecord.getPbDataId());
		}
		if (type != 0) {
			values.put("data12", srcId);
			values.put("data13", String.valueOf(type));
		} else {
			values.putNull("data12");
			values.putNull("data13");
		}
		values.put("update_time", System.currentTimeMillis());
		database.updateEmailData(values,
				contactDataRecord.getDataId());
	}



		public void updatePbDataId(Contact contact) {
		// update pb_data id
		ContentValues values = new ContentValues();
		if (contact.getPbDataId() != 0) {
			values.put("pb_data_id", contact.getPbDataId());
		}
		if (values.size() > 0) {
			values.put("update_time", System.currentTimeMillis());
			database.updateContactDataByDid(values, contact.getDataId());
		}
	}

	public void updateDefaultFlag(Section publish) {

		ContentValues values = new ContentValues();
		if(publish.getIsDefault()==0){
			values.putNull("is_default");
		}else{
			values.put("is_default", publish.getIsDefault());
		}

		values.put("update_time", System.currentTimeMillis());
		database.updatePhoneData(values,
				publish.getDataId());
	}

	/** Update phone number */
	public void updatePhoneNumber(Section publishRecordEntry, String srcId,
			int type)
	{
		String number = null;
		ContentValues values = new ContentValues();
		if (!Utilities.isEmpty2(publishRecordEntry.getLabel()))
		{
			values.put("data2", publishRecordEntry.getLabel());
		}
		number = publishRecordEntry.getNumber();
		values.put("data3", number);
		values.put("data1",
		        Utilities.normalizeNumber(Utilities.extractDigits(number)));
		values.put("update_time", System.currentTimeMillis());
		if (publishRecordEntry.getPbDataId() != null)
		{
			values.put("pb_data_id", publishRecordEntry.getPbDataId());
		}
		if (publishRecordEntry.getWhatsAppFlag() == 1)
		{
			values.put("data18", publishRecordEntry.getWhatsAppFlag());
		}
		else
		{
			values.put("data18",0);
		}
		if (type != 0)
		{
			values.put("data12", srcId);
			values.put("data13", String.valueOf(type));
		}
		else
		{
			values.putNull("data12");
			values.putNull("data13");
		}

		database.updatePhoneData(values, publishRecordEntry.getDataId());
	}




	public void updatePhoneNumberRow(Section publishRecordEntry,
			String ctcId, String srcId) {
		ContentValues values = new ContentValues();
		if (publishRecordEntry.getIsDefault() == 0) {
			values.putNull("is_default");
		} else {
			values.put("is_default",
					publishRecordEntry.getIsDefault());
		}
		if (publishRecordEntry.getWhatsAppFlag() == 1) {
			values.put("data18",
					publishRecordEntry.getWhatsAppFlag());
		} else {
			values.put("data18",
					0);
		}

		if (publishRecordEntry.getNumber() != null) {
			values.put("data3",
					publishRecordEntry.getNumber());
		}
		if (publishRecordEntry.getLabel() != null) {
			values.put("data2",
					publishRecordEntry.getLabel());
		}
		if (srcId != null) {
			values.put("pb_data_id", srcId);
		}

		database.updatePhoneDataByCtcid(ctcId, values);
	}

	public void updateRowByPbId(PersonName name)
	{
		ContentValues values = new ContentValues();

		if (name.getPbDataId() != 0)
		{
			values.put("pb_data_id", name.getPbDataId());
		}
		if (values.size() > 0)
		{
			values.put("update_time", System.currentTimeMillis());
			database.updateContactDataByDid(values, name.getDataId());
		}
	}


	public void updateDataName(ContactEntry entry)
	{
		ContentValues values = new ContentValues();
		if (entry.getPbDataId() != 0)
		{
			values.put("pb_data_id", entry.getPbDataId());
		}
		if (!Utilities.isEmpty2(entry.getData1()))
		{
			values.put("data1", entry.getData1());
		}
		if (values.size() > 0)
		{
			values.put("update_time", System.currentTimeMillis());
			database.updateContactDataByDid(values, entry.getDataId());
		}
	}


	/* Save Raw Contact to database */
	public void saveContact(ContactDetails mRawContact,
			boolean isUpdateTime) {

		ContentValues v = new ContentValues();

		v.put("display_name", mRawContact.getDisplayName());
		if (isUpdateTime) {
			v.put("update_time", System.currentTimeMillis());
		}
		if (mRawContact.getImageUrl() != null) {
			v.put("image_url", mRawContact.getImageUrl());
		}
		if(mRawContact.getImageCache()!=null){
			v.put("image_cache", mRawContact.getImageCache());
		}else{
			v.putNull("image_cache");
		}
		if (mRawContact.getImageSrcNwId() != null) {
			v.put("image_src_nwid", mRawContact.getImageSrcNwId());
		}else{
			v.putNull("image_src_nwid");
		}
		v.put("is_self", mRawContact.getIsSelf());
		v.put("ctcid", mRawContact.getCtcId());
		v.put("blob_text", mRawContact.getBlobText());
		v.put("data1", mRawContact.getData1());
		v.put("data2", mRawContact.getData2());
		v.put("data3", mRawContact.getData3());
		v.put("data4", mRawContact.getData4());
		v.put("num_review_pending", mRawContact.getNumReviewPending());
		v.put("is_deleted", mRawContact.getIsDeleted());
		if(!Utilities.isEmpty2(mRawContact.getHintText())){
			v.put("hint_text", mRawContact.getHintText());
		}else{
			v.putNull("hint_text");
		}
		database.updateContact(mRawContact.getCtcId(),v);
	}

	/** Save StatusRecord to disc */
	public void saveSyncStatus(MediaClip statusRecord,
			boolean isUpdateTime) {

		ContentValues values = new ContentValues();
		values.put("type", statusRecord.getType());
		values.put("name", statusRecord.getName());
		values.put("import_type", statusRecord.getImportType());
		values.put("status", statusRecord.getStatus());

		// 202: import finished, counters are reset
		if (statusRecord.getStatus() == 202) {
			if (isUpdateTime == true)
			{
				values.put("last_sync", System.currentTimeMillis());
			}

			values.put("total_contacts", 0);
			values.put("cur_index", 0);

		} else {
			values.put("total_contacts",
					statusRecord.getTotalContacts());
			values.put("cur_index",
					statusRecord.getCurrentIndex() == -1 ? 0
							: statusRecord.getCurrentIndex());
		}
		values.put("access_token", statusRecord.getAccessToken());
		values.put("blob_text", statusRecord.getBlobText());

		database.updateNetworkStatus(statusRecord.getId(), values);
	}

	/** Save record to disc */
	public void saveNetwork(EmailMessage statusRecord, boolean isUpdateTime,
			boolean whatsApp) {

		ContentValues values = new ContentValues();
		values.put("name", statusRecord.getName());
		values.put("nwid",
				statusRecord.getNwId());

		if (isUpdateTime == true) {
			values.put("update_time", System.currentTimeMillis());
		}
		if (statusRecord.getImageUrl() != null) {
			values.put("image_url", statusRecord.getImageUrl());
		}
		if (statusRecord.getImageCache() != null) {
			values.put("image_cache", statusRecord.getImageCache());
		}
		if (whatsApp) {
			values.put("data8",
					1);
		}

		values.put("sourceid",
				statusRecord.getSourceId());
		values.put("is_self", statusRecord.getIsSelf());
		values.put("version", statusRecord.getVersion());
		values.put("phonebookid", statusRecord.getPhoneBookId());
		values.put("ctcid", statusRecord.getCtcId());
		values.put("blob_text", statusRecord.getBlobText());
		values.put("data1",
				statusRecord.getData1());
		values.put("data2",
				statusRecord.getData2());
		values.put("data3",
				statusRecord.getData3());
		values.put("data4",
				statusRecord.getData4());

		values.put("description",
				statusRecord.getDescription());
		values.put("screen_name",
				statusRecord.getScreenName());
		values.put("dob",
				statusRecord.getDob());

		values.put("whatsapp_id",
				statusRecord.getWhatsAppId());

		values.put("mapping_time",
				statusRecord.getMappingTime());
		values.put("is_deleted",
				statusRecord.getIsDeleted());
		values.put("is_favourite",
				statusRecord.getIsFavourite());
		values.put("mapping_type",
				statusRecord.getMappingType());
		if(!Utilities.isEmpty2(statusRecord.getData7())){
			values.put("data7",statusRecord.getData7()
					);
		}



		database.updateRawContactByRawId(statusRecord.getRawId(), values);
	}

	/** Update a record, stamping the update time */
	public void updateRecord(String rowId, ContentValues values)
	{
	    values.put("update_time", System.currentTimeMillis());
	    database.updateDataRecord(values, rowId);
	}


	// Insert into phone book.
	public void insertPhoneBookEntry(String rawId, ContactRecord record,
			String ctcIdToUse, String accountName, int type) {
		ContentValues values = new ContentValues();
		String timePlusRand=System.currentTimeMillis()+idGenerator.randomCode();
		values.put("ctcid", ctcIdToUse);
		values.put("did", timePlusRand);
		values.put("rawid", rawId);
		values.put("update_time", System.currentTimeMillis());
		values.put("data_type",
				131);// Phone Book type
		values.put("data3",
				record.getData3());// number
		values.put("data5",
				record.getData5());
		values.put("data8",
				record.getData8());
		values.put("data6",
				record.getData6());
		values.put("data7",
				record.getData7());
		values.put("data2",
				record.getData2());
		values.put("data9",
				record.getData9());
		values.put("data10",
				record.getData10());
		values.put("data4",
				record.getData4());
		values.put("data1",
				record.getData1());

		values.put("data11",
				record.getData11());

		values.put("pb_data_id",
				record.getPbDataId());

		if (type != 0) {
			values.put("data12", accountName);
			values.put("data13", String.valueOf(type));
		} else {
			values.putNull("data12");
			values.putNull("data13");
		}

		database.insert("contact_data", values);
	}


	// Insert a company row.
	public void insertCompanyEntry(String rawId, ContactDetail company,
			String ctcIdToUse) {
		ContentValues values = new ContentValues();
		String timePlusRand = System.currentTimeMillis()
				+ idGenerator.randomCode();
		values.put("ctcid", ctcIdToUse);
		values.put("did", timePlusRand);
		values.put("rawid", rawId);
		values.put("update_time", System.currentTimeMillis());
		values.put("data_type",
				133);// Company type.

		values.put("data7",
				company.getData7());

		values.put("data1",
				company.getData1());
		values.put("data4",
				company.getData4());
		values.put("data5",
				company.getData5());
		values.put("data6",
				company.getData6());

		values.put("data2",
				company.getData2());
		values.put("data3",
				company.getData3());
		values.put("pb_data_id",
				company.getPbDataId());

		database.insert("contact_data", values);
	}




	/** Apply the data rows stored for the raw id to the contact. */
	public void applyContactDetails(String strRawId,
			Publication mRawContact) {

		if (strRawId != null) {
			Cursor curb = database.queryContactDataWithData13(strRawId);
			addRowsByType(curb, mRawContact);
		}
	}


	// Insert a note row.
	public void insertNoteEntry(String rawId, Identifier note,
			String ctcIdToUse) {
		ContentValues values = new ContentValues();
		String timePlusRand = System.currentTimeMillis()
				+ idGenerator.randomCode();
		values.put("ctcid", ctcIdToUse);
		values.put("did", timePlusRand);
		values.put("rawid", rawId);
		values.put("update_time", System.currentTimeMillis());

		values.put("data_type", 135);
		values.put("data4", note.getText());
		values.put("data1", note.getText());
		values.put("data2", note.getData2());
		values.put("data3", note.getData3());

		database.insert("contact_data", values);
	}

	/* Insert data value into Database */
	public void insertDataEntry(String rawId, Category contactDataRecord, String ctcIdToUse) {
		insertDataRow(rawId, contactDataRecord, ctcIdToUse, null, 0);
	}

	public void insertDataRow(String rawId, Category contactDataRecord, String ctcIdToUse,
			String srcId, int type) {
		ContentValues values = new ContentValues();

		values.put("did", System.currentTimeMillis()
				+ idGenerator.randomCode());
		values.put("rawid", rawId);
		values.put("ctcid", ctcIdToUse);
		values.put("data1", contactDataRecord.getData1());
		if (!Utilities.isEmpty2(contactDataRecord.getData2())) {
			values.put("data2", contactDataRecord.getData2());
		}
		if (!Utilities.isEmpty2(contactDataRecord.getPrimary())) {
			values.put("is_default", 1);
		}

		values.put("update_time", System.currentTimeMillis());

		values.put("data_type", 130);

		values.put("pb_data_id", contactDataRecord.getPbDataId());

		if (srcId != null) {
			values.put("data12", srcId);
		}
		if (type == 0) {
			values.putNull("data13");
		} else {
			values.put("data13", type);
		}

		database.insert("contact_data", values);

	}

}
