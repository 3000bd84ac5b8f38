/*
 * Date and time formatting helpers, plus two null or empty string checks. The relative-time
 * methods compare now with a timestamp by day of week, whole-day distance and year, then pick one
 * of several SimpleDateFormat patterns. These and the other instance formatters are reached
 * through the lazily created singleton from getInstance, since the constructor is private. The
 * static helpers format the current time or the date one month back, or work out whole years of
 * age from a birth date.
 */
package com.gartaro.mingjiaonline_patient.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class StringUtil {
	public static final String STRING_YYYYMMDD_HHMM = "yyyy-MM-dd HH:mm";
	public static final String STRING_HHMM = "HH:mm";
	public static final String STRING_MM_DD = "MM月dd日";
	/*
	 * 获取单独小时分钟的时间信息
	 */
	public static final SimpleDateFormat DATEFORMAT_HHMM = new SimpleDateFormat(
			"HH:mm", Locale.ENGLISH);
	public static final String STRING_MMDDHHMM = "MM月dd日 HH:mm";
	public static final String STRING_YYYYMMDD = "yyyy-MM-dd";
	public static final String HHMMSS = "HHmmss";
	public static final String YYYYMMDD_HHMMSS = "yyyyMMdd,HHmmss";
	public static final String STRING_MMDD = "MM-dd";

	/**
	 * Only null gives false; an empty string counts as not null, unlike isEmpty.
	 */
	public static boolean isNotNull(String str) {

		if (str != null) {
			return true;
		} else {
			return false;
		}
	}

	private StringUtil() {

	}

	private static StringUtil mUtil;

	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized StringUtil getInstance() {
		if (mUtil == null) {
			mUtil = new StringUtil();
		}
		return mUtil;
	}

	public static boolean isEmpty(String str) {

		if (str == null || str.equals("")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 按指定格式获取当前时间
	 * 
	 * @param format
	 * 
	 * @return 格式化后的当前时间
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getNowTime(String format) {

		// No Locale is passed, so the device default locale applies.
		SimpleDateFormat df = new SimpleDateFormat(format);
		return df.format(new Date());
	}

	public static final long ONE_MIN = 1 * 60 * 1000;
	private static final long ONE_HOUR = 60 * 60 * 1000;
	private static final long ONE_DAY = 24 * 3600 * 1000L;
	public static final long ONE_WEEK = 7 * 24 * 60 * 60 * 1000L;

	/**
	 * @param time1
	 *            时间戳
	 * @return
	 */
	public String getListTimeString(long time1) {

		long now = System.currentTimeMillis();
		/* 判断是不是同一天 */
		Calendar cal = Calendar.getInstance(Locale.CHINA);
		cal.setTimeInMillis(now);
		int week1 = cal.get(Calendar.DAY_OF_WEEK);
		int year1 = cal.get(Calendar.YEAR);

		cal.setTimeInMillis(time1);
		int week2 = cal.get(Calendar.DAY_OF_WEEK);
		int year2 = cal.get(Calendar.YEAR);

		// Whole days apart, truncated and made positive: 35 hours in either direction gives 1.
		int day = (int) Math.abs((now - time1) / ONE_DAY);
		String timeString = "";

		// A timestamp more than an hour ahead shows only month and day; one within the hour ahead
		// falls through to the same-day check.
		if (time1 > now && time1 - now > ONE_HOUR) {
			SimpleDateFormat format = new SimpleDateFormat("MM-dd",
					Locale.ENGLISH);
			timeString = format.format(time1);
		} else if (day < 1 && week1 == week2) {

			// Under 24 hours apart on the same weekday means the same calendar day, so only the
			// time is shown.
			SimpleDateFormat foramte = new SimpleDateFormat("HH:mm",
					Locale.ENGLISH);
			timeString = foramte.format(time1);
		} else if (day < 2
				&& (Math.abs(week1 - week2) == 1 || Math.abs(week1 - week2) == 6)) {

			// Under 48 hours on adjacent weekdays counts as yesterday; a difference of 6 covers
			// the wrap between SUNDAY (1) and SATURDAY (7). Now Sunday 08:00 with a timestamp of
			// Saturday 22:00 gives 昨天  22:00.
			timeString = "昨天  " + DATEFORMAT_HHMM.format(time1);
		} else if (day < 7 && week1 != week2

		) {
			// Within a week on another weekday shows the weekday name: now Monday 09:00 and a
			// timestamp of Saturday 22:00 are 35 hours apart, day 1, weekdays 2 and 7 differ by 5,
			// so the result is 星期六 22:00.
			String weekName = "";
			switch (week2) {

			case Calendar.SUNDAY:
				weekName = "星期天";
				break;
			case Calendar.MONDAY:
				weekName = "星期一";
				break;
			case Calendar.TUESDAY:
				weekName = "星期二";
				break;
			case Calendar.WEDNESDAY:
				weekName = "星期三";
				break;
			case Calendar.THURSDAY:
				weekName = "星期四";
				break;
			case Calendar.FRIDAY:
				weekName = "星期五";
				break;
			case Calendar.SATURDAY:
				weekName = "星期六";
				break;
			default:
				break;
			}
			timeString = weekName + " " + DATEFORMAT_HHMM.format(time1);
		}

		else if (year1 == year2) {
			// Older than a week but in the current year: month, day and time.
			SimpleDateFormat format = new SimpleDateFormat("MM月dd日 HH:mm",
					Locale.ENGLISH);
			timeString = format.format(time1);
		} else {
			// A different year shows the full date without the time.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd",
					Locale.ENGLISH);
			timeString = format.format(time1);
		}
		return timeString;
	}

	/**
	 * @param time1
	 *            时间戳
	 * @return
	 */
	public String getListTimeStringByMessageManager(long time1) {

		// Same branching as getListTimeString, but only the same-day case differs, giving HH:mm;
		// every other branch gives MM-dd.
		long now = System.currentTimeMillis();
		/* 判断是不是同一天 */
		Calendar cal = Calendar.getInstance(Locale.CHINA);
		cal.setTimeInMillis(now);
		int week1 = cal.get(Calendar.DAY_OF_WEEK);
		int year1 = cal.get(Calendar.YEAR);

		cal.setTimeInMillis(time1);
		int week2 = cal.get(Calendar.DAY_OF_WEEK);
		int year2 = cal.get(Calendar.YEAR);

		int day = (int) Math.abs((now - time1) / ONE_DAY);
		String timeString = "";
		SimpleDateFormat format;
		if (time1 > now && time1 - now > ONE_HOUR) {
			format = new SimpleDateFormat("MM-dd", Locale.ENGLISH);
			timeString = format.format(time1);
		} else if (day < 1 && week1 == week2) {

			format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
			timeString = format.format(time1);
		} else if (day < 2
				&& (Math.abs(week1 - week2) == 1 || Math.abs(week1 - week2) == 6)) {

			format = new SimpleDateFormat("MM-dd", Locale.ENGLISH);
			timeString = format.format(time1);
		} else if (day < 7 && week1 != week2

		) {

			format = new SimpleDateFormat("MM-dd", Locale.ENGLISH);
			timeString = format.format(time1);
		}

		else if (year1 == year2) {
			format = new SimpleDateFormat("MM-dd", Locale.ENGLISH);
			timeString = format.format(time1);
		} else {
			format = new SimpleDateFormat("MM-dd", Locale.ENGLISH);
			timeString = format.format(time1);
		}
		return timeString;
	}

	public String getTimeString(long time1) {

		SimpleDateFormat format = new SimpleDateFormat("MM月dd日 HH:mm",
				Locale.ENGLISH);
		return format.format(time1);
	}

	public String getFormatedTime(long time, String str) {

		// The pattern comes from the caller and the locale is fixed to ENGLISH; an invalid pattern
		// makes the SimpleDateFormat constructor throw.
		SimpleDateFormat format = new SimpleDateFormat(str, Locale.ENGLISH);
		return format.format(time);
	}

	/**
	 * @param time1
	 *            时间戳
	 * @return
	 */
	public String getListTimeStringByMyfromat(long time1) {

		Calendar cal = Calendar.getInstance(Locale.CHINA);
		cal.setTimeInMillis(time1);
		String timeString = "";
		SimpleDateFormat format;
		format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		timeString = format.format(time1);
		return timeString;
	}

	/**
	 * @param time1
	 *            时间戳
	 * @return
	 */
	public String getListTimeStringByclinic(long time1) {

		Calendar cal = Calendar.getInstance(Locale.CHINA);
		cal.setTimeInMillis(time1);
		String timeString = "";
		SimpleDateFormat format;
		format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
		timeString = format.format(time1);
		return timeString;
	}

	/**
	 * 获取一个月之前的时间
	 * 
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getMonthAgoDate(String patter) {
		// Uses the default locale, like getNowTime.
		SimpleDateFormat format = new SimpleDateFormat(patter);

		Calendar cal = Calendar.getInstance();

		// Calendar clamps the day when the earlier month is shorter, so the 31st becomes the last
		// day of a 30-day month.
		cal.add(Calendar.MONTH, -1);
		long date = cal.getTimeInMillis();
		return format.format(date);
	}

	/**
	 * 把时间转换成 时间戳 返回
	 * 
	 * @param sTime
	 *            制定时间
	 * @return 返回时间戳
	 */

	public long getTimestamp(String sTime) {
		// Stays 0 when parsing throws, including for null or text that doesn't match yyyy-MM-dd;
		// otherwise it is local midnight of that date.
		long time = 0;
		try {
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
			/*
			 * 从1970到传时间相差的毫秒
			 */
			time = sf.parse(sTime).getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}

	/**
	 * 由出生日期获得年龄
	 * 
	 * @param birthDay
	 * @return
	 * @throws Exception
	 */
	public static int getAge(Date birthDay) throws Exception {
		Calendar cal = Calendar.getInstance();

		if (cal.before(birthDay)) {
			throw new IllegalArgumentException(
					"The birthDay is before Now.It's unbelievable!");
		}

		int yearNow = cal.get(Calendar.YEAR); // 当前年份
		// Calendar.MONTH counts from zero, which doesn't matter here because both months come from
		// the same field.
		int monthNow = cal.get(Calendar.MONTH);// 当前月份
		int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);// 当前日期

		cal.setTime(birthDay);
		int yearBirth = cal.get(Calendar.YEAR);
		int monthBirth = cal.get(Calendar.MONTH);
		int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);

		int age = yearNow - yearBirth; // 计算整岁数

		// Age drops by one while the birthday is still ahead this year: born on day 15 of a month
		// and today is day 10 of that month gives the year difference minus one, and on day 15
		// itself there is no reduction.
		if (monthNow <= monthBirth) {
			if (monthNow == monthBirth) {
				if (dayOfMonthNow < dayOfMonthBirth)
					age--;// 当前日期在生日之前，年龄减一
			} else {
				age--;// 当前月份在生日之前，年龄减一
			}
		}
		return age;
	}

}
