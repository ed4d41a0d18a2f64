/*
 * Exercises the News bridge under Robolectric: info_parse takes a news JSON followed by "<SPLIT>"
 * and a current time in milliseconds, and the getters read back the chosen entry.
 * actual_time_request fetches a URL asynchronously, and actual_time_get then reports the server's
 * time. A local HttpServer gives each path a fixed behaviour (success, 404, broken body, blocked
 * reply), and awaitResponse pumps the main looper until is_requesting reports "0". Results are
 * strings: "0" for success, "1" for malformed input, "2" when no entry qualifies.
 */
package com.welrovo.artemis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NativeActivity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
  /**
   * Appended to each list as the parse time: noon on 17 December 2026, local time, which is inside
   * entry 8's dates and after entry 2's end date.
   */
  private static final String NOW = "<SPLIT>" + millis(2026, 12, 17, 12, 0, 0);

  private NativeActivity activity;
  private HttpServer server;
  /**
   * Both "/" and "/slow" increment this, so it counts requests that reached the server.
   */
  private final AtomicInteger hits = new AtomicInteger();
  /**
   * Keeps the "/slow" handler blocked until a test or tearDown counts it down.
   */
  private final CountDownLatch release = new CountDownLatch(1);

  @Before
  public void setUp() throws Exception {
    // Built without running onCreate, so NativeActivity does not load a native library.
    activity = Robolectric.buildActivity(NativeActivity.class).get();
    // Port 0 takes a free port, and url reads the actual port back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      hits.incrementAndGet();
      // Length -1 sends no body, so the reply is only the status and the headers the server adds.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    // HttpServer routes by the longest matching prefix, so this path bypasses the counting "/"
    // handler.
    server.createContext("/missing", exchange -> {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    server.createContext("/cut", exchange -> {
      // Length 0 selects chunked encoding; throwing after three bytes ends the exchange without a
      // final chunk.
      exchange.sendResponseHeaders(200, 0);
      exchange.getResponseBody().write("abc".getBytes());
      exchange.getResponseBody().flush();
      throw new IllegalStateException("body cut short");
    });
    server.createContext("/slow", exchange -> {
      hits.incrementAndGet();
      try {
        // Blocks this handler thread so the first request stays in flight.
        release.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
  }

  @After
  public void tearDown() {
    // Frees a "/slow" handler that is still blocked before the server stops.
    release.countDown();
    server.stop(0);
  }

  private static long millis(int year, int month, int day, int hour, int minute, int second) {
    Calendar calendar = Calendar.getInstance();
    calendar.clear();
    // Calendar months are zero-based, hence month - 1; clear() leaves milliseconds at 0, so
    // millis(2026, 12, 1, 9, 30, 0) equals the parsed "2026/12/01/09/30/00".
    calendar.set(year, month - 1, day, hour, minute, second);
    return calendar.getTimeInMillis();
  }

  private static String entry(String id, String platform, String dates) {
    return "{\"id\":\"" + id + "\",\"platform\":\"" + platform + "\",\"title\":\"t" + id
        + "\",\"text\":\"b" + id + "\"" + dates + "}";
  }

  private static String list(String... entries) {
    return "{\"news_list\":[" + String.join(",", entries) + "]}";
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private void awaitResponse() throws InterruptedException {
    // At most 200 rounds of 25 ms, about five seconds; idling the main looper runs callbacks the
    // request posts.
    for (int i = 0; i < 200 && "1".equals(News.is_requesting(activity, "")); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(25);
    }
    // Fails the test if the request is still running after the wait.
    assertEquals("0", News.is_requesting(activity, ""));
  }

  @Test
  public void picksEntryAndReadsItBack() {
    String json = list(entry("8", "common",
        ",\"start_date\":\"2026/12/01/09/30/00\",\"end_date\":\"2026/12/31/23/59/59\""));

    assertEquals("0", News.info_parse(activity, json + NOW));
    assertEquals("8", News.id_get(activity, ""));
    assertEquals("t8", News.title_get(activity, ""));
    assertEquals("b8", News.body_get(activity, ""));
    assertEquals(String.valueOf(millis(2026, 12, 1, 9, 30, 0)), News.start_time_get(activity, ""));
    assertEquals(String.valueOf(millis(2026, 12, 31, 23, 59, 59)), News.end_time_get(activity, ""));
  }

  @Test
  public void skipsOtherPlatformsAndPassedEndDates() {
    // Entry 1 targets another platform and entry 2 ended a second before NOW, leaving 3 and 4; 3
    // is expected.
    String json = list(entry("1", "ios", ""),
        entry("2", "common", ",\"end_date\":\"2026/12/17/11/59/59\""),
        entry("3", "android", ""),
        entry("4", "common", ""));

    assertEquals("0", News.info_parse(activity, json + NOW));
    assertEquals("3", News.id_get(activity, ""));
    // An entry without end_date reports "0".
    assertEquals("0", News.end_time_get(activity, ""));
  }

  @Test
  public void nothingMatchesAtTimeZero() {
    assertEquals("2", News.info_parse(activity, list(entry("4", "common", "")) + "<SPLIT>0"));
  }

  @Test
  public void malformedJsonGivesOne() {
    assertEquals("1", News.info_parse(activity, "{\"news_list\":[" + NOW));
    assertEquals("1", News.info_parse(activity, "{\"news\":[]}" + NOW));
  }

  @Test
  public void actualTimeIsServersDate() throws Exception {
    // Truncated to whole seconds because the Date header has no milliseconds, e.g. 1234567 becomes
    // 1234000.
    long before = System.currentTimeMillis() / 1000 * 1000;

    assertEquals("0", News.actual_time_request(activity, url("/")));
    assertEquals("1", News.is_requesting(activity, ""));
    awaitResponse();

    long actual = Long.parseLong(News.actual_time_get(activity, ""));
    assertTrue(before <= actual && actual <= System.currentTimeMillis());
  }

  @Test
  public void failedRequestsLeaveTimeAtZero() throws Exception {
    // A success first makes the time non-zero, so each later "0" shows that a failure reset it.
    News.actual_time_request(activity, url("/"));
    awaitResponse();
    assertNotEquals("0", News.actual_time_get(activity, ""));

    News.actual_time_request(activity, url("/missing"));
    awaitResponse();
    assertEquals("0", News.actual_time_get(activity, ""));

    News.actual_time_request(activity, url("/cut"));
    awaitResponse();
    assertEquals("0", News.actual_time_get(activity, ""));

    News.actual_time_request(activity, "no url");
    awaitResponse();
    assertEquals("0", News.actual_time_get(activity, ""));
  }

  @Test
  public void secondRequestInFlightIsDropped() throws Exception {
    News.actual_time_request(activity, url("/slow"));
    // Sent while "/slow" is blocked; hits staying at 1 shows it never reached the server.
    News.actual_time_request(activity, url("/"));
    release.countDown();
    awaitResponse();

    assertEquals(1, hits.get());
    assertNotEquals("0", News.actual_time_get(activity, ""));
  }
}
