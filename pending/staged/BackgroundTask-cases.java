// msgfix: BackgroundTask cases for areas F/G, to add to BackgroundTask.run() when MessageRecord,
// ConversationInfo and contacts2.ReminderManager come into the build (they are excluded now, so
// adding these earlier would break the compile). Imports: android.database.Cursor,
// android.provider.Telephony, java.util.ArrayList, com.velsalin.rolo.model.MessageRecord,
// com.velsalin.rolo.model.ConversationInfo.

            case 250:
                return notesAndReminders((ConversationInfo) arg);
            case 801:
                return loadThreadMessages((MessageRecord) arg);

    /**
     * Notes and reminders matching the filter (title = contact id, null for everyone's; status;
     * count 96 notes / 97 reminders / 98 both), and whether it is the organizer's list (no contact):
     * [ArrayList<ConversationInfo>, Boolean] as NotesFragment and ReminderListFragment read it.
     */
    private ArrayList<Object> notesAndReminders(ConversationInfo filter) {
        ArrayList<Object> result = new ArrayList<>();
        result.add(com.velsalin.rolo.contacts2.ReminderManager.getInstance().getRemindersFiltered(filter));
        result.add(filter.getTitle() == null);
        return result;
    }

    /** The SMS of a conversation, oldest first: by its thread id, else by its phone number. Drafts are left out. */
    private ArrayList<MessageRecord> loadThreadMessages(MessageRecord conversation) {
        String threadId = conversation.getPhoneNumber();
        String selection = (threadId != null ? "thread_id" : "address") + " = ? AND type != 3";
        String[] args = {threadId != null ? threadId : conversation.getNormalizedAddress()};
        ArrayList<MessageRecord> messages = new ArrayList<>();
        Cursor c = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, selection, args, "date ASC");
        if (c == null) {
            return messages;
        }
        try {
            while (c.moveToNext()) {
                MessageRecord m = new MessageRecord();
                m.setSlot(c.getInt(c.getColumnIndex("_id")));
                m.setPhoneNumber(c.getString(c.getColumnIndex("thread_id")));
                m.setNormalizedAddress(c.getString(c.getColumnIndex("address")));
                m.setAddress(c.getString(c.getColumnIndex("body")));
                m.setDate(c.getLong(c.getColumnIndex("date")));
                m.setType(c.getInt(c.getColumnIndex("type")));
                m.setPriority(c.getInt(c.getColumnIndex("read")));
                m.setThreadId(c.getInt(c.getColumnIndex("status")));
                messages.add(m);
            }
        } finally {
            c.close();
        }
        return messages;
    }
