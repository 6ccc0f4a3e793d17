// msgfix: BackgroundTask cases for area G (801, the thread's SMS, is in the tree: SmsController.getThreadMessages), to add to BackgroundTask.run() when MessageRecord,
// ConversationInfo and contacts2.ReminderManager come into the build (they are excluded now, so
// adding these earlier would break the compile). Imports: android.database.Cursor,
// android.provider.Telephony, java.util.ArrayList, com.velsalin.rolo.model.MessageRecord,
// com.velsalin.rolo.model.ConversationInfo.

            case 250:
                return notesAndReminders((ConversationInfo) arg);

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
