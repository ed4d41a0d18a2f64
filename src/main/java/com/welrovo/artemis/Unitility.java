/*
 * Turns a millisecond timestamp string into the start of that calendar day in the default time
 * zone, returned as a string.
 */
package com.welrovo.artemis;

import android.app.NativeActivity;

import java.util.Calendar;

public class Unitility {
  private static final String TAG = "Unitility";

  public static String getUnixDayTime(NativeActivity activity, String value)
  {
    long unx_day_time = 0;
    long unx = Long.parseLong(value);
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(unx);
    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH);
    int day = calendar.get(Calendar.DATE);
    // Clearing first zeroes the hour, minute, second and millisecond before the date is set.
    calendar.clear();
    calendar.set(year, month, day);
    unx_day_time = calendar.getTimeInMillis();
    return Long.valueOf(unx_day_time).toString();
  }
}
