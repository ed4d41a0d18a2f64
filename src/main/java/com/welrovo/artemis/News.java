/*
 * Static bridge methods that take an unused activity and a string and return a string. info_parse
 * picks the first news entry for "common" or "android" whose end time hasn't passed. It stores
 * that entry's fields in static slots, which the *_get methods then return. actual_time_request
 * starts an HttpConnector fetch whose callbacks set _actualTime and clear _requesting; the caller
 * polls is_requesting and then reads actual_time_get.
 */
package com.welrovo.artemis;

import android.app.NativeActivity;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class News {
  private static final boolean DEBUG_FLAG = false;
  private static final boolean ENABLE_DEBUG_LOG = false;
  private static final String LOG_TAG = News.class.getSimpleName();
  private static String _newsID;
  private static String _newsTitle;
  private static String _newsBody;
  private static String _newsStartTime;
  private static String _newsEndTime;
  private static String _actualTime;
  private static boolean _requesting;

  /**
   * Expects "year/month/day/hour/minute/second" in the default time zone, with a 1-based month
   * turned into Calendar's 0-based one. A non-number leaves the calendar cleared instead of using
   * the parsed time. Fewer than six parts throws, since only NumberFormatException is caught.
   */
  private static long getUNIXTimeFromFormat(String format) {
    String[] data = format.split("/");
    Calendar calendar = Calendar.getInstance();
    calendar.clear();
    try {
      int year = Integer.parseInt(data[0]);
      int month = Integer.parseInt(data[1]);
      int day = Integer.parseInt(data[2]);
      int hour = Integer.parseInt(data[3]);
      int minute = Integer.parseInt(data[4]);
      int second = Integer.parseInt(data[5]);
      calendar.set(year, month - 1, day, hour, minute, second);
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
    return calendar.getTimeInMillis();
  }

  /**
   * Returns 0 when the key is absent or can't be read as a string.
   */
  private static long getUNIXTimeFromKey(JSONObject jsonObj, String key) {
    long unx = 0;
    if (jsonObj.has(key)) {
      try {
        unx = getUNIXTimeFromFormat(jsonObj.getString(key));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return unx;
  }

  public static String info_parse(NativeActivity activity, String value) {
    debugLog("info_parse");
    // The input is JSON, then "<SPLIT>", then the current time in milliseconds. A missing or
    // non-numeric time throws out of this method instead of returning a code.
    String[] values = value.split("<SPLIT>");
    String jsonResult = values[0];
    long currentUNIXTime = Long.parseLong(values[1]);
    try {
      JSONObject jsonNews = new JSONObject(jsonResult);
      // Returns "0" when an entry is stored, "2" when none matches, and "1" on a JSON error.
      JSONArray jsonArray = jsonNews.getJSONArray("news_list");
      for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject jsonObj = jsonArray.getJSONObject(i);
        String platform = jsonObj.getString("platform");
        if (!platform.equals("common") && !platform.equals("android")) {
          continue;
        }

        long startDate = getUNIXTimeFromKey(jsonObj, "start_date");
        long endDate = getUNIXTimeFromKey(jsonObj, "end_date");
        // Only the end date is checked; the start date is stored but doesn't filter entries.
        if (!withinThePeriod(currentUNIXTime, endDate)) {
          continue;
        }

        // If a field is missing, earlier slots may already be overwritten and the result is "1".
        _newsID = jsonObj.getString("id");
        _newsTitle = jsonObj.getString("title");
        _newsBody = jsonObj.getString("text");
        _newsStartTime = Long.valueOf(startDate).toString();
        _newsEndTime = Long.valueOf(endDate).toString();

        debugLog(" id: " + _newsID + ", title: " + _newsTitle + ", body: " + _newsBody);
        return "0";
      }

      return "2";
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return "1";
  }

  public static String id_get(NativeActivity activity, String value) {
    debugLog("id_get");
    return _newsID;
  }

  public static String title_get(NativeActivity activity, String value) {
    debugLog("title_get");
    return _newsTitle;
  }

  public static String body_get(NativeActivity activity, String value) {
    debugLog("body_get");
    return _newsBody;
  }

  public static String start_time_get(NativeActivity activity, String value) {
    debugLog("start_time_get");
    return _newsStartTime;
  }

  public static String end_time_get(NativeActivity activity, String value) {
    debugLog("end_time_get");
    return _newsEndTime;
  }

  public static String actual_time_request(NativeActivity activity, String url) {
    debugLog("actual_time_request");
    // Set before begin. If begin refuses because a request is running, that earlier request's
    // callback clears _requesting.
    _requesting = true;
    _actualTime = null;
    HttpConnector.begin(url, new HttpConnector.Listener() {
      @Override
      public void onSuccess(String body, long requestTime) {
        debugLog("onSuccess");
        debugLog("result -> " + body + ", requestTime -> " + requestTime);
        // The server's Date header in milliseconds, or "0" when the header is absent.
        _actualTime = Long.valueOf(requestTime).toString();
        _requesting = false;
      }

      @Override
      public void onFailure(String reason, int responseCode) {
        debugLog("onFailure");
        debugLog("reason -> " + reason + ", responseCode -> " + responseCode);
        _requesting = false;
      }
    });

    // Always "0", even when begin dropped the request.
    return "0";
  }

  public static String actual_time_get(NativeActivity activity, String value) {
    debugLog("actual_time_get");
    // Returns "0" while pending, after a failure or before any request.
    return (null == _actualTime) ? "0" : _actualTime;
  }

  public static String is_requesting(NativeActivity activity, String value) {
    debugLog("is_requesting");
    return Integer.valueOf(_requesting ? 1 : 0).toString();
  }

  /**
   * A time of 0 never matches. An end of 0 or less means no end, so the check passes. For example,
   * time 1000 with end 500 gives false.
   */
  private static boolean withinThePeriod(long time, long endTime) {
    if (0 == time) {
      return false;
    }

    if (endTime <= 0) {
      endTime = time;
    }

    if (time <= endTime) {
      return true;
    }
    return false;
  }

  private static void debugLog(String message) {
    if (ENABLE_DEBUG_LOG) {
      Log.i(LOG_TAG, message);
    }
  }
}
