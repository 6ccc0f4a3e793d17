/*
 * Holds one process-wide list of contact groups in memory, filled by setGroups and read by
 * getGroups; the single instance is created when the class loads.
 */
package com.velsalin.rolo.sync;

import android.util.Log;

import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

/*
 * Used to cache contact groups in memory 
 * */
public class ContactsGroupCache {
	
	private static ContactsGroupCache instance = new ContactsGroupCache();
	
	private ArrayList<ContactGroup> groups = null;
	private boolean loaded = false;
	
	public static ContactsGroupCache getInstance() {
		return instance;
	}
	
	private void log(String msg) {
		Utilities.log(Log.WARN, "---> ContactsGroupCache: " + msg);
	}
	
	public void setGroups(ArrayList<ContactGroup> grps) {
		groups = grps;
		// An empty list still counts as loaded; only null clears the flag.
		loaded = (groups != null);
	}
	
	public ArrayList<ContactGroup> getGroups() {
		return groups;
	}

	public void dump() {
		if (groups == null)
			log("dumpCache: cache empty");
		else {
			for (ContactGroup group : groups)
				log("" + group.toString());
		}
	}

}
