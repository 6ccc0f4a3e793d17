// Members for com.velsalin.rolo.util.Utilities (paste before its closing brace); they wait for the excluded classes they use: ContactCache, ContactStore, MessageRecord, SmsController, RoloWorkScheduler, ActivityPremium, ActivityNote, ActivityProfileDetails, NumberChooserDialog, PhoneVerificationDialog, SettingsDao, BlockManager, BusinessCardManager, EventDao ... (drafts of helpers utilfix and store).
    /** The contact with that number (or, failing that, that Rolo uuid), or null. */
    public static com.velsalin.rolo.model.ContactItem getContactByNumber(String numberOrUuid) {
        if (isEmpty2(numberOrUuid))
            return null;
        com.velsalin.rolo.contacts.ContactCache cache = com.velsalin.rolo.contacts.ContactCache.getInstance();
        com.velsalin.rolo.model.ContactItem item = cache.getContactByNumber(numberOrUuid);
        if (item == null) {
            String contactId = cache.getContactIdForUuid(numberOrUuid);
            item = contactId == null ? null : cache.getContactById(contactId);
        }
        return item;
    }

    /** Picture URL of the contact with that id, or null. */
    public static String getContactPhotoUrl(String contactId) {
        return contactId == null ? null : getPhotoUrl(com.velsalin.rolo.contacts.ContactCache.getInstance().getContactById(contactId));
    }


    /** A message record addressed to that number of the contact, to open its thread or add it as a recipient. */
    public static com.velsalin.rolo.model.MessageRecord createContactData(String number, com.velsalin.rolo.model.ContactItem contact) {
        com.velsalin.rolo.model.MessageRecord record = new com.velsalin.rolo.model.MessageRecord();
        record.setAddress(number);
        record.setBody(number);
        record.setNormalizedAddress(number == null ? null : normalizeNumber(number));
        if (contact != null)
            record.setSubject(getDisplayName(contact));
        return record;
    }

    /** Sends a text over the SIM the user picks when the phone has two; the listener hears how it went. */
    public static void sendSmsWithSimChoice(final android.app.Activity activity, final String number, final String message,
                                            final com.velsalin.rolo.prefs.FileOperationListener listener,
                                            final ArrayList<Integer> types, final ArrayList<android.net.Uri> uris) {
        chooseSimSlot(activity, new SimSlotListener() {
            @Override
            public void onSlot(int slot) {
                try {
                    int result = com.velsalin.rolo.ui.support.SmsController.getInstance().sendViaRolo(activity, number, message,
                            types, uris, slot < 0 ? null : new int[]{slot});
                    if (result != 0)
                        sendSms(activity, number, message);
                    if (listener != null)
                        listener.onSuccess();
                } catch (Exception e) {
                    log(Log.WARN, "sendSmsWithSimChoice failed: " + e.getMessage());
                    if (listener != null)
                        listener.onFailure();
                }
            }
        });
    }

    /** Opens the premium (purchase) screen. */
    public static void openPremium(android.app.Activity activity) {
        openPremium(activity, false);
    }

    /** Opens the premium screen; forcePayment shows the purchase options even to a premium user. */
    public static void openPremium(android.app.Activity activity, boolean forcePayment) {
        Intent intent = new Intent(activity, com.velsalin.rolo.ui.activities.ActivityPremium.class);
        intent.putExtra("INTENT_IS_FORCE_PAYMENT", forcePayment);
        activity.startActivity(intent);
    }

    /** From an ad: opens the premium screen, where ads can be removed. */
    public static void openInviteOrPremium(android.app.Activity activity) {
        openPremium(activity);
    }

    /** Opens the tour of the app's features. */
    public static void openTour(android.app.Activity activity) {
        activity.startActivity(new Intent(activity, com.velsalin.rolo.ui.activities.ActivityTour.class));
    }

    private static Intent profileIntent(Context context, com.velsalin.rolo.model.ContactItem contact, String rowPosition) {
        Intent intent = new Intent(context, com.velsalin.rolo.ui.activities.ActivityProfileDetails.class);
        intent.putExtra("userData", contact);
        intent.putExtra("rowPosition", rowPosition);
        return intent;
    }

    /** Opens a contact's profile screen. */
    public static void openProfileDetails(android.app.Activity activity, com.velsalin.rolo.model.ContactItem contact, String rowPosition) {
        activity.startActivity(profileIntent(activity, contact, rowPosition));
    }

    /** Opens a contact's profile screen; the activity hears back under requestCode. */
    public static void openProfileDetailsForResult(android.app.Activity activity, com.velsalin.rolo.model.ContactItem contact,
                                                   String rowPosition, int requestCode) {
        activity.startActivityForResult(profileIntent(activity, contact, rowPosition), requestCode);
    }

    /** Opens a contact's profile screen from a list fragment. */
    public static void openProfileFromFragment(android.support.v4.app.Fragment fragment, com.velsalin.rolo.model.ContactItem contact, String rowPosition) {
        if (fragment.getActivity() != null)
            fragment.startActivity(profileIntent(fragment.getActivity(), contact, rowPosition));
    }

    private static Intent noteIntent(Context context, com.velsalin.rolo.model.ConversationInfo note,
                                     com.velsalin.rolo.model.ContactItem contact, String[] phoneNumber) {
        Intent intent = new Intent(context, com.velsalin.rolo.ui.activities.ActivityNote.class);
        intent.putExtra("note_data", note);
        if (contact != null)
            intent.putExtra("contact_cache_data", contact);
        if (phoneNumber != null && phoneNumber.length > 0)
            intent.putExtra("note_phone_number", phoneNumber[0]);
        return intent;
    }

    /** Opens the note (or reminder) editor for a contact; the activity hears back under requestCode. */
    public static void openNoteActivity(android.app.Activity activity, int requestCode, com.velsalin.rolo.model.ConversationInfo note,
                                        com.velsalin.rolo.model.ContactItem contact, String... phoneNumber) {
        activity.startActivityForResult(noteIntent(activity, note, contact, phoneNumber), requestCode);
    }

    /** Opens the note (or reminder) editor for a contact; the fragment hears back under requestCode. */
    public static void openNoteFragment(android.support.v4.app.Fragment fragment, int requestCode, com.velsalin.rolo.model.ConversationInfo note,
                                        com.velsalin.rolo.model.ContactItem contact, String... phoneNumber) {
        if (fragment.getActivity() != null)
            fragment.startActivityForResult(noteIntent(fragment.getActivity(), note, contact, phoneNumber), requestCode);
    }

    /** Opens the note editor for the sender of a message (its number; the contact is looked up by the editor). */
    public static void openNoteFragment(android.support.v4.app.Fragment fragment, int requestCode, com.velsalin.rolo.model.ConversationInfo note,
                                        com.velsalin.rolo.model.MessageRecord message, String phoneNumber) {
        openNoteFragment(fragment, requestCode, note, (com.velsalin.rolo.model.ContactItem) null, phoneNumber);
    }

    /** Lets the user pick one of a contact's numbers; the listener gets the one picked. */
    public static void showRecipientDialog(android.app.Activity activity, ArrayList<com.velsalin.rolo.model.Section> numbers,
                                           com.velsalin.rolo.calllog.Listeners.BindListener listener, boolean useDefaultNumber,
                                           boolean... hideRememberChoice) {
        new com.velsalin.rolo.themes.dialogs.NumberChooserDialog(activity, numbers, listener, useDefaultNumber, hideRememberChoice).show();
    }

    /** The number picked in the chooser: kept as the contact's default when asked to remember, then handed on. */
    public static void setContactAction(android.app.Activity activity, com.velsalin.rolo.model.Section number, int rememberChoice,
                                        com.velsalin.rolo.calllog.Listeners.BindListener listener, boolean useDefaultNumber) {
        if (rememberChoice == 1) {
            number.setIndent(1);
            com.velsalin.rolo.contacts2.ContactStore.getInstance().updateDefaultFlag(number);
        }
        if (listener != null)
            listener.onBind(number);
    }

    /** Opens phone-number verification; the listener hears when it closes. */
    public static void showPhoneVerifyDialog(android.app.Activity activity, boolean registration,
                                             android.content.DialogInterface.OnDismissListener listener) {
        showPhoneVerifyDialogWithOption(activity, registration, listener, false);
    }

    /** Opens phone-number verification, going on to the settings once verified when openSettingsOnSuccess. */
    public static void showPhoneVerifyDialogWithOption(android.app.Activity activity, boolean registration,
                                                       android.content.DialogInterface.OnDismissListener listener, boolean openSettingsOnSuccess) {
        if (activity == null || activity.isFinishing())
            return;
        com.velsalin.rolo.themes.dialogs.PhoneVerificationDialog dialog =
                new com.velsalin.rolo.themes.dialogs.PhoneVerificationDialog(activity, registration, openSettingsOnSuccess);
        dialog.setOnDismissListener(listener);
        dialog.show();
    }

    /** Runs the sync that uploads the user's changed info (and contacts) to the server. */
    public static void startSyncService2() {
        com.velsalin.rolo.workmanager.RoloWorkScheduler.scheduleRoloSync(1);
    }

    /** Waits for the network to come back: the internet worker then resumes the pending uploads. */
    public static void enableInternetReceiver() {
        com.velsalin.rolo.workmanager.RoloWorkScheduler.scheduleInternetReceiver();
    }

    /** Uploads the user's changed photo. */
    public static void startPhotoUploadService() {
        com.velsalin.rolo.workmanager.RoloWorkScheduler.schedulePhotoUpload();
    }

    /** Delivers the reminders set for other users (sent to them through the server). */
    public static void startReminderNotify() {
        ArrayList<String> keys = new ArrayList<>();
        keys.add(com.velsalin.rolo.workmanager.WorkerRemoteReminderNotifyService.REMINDER_TO_OTHER_TAG);
        com.velsalin.rolo.workmanager.RoloWorkScheduler.scheduleRemoteReminder(keys);
    }

    /** Scans the SMS inbox for bills and travel tickets to remind of; 0 when the scan was started. */
    public static int startSmsBillScan() {
        com.velsalin.rolo.workmanager.RoloWorkScheduler.scheduleBillerScan();
        return 0;
    }

    /** Goes on with the business cards waiting for the network (their low-resolution copies). */
    public static void processBizCards() {
        com.velsalin.rolo.businesscard.BusinessCardManager.getInstance().resumePendingDownsampling();
    }

    /** After an SMS was sent: the conversation lists are reloaded. */
    public static void onSmsStatusReceived() {
        com.velsalin.rolo.ui.support.SmsController.getInstance().notifyConversationsChanged();
    }

    /** After contacts were added or changed: the screens listening to the contact cache reload. */
    public static void onContactsUpdated() {
        com.velsalin.rolo.contacts.ContactCache.getInstance().notifyListenersChanged();
    }

    /** Downloads the contacts' photos (after an export). */
    public static void startPhotoDownload() {
        com.velsalin.rolo.workmanager.RoloWorkScheduler.schedulePhotoDownload();
    }

    /** The user's own picture URL and name, in that order, for cards the user posts. */
    public static String[] getPrimaryContactInfo() {
        com.velsalin.rolo.model.ParsedProfileInfo me = com.velsalin.rolo.contacts.ContactCache.getInstance().currentUser;
        return new String[]{me == null ? null : me.getPhotoUrl(), getDisplayName()};
    }

    /** True when the server's automerge threshold differs from the one the last merge used. */
    public static boolean isMergeThresholdChanged() {
        com.velsalin.rolo.contacts2.SettingsDao settings = com.velsalin.rolo.contacts2.SettingsDao.getInstance();
        return settings.getIntOrDefault("mergeRecoThresholdScore", 20) != settings.getIntOrDefault("mergeRecoThresholdScoreCurr", 20);
    }

    /** The server's automerge threshold becomes the one merges use. */
    public static void updateMergeThreshold() {
        com.velsalin.rolo.contacts2.SettingsDao settings = com.velsalin.rolo.contacts2.SettingsDao.getInstance();
        settings.putInt("mergeRecoThresholdScoreCurr", settings.getIntOrDefault("mergeRecoThresholdScore", 20));
    }

    /** Messages from blocked numbers are held back while the block list is on. */
    public static boolean isStrictBlocking() {
        return com.velsalin.rolo.blocking.BlockManager.getInstance().isBlockListEnabled();
    }

    // ---- from helper store: getSelfContactId, getContactList, startPhotoSetService ----
    /** The contact id of the user's own contact. */
    public static String getSelfContactId() {
        return com.velsalin.rolo.contacts2.ContactStore.getInstance().findSelfContactId();
    }

    /** The cached contacts; with onlyWithNumber, only those that have a phone number. */
    public static ArrayList<com.velsalin.rolo.model.ContactItem> getContactList(boolean onlyWithNumber) {
        com.velsalin.rolo.contacts.ContactCache cache = com.velsalin.rolo.contacts.ContactCache.getInstance();
        ArrayList<com.velsalin.rolo.model.ContactItem> list = new ArrayList<com.velsalin.rolo.model.ContactItem>(cache.getContacts());
        if (onlyWithNumber && cache.getPhoneEntries() != null) {
            java.util.HashSet<com.velsalin.rolo.model.ContactItem> withNumber = new java.util.HashSet<com.velsalin.rolo.model.ContactItem>();
            for (com.velsalin.rolo.model.MessageSummary entry : cache.getPhoneEntries().values()) {
                withNumber.add(entry.getMessage());
            }
            list.retainAll(withNumber);
        }
        return list;
    }

    /** Sets the downloaded contact photos on the contacts (WorkerPhotoSetService). */
    public static void startPhotoSetService() {
        com.velsalin.rolo.workmanager.RoloWorkScheduler.schedulePhotoSet();
    }

    // (helper scopefix, from calls) needs MessageRecord compiled:
    /** Keeps the conversation in the map under its number, in place of an older one of that number. */
    public static void addContactToMap(com.velsalin.rolo.model.MessageRecord conversation,
                                       java.util.LinkedHashMap<String, com.velsalin.rolo.model.MessageRecord> map) {
        String key = normalizeNumber(conversation.getNormalizedAddress());
        if (key != null) {
            map.put(key, conversation);
        }
    }

    // (helper scopefix, from calls) needs DualSimUtil + themes.dialogs.SimSelectionDialog compiled. REPLACES the
    // showSimSelectionForCall now in Utilities (that one ignores the "selected_sim_for_call" setting; keep only this one,
    // and drop SimSlotListener/chooseSimSlot there if nothing else uses them).
    /**
     * Calls the number on the SIM chosen for calls: with two SIMs and "ask every time" the user
     * picks one first. The listener hears whether the call was placed.
     */
    public static void showSimSelectionForCall(final android.app.Activity activity, final String number,
                                               final com.velsalin.rolo.prefs.FileOperationListener listener) {
        if (activity == null || isEmpty(number)) {
            log(Log.WARN, "Call: no number to call");
            return;
        }
        boolean dualSim = com.velsalin.rolo.prefs.DualSimUtil.getInstance().isDualSimReady(activity);
        int simForCalls = com.velsalin.rolo.prefs.AppPreferences.getInt("selected_sim_for_call", 3);
        if (dualSim && simForCalls == 3) {
            new com.velsalin.rolo.themes.dialogs.SimSelectionDialog(activity, 101, new com.velsalin.rolo.ui.dialogs.OptionListener() {
                @Override
                public void onSelected(int sim) {
                    placeCall(activity, number, sim, listener);
                }

                @Override
                public void onReload() {
                }
            }).show();
        } else {
            placeCall(activity, number, dualSim ? simForCalls : -1, listener);
        }
    }

    /** Starts the call; sim is 0 or 1, or -1 to leave the choice to the phone. */
    private static void placeCall(android.app.Activity activity, String number, int sim,
                                  com.velsalin.rolo.prefs.FileOperationListener listener) {
        Intent call = new Intent(Intent.ACTION_CALL, android.net.Uri.fromParts("tel", number, null));
        if (sim >= 0) {
            com.velsalin.rolo.prefs.DualSimUtil.getInstance().putSimSlotExtras(activity, call, sim);
        }
        try {
            activity.startActivity(call);
            if (listener != null) {
                listener.onSuccess();
            }
        } catch (Exception e) {
            log(Log.WARN, "Call: could not start the call " + e.getMessage());
            if (listener != null) {
                listener.onFailure();
            }
        }
    }

    // (miscfix, for ReminderReceiver: a scheduled SMS goes out from the SIM slot chosen when it was scheduled)
    /** Sends the message (with its MMS parts, if any) from the SIM in that slot; falls back to the default SIM. */
    public static void sendSmsWithSim(Context context, String number, String message,
                                      ArrayList<Integer> types, ArrayList<android.net.Uri> uris, int slot) {
        int result = com.velsalin.rolo.ui.support.SmsController.getInstance().sendViaRolo(context, number, message,
                types, uris, new int[]{slot});
        if (result != 0)
            sendSms(context, number, message);
    }

    // from helper utilfix2 (ContactImportService, ContactAutoMergeService; needs the excluded ContactCache):
    /** A request to the app's local data: 66 asks the contact cache to reload (after an import or auto-merge changed contacts). */
    public static void sendLocalDataRequest(int request, Object arg, Object extra) {
        if (request == 66)
            com.velsalin.rolo.contacts.ContactCache.getInstance().updateCache();
    }
