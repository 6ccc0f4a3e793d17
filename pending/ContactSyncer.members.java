// Members for com.velsalin.rolo.sync.ContactSyncer (paste before its closing brace); they wait for the excluded classes BlockManager, MessageRecord (helper scopefix, from calls). First line lists the imports to add.
// IMPORTS: android.provider.CallLog, android.provider.Telephony, com.velsalin.rolo.blocking.BlockManager, com.velsalin.rolo.model.MessageRecord, com.velsalin.rolo.model.ProfileItem, com.velsalin.rolo.prefs.AppPreferences, com.velsalin.rolo.util.PermissionHelper

    /** The calls from blocked numbers in the phone's call log since the blocked log was last viewed. */
    public ArrayList<ProfileItem> getNewBlockedCallLogs() {
        ArrayList<ProfileItem> calls = new ArrayList<>();
        if (!PermissionHelper.hasCallLogPermissions()) {
            return calls;
        }
        long since = AppPreferences.getLong2("KEY_LAST_VIEWED_TIME_FOR_BLOCKED_LOGS");
        Cursor cursor = resolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE},
                CallLog.Calls.DATE + " > ?", new String[]{String.valueOf(since)}, CallLog.Calls.DATE + " DESC");
        if (cursor == null) {
            log("no call log for blocked calls");
            return calls;
        }
        while (cursor.moveToNext()) {
            ProfileItem call = new ProfileItem();
            call.setCaption(cursor.getString(0));
            call.setTimestamp(cursor.getLong(1));
            call.setOwner(Utilities.getCallType(cursor.getInt(2)));
            if (BlockManager.getInstance().isBlockedCall(call)) {
                calls.add(call);
            }
        }
        cursor.close();
        return calls;
    }

    /** The received SMS from blocked numbers since the blocked log was last viewed. */
    public ArrayList<MessageRecord> getBlockedSmsLogs() {
        ArrayList<MessageRecord> messages = new ArrayList<>();
        if (!PermissionHelper.hasSmsPermissions()) {
            return messages;
        }
        long since = AppPreferences.getLong2("KEY_LAST_VIEWED_TIME_FOR_BLOCKED_LOGS");
        Cursor cursor = resolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.DATE, Telephony.Sms.BODY},
                Telephony.Sms.DATE + " > ?", new String[]{String.valueOf(since)}, Telephony.Sms.DATE + " DESC");
        if (cursor == null) {
            log("no SMS inbox for blocked messages");
            return messages;
        }
        boolean smsPermitted = Utilities.isSmsPermitted();
        while (cursor.moveToNext()) {
            MessageRecord message = new MessageRecord();
            String address = cursor.getString(0);
            message.setNormalizedAddress(address != null ? address.replaceAll("\\s", "") : null);
            message.setDate(cursor.getLong(1));
            message.setAddress(cursor.getString(2));
            if (BlockManager.getInstance().isBlockedSms(message, smsPermitted)) {
                messages.add(message);
            }
        }
        cursor.close();
        return messages;
    }

    // (miscfix, for NotificationBuilder.showUnreadSmsNotifications; also uses SmsController, excluded)
    /** Unread inbox SMS received since the user last looked at the messages, newest first. */
    public ArrayList<com.velsalin.rolo.model.MessageRecord> getUnseenMessages() {
        ArrayList<com.velsalin.rolo.model.MessageRecord> messages = new ArrayList<>();
        long seen = com.velsalin.rolo.ui.support.SmsController.getInstance().getLastSeenTime();
        Cursor c = null;
        try {
            c = resolver().query(android.provider.Telephony.Sms.Inbox.CONTENT_URI, null,
                    "read = 0 AND date > " + seen, null, "date DESC");
            while (c != null && c.moveToNext()) {
                com.velsalin.rolo.model.MessageRecord record = new com.velsalin.rolo.model.MessageRecord();
                String address = c.getString(c.getColumnIndex("address"));
                long date = c.getLong(c.getColumnIndex("date"));
                record.setAddress(address);
                record.setNormalizedAddress(Utilities.normalizeNumber(address));
                record.setBody(c.getString(c.getColumnIndex("body")));
                record.setDate(date);
                record.setTimestamp(date);
                record.setThreadId(c.getInt(c.getColumnIndex("thread_id")));
                messages.add(record);
            }
        } catch (Exception e) {
            Utilities.log(Log.WARN, "getUnseenMessages: " + e.getMessage());
        } finally {
            if (c != null)
                c.close();
        }
        return messages;
    }

    // (csmfix, for ContactSyncManager.syncNetwork; uses ContactStore and ContactSyncManager, excluded)
    /** The phonebook network of the running import and the phonebook raw contact ids it saw, for finishImport(). */
    private String importNetworkId;
    private HashSet<String> importedIds;

    /**
     * Imports every phonebook contact into the contact store as a contact of the phonebook network,
     * through the sync manager's import (which merges and saves each one); keeps the raw contact ids
     * seen for finishImport().
     */
    public void importPhonebook(com.velsalin.rolo.feed.ContactSyncManager manager, boolean isFullSync,
                                com.velsalin.rolo.model.entity.MediaClip network) {
        importNetworkId = null;
        importedIds = null;
        ArrayList<com.velsalin.rolo.model.Publication> contacts = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        Cursor cursor = null;
        try {
            cursor = resolver().query(Contacts.CONTENT_URI, new String[]{Contacts._ID}, null, null, null);
            if (cursor == null) {
                log("importPhonebook: no contacts provider");
                return;
            }
            while (cursor.moveToNext()) {
                com.velsalin.rolo.model.Publication contact = loadNativeContact(cursor.getString(0));
                if (contact != null) {
                    contact.setSubtitle(network.getArtist());
                    contacts.add(contact);
                    if (contact.getPublisher() != null) {
                        seen.add(contact.getPublisher());
                    }
                }
            }
        } catch (Exception e) {
            log("importPhonebook: " + e.getMessage());
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        com.velsalin.rolo.contacts2.ContactStore store = com.velsalin.rolo.contacts2.ContactStore.getInstance();
        HashMap<String, String> accountMap = new HashMap<>();
        for (com.velsalin.rolo.model.entity.MediaClip source : store.getAllSources()) {
            accountMap.put(source.getArtist().toLowerCase() + ":" + source.getDuration(), source.getTitle());
        }
        manager.importContacts(contacts, isFullSync, network, contacts.size(), contacts.size(), null, null,
                accountMap, store.getBidMap(), getWhatsappNumbers());
        importNetworkId = network.getTitle();
        importedIds = seen;
    }

    /** Ends the phonebook import: the network's raw contacts whose phonebook contact is gone are marked deleted. */
    public void finishImport() {
        if (importNetworkId == null || importedIds == null) {
            return;
        }
        com.velsalin.rolo.contacts2.ContactStore store = com.velsalin.rolo.contacts2.ContactStore.getInstance();
        Cursor rows = com.velsalin.rolo.contacts2.ContactDatabase.getInstance().queryRawContactSummaries(importNetworkId);
        int removed = 0;
        while (rows != null && rows.moveToNext()) {
            String phonebookId = rows.getString(rows.getColumnIndex("phonebookid"));
            if (rows.getInt(rows.getColumnIndex("is_deleted")) != 2 && !importedIds.contains(phonebookId)) {
                store.markRawContactDeleted(rows.getString(rows.getColumnIndex("rawid")), null, false);
                removed++;
            }
        }
        if (rows != null) {
            rows.close();
        }
        log("phonebook import done: " + importedIds.size() + " contacts, " + removed + " removed");
        importNetworkId = null;
        importedIds = null;
    }
