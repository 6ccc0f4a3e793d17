/*
 * Orders MessageRecord objects newest first by comparing the second record's date against the
 * first, so with dates 100 and 200 the record dated 200 sorts first. Arguments of any other type
 * make compare throw ClassCastException.
 */
package com.velsalin.rolo.model;

import java.util.Comparator;
import java.util.Date;

public class DateComparator implements Comparator {
	public int compareNewestFirst(MessageRecord m1, MessageRecord m2) {
        // Each date-time is encoded as a long
        return (new Date(m2.getDate()).compareTo(new Date(m1.getDate())));
    }

	@Override
	public int compare(Object a, Object b) {
		return compareNewestFirst((MessageRecord) a, (MessageRecord) b);
	}
}
