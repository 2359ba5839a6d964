/*
 * Formats a chat message timestamp relative to today, using the default time zone and locale.
 */
package com.selrelio.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {

	// 今天: HH:mm，昨天: 昨天 HH:mm，今年: MM-dd HH:mm，更早: yyyy-MM-dd HH:mm
	public static String getChatTime(long timestamp) {
		Calendar now = Calendar.getInstance();
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(timestamp);
		Date date = time.getTime();
		// A different calendar year is checked first, so a message from Dec 31 seen on Jan 1
		// prints the full date and not 昨天.
		if (now.get(Calendar.YEAR) != time.get(Calendar.YEAR))
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
		int days = now.get(Calendar.DAY_OF_YEAR) - time.get(Calendar.DAY_OF_YEAR);
		if (days == 0)
			return new SimpleDateFormat("HH:mm").format(date);
		if (days == 1)
			return "昨天 " + new SimpleDateFormat("HH:mm").format(date);
		return new SimpleDateFormat("MM-dd HH:mm").format(date);
	}
}
