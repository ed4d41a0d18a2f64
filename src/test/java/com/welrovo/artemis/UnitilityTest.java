/*
 * Checks that Unitility.getUnixDayTime maps a millisecond timestamp string to the start of that
 * day in local time.
 */
package com.welrovo.artemis;

import static org.junit.Assert.assertEquals;

import android.app.NativeActivity;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitilityTest {

  @Test
  public void dayTimeIsLocalMidnight() {
    NativeActivity activity = Robolectric.buildActivity(NativeActivity.class).get();
    Calendar calendar = Calendar.getInstance();
    calendar.clear();
    calendar.set(2026, Calendar.DECEMBER, 17, 15, 30, 10);
    calendar.set(Calendar.MILLISECOND, 250);
    String value = String.valueOf(calendar.getTimeInMillis());
    // Reuses the calendar, reset to midnight: 15:30:10.250 on 17 December 2026 should map to
    // 00:00:00.000 that day, and the MILLISECOND reset clears the 250.
    calendar.set(2026, Calendar.DECEMBER, 17, 0, 0, 0);
    calendar.set(Calendar.MILLISECOND, 0);

    assertEquals(String.valueOf(calendar.getTimeInMillis()),
        Unitility.getUnixDayTime(activity, value));
  }
}
