/*
 * Reformats "yyyy-MM-dd HH:mm:ss" timestamps for display, either as one year-month-day string or
 * as a begin-end range that leaves out the parts the end shares with the begin.
 */
package cn.elvetro.manga.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateFormatter {	
	public static String formatChineseDate(String dateTime) {
		String strChineseDate = "";
		// Empty input, or a string that fails to parse, gives an empty string.
		if (!TextUtils.isEmpty(dateTime)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat chineseFormat = new SimpleDateFormat("yyyy年MM月dd日");
			try {
				Date date = sdf.parse(dateTime);

				strChineseDate = chineseFormat.format(date);
			} catch (ParseException e) {
			}
		}

		return strChineseDate;
	}

	// 获取日期跨度
	public static String formatDateRange(String beginDate, String endDate) {
		String strDateRange = "";

		if (!TextUtils.isEmpty(beginDate) && !TextUtils.isEmpty(endDate)) {
			StringBuilder sbDateRange = new StringBuilder();

			// Both dates are parsed before anything is appended, so a parse failure in either
			// leaves the builder empty and the result is "".
			try {
				SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

				Date date1 = format.parse(beginDate);
				Calendar calendar1 = Calendar.getInstance();
				calendar1.setTime(date1);

				Date date2 = format.parse(endDate);
				Calendar calendar2 = Calendar.getInstance();
				calendar2.setTime(date2);

				// Fields come from Calendar as plain ints, so there is no zero padding; MONTH is
				// zero-based, hence the + 1.
				sbDateRange.append(calendar1.get(Calendar.YEAR)).append(".")
				.append(calendar1.get(Calendar.MONTH) + 1).append(".")
				.append(calendar1.get(Calendar.DAY_OF_MONTH));

				// The end is shown from its first differing field on. Same year and month with
				// days 3 and 9 gives Y.M.3 - 9, and equal days give just the begin date.
				if(calendar1.get(Calendar.YEAR) != calendar2.get(Calendar.YEAR)) {
					sbDateRange.append(" - ").append(calendar2.get(Calendar.YEAR))
					.append(".").append(calendar2.get(Calendar.MONTH) + 1).append(".")
					.append(calendar2.get(Calendar.DAY_OF_MONTH));	
				} else if(calendar1.get(Calendar.MONTH) != calendar2.get(Calendar.MONTH)) {
					sbDateRange.append(" - ").append(calendar2.get(Calendar.MONTH) + 1).append(".")
					.append(calendar2.get(Calendar.DAY_OF_MONTH));	
				} else if(calendar1.get(Calendar.DAY_OF_MONTH) != calendar2.get(Calendar.DAY_OF_MONTH)) {
					sbDateRange.append(" - ").append(calendar2.get(Calendar.DAY_OF_MONTH));
				}
			} catch (ParseException e) {

			}

			strDateRange = sbDateRange.toString();

		}
		return strDateRange;
	}
}
