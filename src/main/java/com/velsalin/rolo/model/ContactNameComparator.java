/*
 * Orders ContactItem objects by title without regard to case; compare casts its arguments, so any
 * other type throws ClassCastException.
 */
package com.velsalin.rolo.model;

import java.util.Comparator;

public class ContactNameComparator implements Comparator {

	public ContactNameComparator(){

	}

	public int compareItems(final ContactItem aRecord1, final ContactItem aRecord2){
		// A null title counts as the empty string, so untitled items sort first.
		final String name1 = aRecord1.getTitle() == null ? "" : aRecord1.getTitle().toLowerCase();
		final String name2 = aRecord2.getTitle() == null ? "" : aRecord2.getTitle().toLowerCase();
		return name1.compareTo(name2);
	}
	@Override
	public int compare(final Object obj1, final Object obj2) {
		return compareItems((ContactItem)obj1, (ContactItem)obj2);
	}	
}
