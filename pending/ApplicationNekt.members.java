// Members for com.velsalin.rolo.ApplicationNekt (paste before its closing brace); they wait for the excluded class they use: contacts2.EventDao (draft of helper utilfix).
    /** Stores an event the server asked to hear about (remote config ROLO_EVENTS); PendingEventsManager uploads it when online. */
    public void queueEvent(String eventId) {
        com.velsalin.rolo.contacts2.EventDao.getInstance().logEvent(eventId);
    }
