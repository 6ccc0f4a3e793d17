// Members for com.velsalin.rolo.tasks.BackgroundTask; they wait for the excluded classes they use: ContactStore, ContactSyncManager, ContactCache, BackupController, IndexedFlag (and the callers: DuplicatesAdapter, ActivityReviewDuplicates, ActivityReviewAutoMerge, ReviewItemAdapter, ActivityBackUp ...).
// Part 1: the `case N:` lines go into run()'s switch, just before `default:`. Part 2: the private methods go before the class's closing brace.
// Notes of the drafts (task types 274-283 of the profile screens are still to be written, with ContactStore/ContactSyncManager):
// Cases for BackgroundTask.run() (merge duplicates), to add when ContactStore/ContactSyncManager compile:
// 40 merge, 42 "not the same", 41 undo a merge (DuplicatesAdapter, FindAndMergeActivity, ReviewItemAdapter),
// 129 duplicate groups (ActivityReviewDuplicates; ActivityReviewAutoMerge asks with mode 1: the merged contacts
// waiting for review, worked out below), 130 the raw contacts of a merged contact, 128 a merge verified (ReviewItemAdapter).
// Backup screen (ActivityBackUp), to add with BackupController:
// Profile screens written by backupfix (task ids chosen for them; implement with ContactStore/ContactSyncManager):
// 274 (arg Integer dataType, 101): ContactStore.getInstance().buildSourceList(101) -> ItemHolder of the Facebook/Twitter accounts (ActivityUpdateProfile)
// 277 (arg String image path): upload the profile photo (ContactSyncManager.uploadProfileImageToAws(path)) -> its URL list (ActivityUpdateProfile, then saves with 276)
// 278 (arg Integer network 1003/1004): the user's own profile there -> Publication
//      (1003: new FacebookImporter(...).fetchSelfProfile(), 1004: TwitterContacts.getTwitterSelfContact()) (ActivityProfileEditDialog)
// 279 (arg Object[]{Integer network, Publication}): add the reviewed social profile to the user's profile -> non-null when saved (ActivityProfileEditDialog)
// 280 (arg Publication): ContactSyncManager.getInstance().saveNewContact(pub, 0) -> Boolean (ActivityAddContact)
// 281 (arg Long card row id): the business card as contact data: CardDao.getCard(id), BusinessCardManager.parseFieldXml(card.getOcrResult()),
//      fillContactsFromFields(new Publication(), card, fields) -> Publication or null (ActivityAddContact from a card, origin 303)
// 283 (arg String contact id): ContactStore.getInstance().buildContactDetails(id, "ctcid") -> Publication (ActivityAddContact, edit from profile, origin 302)

// ---- Part 1: cases for run() ----
            case 40:
                return runMergeAction((java.util.ArrayList<String>) arg, 40);
            case 42:
                return runMergeAction((java.util.ArrayList<String>) arg, 42);
            case 41:
                return unmergeContact((java.util.ArrayList<String>) arg);
            case 129:
                return Integer.valueOf(1).equals(arg) ? getAutoMergedContacts() : com.velsalin.rolo.contacts2.ContactStore.getInstance().getDuplicateGroups();
            case 130:
                return com.velsalin.rolo.contacts2.ContactStore.getInstance().getContactDetails((String) arg);
            case 128:
                com.velsalin.rolo.contacts2.ContactStore.getInstance().clearContact((String) arg);
                return arg;
            case 323:
                return toggleBackup((com.velsalin.rolo.ui.support.IndexedFlag) arg);
            case 888:
                return runFirstTimeBackup();

// ---- Part 2: methods ----
    /**
     * Merges (40) the second contact into the first, or marks them not the same (42): the action is
     * saved first so that one cut short finishes at the next start, then carried out.
     */
    private Object runMergeAction(java.util.ArrayList<String> ids, int actionId) {
        java.util.ArrayList<Object> action = new java.util.ArrayList<>();
        action.add(ids.get(0));
        action.add(ids.get(1));
        action.add(actionId);
        com.velsalin.rolo.feed.ContactSyncManager.getInstance().saveMergeAction(action);
        return com.velsalin.rolo.feed.ContactSyncManager.getInstance().processPendingMerge();
    }

    /**
     * The contacts automerge made that still wait for review (mode 1 of task 129, ActivityReviewAutoMerge):
     * contact id -> the contact, counting its raw contacts; read 15 at a time as the store pages them.
     */
    private java.util.LinkedHashMap<String, com.velsalin.rolo.model.ContactItem> getAutoMergedContacts() {
        java.util.LinkedHashMap<String, com.velsalin.rolo.model.ContactItem> merged = new java.util.LinkedHashMap<>();
        for (int offset = 0; ; offset += 15) {
            java.util.ArrayList<String[]> page = com.velsalin.rolo.contacts2.ContactStore.getInstance().getContactCountsByType(offset);
            for (String[] row : page) {
                com.velsalin.rolo.model.ContactItem contact = com.velsalin.rolo.contacts.ContactCache.getInstance().getContactById(row[0]);
                if (contact != null) {
                    contact.setCount(Integer.parseInt(row[2]));
                    merged.put(row[0], contact);
                }
            }
            if (page.size() < 15) {
                return merged;
            }
        }
    }

    /** Takes a raw contact back out of a merged contact; gives the old and new key of the contact. */
    private Object unmergeContact(java.util.ArrayList<String> params) {
        return com.velsalin.rolo.feed.ContactSyncManager.getInstance().unmergeContacts(params.get(0), params.get(1), true);
    }

    /** Turns the backup of call history (333) or messages (222) on or off; 0 when done. */
    private Object toggleBackup(com.velsalin.rolo.ui.support.IndexedFlag flag) {
        com.velsalin.rolo.ui.support.BackupController controller = com.velsalin.rolo.ui.support.BackupController.getInstance();
        return flag.enabled ? controller.enableBackup(flag.index) : controller.disableBackup(flag.index);
    }

    /** The first backup of call history and messages; 1 when it was taken before. */
    private Object runFirstTimeBackup() {
        com.velsalin.rolo.ui.support.BackupController controller = com.velsalin.rolo.ui.support.BackupController.getInstance();
        if (controller.isFirstTimeBackupPerformed()) {
            return 1;
        }
        controller.startBackup(333, null, 0);
        controller.startBackup(222, null, 0);
        return 0;
    }

// (helper scopefix, from calls) Task types 835/836/839 (blocking; need BlockManager, BlockedLogStore) and 35/237 (calls tab; need ContactCache, DualSimUtil).
// Each block: IMPORTS to add, CASES for run()'s switch (note 839 reads a second argument arg2 - check how BlockNumberDialog passes it), METHODS before the closing brace.
IMPORTS: com.velsalin.rolo.blocking.BlockManager, com.velsalin.rolo.blocking.BlockedLogStore, java.util.ArrayList
CASES:
            case 835:
                return blockNumbers(arg);
            case 836:
                return unblockNumbers(arg);
            case 839:
                return blockNumber((String) arg, (String) arg2);
METHODS:

    /** Task 835: blocks the numbers selected in the calls tab; true once they are on the block list. */
    @SuppressWarnings("unchecked")
    private Object blockNumbers(Object numbers) {
        return BlockManager.getInstance().addBlockedNumbers((ArrayList<String>) numbers);
    }

    /** Task 836: takes the numbers selected in the calls tab off the block list. */
    @SuppressWarnings("unchecked")
    private Object unblockNumbers(Object numbers) {
        return BlockedLogStore.getInstance().unblockNumbers((ArrayList<String>) numbers);
    }

    /** Task 839: blocks a number typed in by hand, under the name given for it. */
    private Object blockNumber(String number, String label) {
        return BlockManager.getInstance().addBlockedNumber(number, label);
    }

IMPORTS: android.database.Cursor, android.provider.CallLog, com.velsalin.rolo.calllog.CallType, com.velsalin.rolo.contacts.ContactCache, com.velsalin.rolo.model.ContactItem, com.velsalin.rolo.model.Conversation, com.velsalin.rolo.model.ProfileItem, com.velsalin.rolo.prefs.DualSimUtil, com.velsalin.rolo.util.PermissionHelper, java.util.ArrayList
CASES:
            case 35:
                return fetchCallLogPage((Conversation) arg);
            case 237:
                return fetchNewCallLogs((ArrayList<ProfileItem>) arg);
METHODS:

    /** Calls of the calls tab per page. */
    private static final int CALL_LOG_PAGE = 30;

    /**
     * Task 35: the next page of the phone's call log, the calls older than the last one shown,
     * added to the calls shown; answers {calls, id of the last call read, number of calls read}.
     */
    private Object fetchCallLogPage(Conversation request) {
        ArrayList<ProfileItem> calls = new ArrayList<>();
        if (request.getRecipients() != null) {
            calls.addAll(request.getRecipients());
        }
        long lastId = request.getLastActivity();
        int read = 0;
        Cursor cursor = queryCallLog(lastId > 0 ? CallLog.Calls._ID + " < " + lastId : null);
        if (cursor != null) {
            DualSimUtil.SimSlotDetails slots = DualSimUtil.getInstance().getSimSlotDetails();
            while (read < CALL_LOG_PAGE && cursor.moveToNext()) {
                read++;
                ProfileItem call = readCall(cursor, slots);
                lastId = call.getSeenAt();
                addToCallList(calls, call);
            }
            cursor.close();
        }
        return new Object[]{calls, lastId, read};
    }

    /** Task 237: the calls shown with the calls made since the newest of them in front. */
    private Object fetchNewCallLogs(ArrayList<ProfileItem> shown) {
        long newestId = 0;
        for (ProfileItem call : shown) {
            newestId = Math.max(newestId, call.getSeenAt());
            if (call.getChildren() != null) {
                for (ProfileItem child : call.getChildren()) {
                    newestId = Math.max(newestId, child.getSeenAt());
                }
            }
        }
        ArrayList<ProfileItem> calls = new ArrayList<>();
        Cursor cursor = queryCallLog(CallLog.Calls._ID + " > " + newestId);
        if (cursor != null) {
            DualSimUtil.SimSlotDetails slots = DualSimUtil.getInstance().getSimSlotDetails();
            while (cursor.moveToNext()) {
                addToCallList(calls, readCall(cursor, slots));
            }
            cursor.close();
        }
        for (ProfileItem call : shown) {
            addToCallList(calls, call);
        }
        return calls;
    }

    /** The phone's call log, newest first, or null without the permission. */
    private Cursor queryCallLog(String selection) {
        if (!PermissionHelper.hasCallLogPermissions()) {
            Utilities.log(Log.WARN, "Calllog: no call log permission");
            return null;
        }
        return context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, selection, null,
                CallLog.Calls._ID + " DESC");
    }

    /** One call of the call log, with the caller's name when the number is a contact's. */
    private ProfileItem readCall(Cursor cursor, DualSimUtil.SimSlotDetails slots) {
        ProfileItem call = new ProfileItem();
        DualSimUtil.getInstance().updateCallLogSimSlot(cursor, slots, call);
        String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
        call.setSeenAt(cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID)));
        call.setTimestamp(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE)));
        call.setCreatedAt(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION)));
        call.setOwner(Utilities.getCallType(cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE))));
        int presentation = cursor.getColumnIndex(CallLog.Calls.NUMBER_PRESENTATION);
        call.setUpdatedAt(presentation != -1 ? cursor.getLong(presentation) : CallLog.Calls.PRESENTATION_ALLOWED);
        if (Utilities.isEmpty2(number)) {
            call.setUpdatedAt(CallLog.Calls.PRESENTATION_UNKNOWN);
        }
        call.setCaption(number);
        ContactItem contact = Utilities.isEmpty2(number) ? null : ContactCache.getInstance().getContactByNumber(number);
        if (contact != null) {
            call.setTitle(contact.getTitle());
            call.setKey(contact.getKey());
            call.setPhotoUrl(contact.getPhotoUrl());
        }
        return call;
    }

    /** Adds a call to the list; a call right after one with the same number and direction joins it. */
    private void addToCallList(ArrayList<ProfileItem> calls, ProfileItem call) {
        if (call.getOwner() == CallType.INVALID) {
            return;
        }
        if (!calls.isEmpty()) {
            ProfileItem last = calls.get(calls.size() - 1);
            if (last.getOwner() == call.getOwner() && last.getCaption() != null && last.getCaption().equals(call.getCaption())) {
                ArrayList<ProfileItem> children = last.getChildren() != null ? last.getChildren() : new ArrayList<ProfileItem>();
                children.add(call);
                if (call.getChildren() != null) {
                    children.addAll(call.getChildren());
                    call.setChildren(null);
                }
                last.setChildren(children);
                return;
            }
        }
        calls.add(call);
    }


// ---- Part 1, more cases (miscfix; wait for the excluded ScheduledSmsDao): ----
// 256: the scheduled SMS still to go (status 1/2/4, by time) -> ArrayList<ContactRecord2>
//      (OrgScheduleSmsActivity lists them; RecentMessagesFragment shows their count as a header)
            case 256:
                return com.velsalin.rolo.contacts2.ScheduledSmsDao.getInstance().getPendingSms();
