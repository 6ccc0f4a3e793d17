/*
 * Gathers every list stored under one key across five lookup maps and joins them in field order,
 * firstMap through fifthMap. The map references are fetched once, when the instance is
 * constructed.
 */
package com.velsalin.rolo.util;

import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.ui.support.ConnUpdateHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class KeywordLookup {
	private LinkedHashMap<String, ArrayList<String>> firstMap = ConnUpdateHelper.getConnectionUuidMap();
	private LinkedHashMap<String, ArrayList<String>> secondMap = ContactStore.getInstance().getAddressMap();
	private LinkedHashMap<String, ArrayList<String>> thirdMap = ContactStore.getInstance().getNameMap();
	private LinkedHashMap<String, ArrayList<String>> fourthMap = ContactStore.getInstance().getPhoneMap();
	private LinkedHashMap<String, ArrayList<String>> fifthMap = ContactStore.getInstance().getEmailMap();

	/**
	 * Duplicates across maps are kept. A key missing from every map, or maps that are null, give
	 * an empty list rather than null.
	 */
	public ArrayList<String> getListsForKey(String key) {

		ArrayList<String> items = new ArrayList<String>();
		if(firstMap != null && firstMap.containsKey(key))
			items.addAll(firstMap.get(key));
		
		if(secondMap != null && secondMap.containsKey(key))
			items.addAll(secondMap.get(key));
		
		if(thirdMap != null && thirdMap.containsKey(key))
			items.addAll(thirdMap.get(key));
		
		if(fourthMap != null && fourthMap.containsKey(key))
			items.addAll(fourthMap.get(key));
		
		if(fifthMap != null && fifthMap.containsKey(key))
			items.addAll(fifthMap.get(key));
		
		return items;
	}
}
