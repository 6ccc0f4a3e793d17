/*
 * Holds a conversation's recipient list and its last-activity time. The list is stored and
 * returned as the same ArrayList object, so callers share it.
 */
package com.velsalin.rolo.model;

import java.util.ArrayList;

public class Conversation {

	private ArrayList<ProfileItem> recipients;
	private long lastActivity;

	public long getLastActivity() {
		return lastActivity;
	}

	public void setLastActivity(long lastActivity) {
		this.lastActivity = lastActivity;
	}

	public void setRecipients(ArrayList<ProfileItem> recipients) {
		this.recipients = recipients;
	}

	public ArrayList<ProfileItem> getRecipients() {
		return recipients;
	}

}
