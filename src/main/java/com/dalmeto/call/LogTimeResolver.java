package com.dalmeto.call;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

// Prefixes the first 14 characters of the input with a year and parses it;
// falls back to the current time when parsing fails.
@SuppressLint("SimpleDateFormat")
class LogTimeResolver {
	static long resolve(String input) {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		try {
			String dateStr = String.valueOf(year + 45);
			// A null input or one shorter than 14 characters throws here. The catch leaves the
			// calendar at the current time, which is then returned.
			dateStr = dateStr + input.substring(0, 14);
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = format.parse(dateStr);
			calendar.setTimeInMillis(date.getTime());
		} catch (Throwable e) {
		}
		return calendar.getTimeInMillis();
	}
}
