/*
 * Runs BackgroundFetchHeadlessTask.onFetch under Robolectric and checks what one fetch event
 * leaves behind: posted notifications, the strike history stored under com.strike4d.strikeMsg,
 * requests to a MockWebServer, and the TSBackgroundFetch log lines. Each test first picks a local
 * hour by changing the default time zone. It then writes the user's numbers, settings and API URL
 * into default SharedPreferences, queues the server's answer, and delivers a BGTask with id
 * task-1. JUnit builds a new instance per test, so the fields below are fresh in every test; only
 * the default time zone is global, and tearDown restores it.
 */
package com.dorbefen.cordova.backgroundfetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorbefen.tsbackgroundfetch.BGTask;
import com.strike4d.sg4d.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BackgroundFetchHeadlessTaskTest {
    /**
     * Used as every result's dn value and as the bracketed prefix of every expected message.
     */
    private static final String DRAW = "Wed 16/12/2026";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Captured when the test instance is built, before setLocalHour changes the zone, so tearDown
     * can restore the zone for later tests.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(savedZone);
        server.shutdown();
    }

    /** Makes the local hour {@code hour} by choosing the default time zone. */
    private static void setLocalHour(int hour) {
        // The offset is the wanted hour minus the current UTC hour. For example, at 15:00 UTC with
        // hour 20 the offset is 5, giving GMT+05:00.
        int offset = hour - (int) (System.currentTimeMillis() / 3_600_000L % 24);
        // Wraps the offset into -12..+14, the range of real GMT offsets. For example, hour 10 at
        // 23:00 UTC gives -13, which becomes +11, and 23 + 11 = 34, which is 10 o'clock.
        if (offset > 14) offset -= 24;
        if (offset < -12) offset += 24;
        // %+03d always writes a sign and two digits, so an offset of -7 becomes GMT-07:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    /**
     * myNumbers is inserted as raw JSON array text. apiUrl points at the mock server, so reading
     * its host and port also starts it. commit() writes synchronously, so onFetch sees the values.
     */
    private void savePrefs(String myNumbers, boolean strikeNotification, String language) {
        prefs.edit()
                .putString("com.strike4d.prefs", "{\"myNumbers\":" + myNumbers + ",\"settings\":{\"isStrikeNotification\":"
                        + strikeNotification + ",\"language\":{\"code\":\"" + language + "\"}}}")
                .putString("com.strike4d.apiUrl", "http://" + server.getHostName() + ":" + server.getPort())
                .commit();
    }

    /** One result entry: every prize field holds 0000 but those given as name, number pairs. */
    private static JSONObject draw(int isToday, String isLive, String... fields) throws Exception {
        // Each entry wraps its fields in fdData. isToday is a number and isLive is a string,
        // matching what the task is fed in every test.
        JSONObject fdData = new JSONObject().put("dn", DRAW).put("isToday", isToday).put("isLive", isLive);
        // The ten n, s and c fields are all filled, so no saved number strikes unless a test
        // overrides a field.
        for (int i = 1; i <= 10; i++) {
            fdData.put("n" + i, "0000").put("s" + i, "0000").put("c" + i, "0000");
        }
        // Fields are read as name, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            fdData.put(fields[i], fields[i + 1]);
        }
        return new JSONObject().put("fdData", fdData);
    }

    private void serve(JSONObject... draws) {
        // Each call queues exactly one response, so a test that runs two events must call serve
        // twice.
        server.enqueue(new MockResponse().setBody(new JSONArray(List.of(draws)).toString()));
    }

    private List<String> runEvent(boolean timedOut) {
        // Reset so the returned lines come only from this event. Any logged exception's message is
        // appended, which is how error texts are matched below.
        ShadowLog.reset();
        new BackgroundFetchHeadlessTask().onFetch(context, new BGTask("task-1", timedOut));
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TSBackgroundFetch")) {
            logs.add(item.msg + (item.throwable == null ? "" : " " + item.throwable.getMessage()));
        }
        return logs;
    }

    private List<String> postedTexts() {
        List<String> texts = new ArrayList<>();
        // Throws if a posted notification has no EXTRA_TEXT.
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            texts.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        return texts;
    }

    private List<String> history() throws Exception {
        // Returns an empty list when nothing has been stored yet.
        JSONArray history = new JSONArray(prefs.getString("com.strike4d.strikeMsg", "[]"));
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < history.length(); i++) {
            messages.add(history.getJSONObject(i).getString("msg"));
        }
        return messages;
    }

    private static void assertFinishedAfter(String lastLine, List<String> logs) {
        // Needs at least two log lines, or subList throws. The second assertion checks that finish
        // ran exactly once.
        assertEquals(List.of(lastLine, "- finish: task-1"), logs.subList(logs.size() - 2, logs.size()));
        assertEquals(1, logs.stream().filter(l -> l.startsWith("- finish")).count());
    }

    @Test
    public void eveningEventNotifiesEachStrikeAndKeepsIt() throws Exception {
        setLocalHour(20);
        // A p value of true lets digits match in any order. 1234 therefore strikes as 4321 in n1,
        // 5678 matches s3 exactly, and 1234 matches c10 exactly. 6785 in c1 is a reordering of
        // 8765, but that entry has p set to false, so it gives nothing.
        savePrefs("[{\"n\":\"1234\",\"p\":true},{\"n\":\"5678\"},{\"n\":\"8765\",\"p\":false}]", true, "en");
        serve(draw(1, "0", "n1", "4321", "s3", "5678", "c1", "6785", "c10", "1234"));

        List<String> logs = runEvent(false);

        List<String> expected = List.of("[" + DRAW + "][1ST] 4321 Strike !!", "[" + DRAW + "][Starter] 5678 Strike !!",
                "[" + DRAW + "][Conso] 1234 Strike !!");
        assertEquals(expected, postedTexts());
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            assertEquals("Number Strike", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals(MainActivity.class.getName(),
                    shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
            assertTrue(shadowOf(notification.contentIntent).isImmutable());
        }
        assertEquals(expected, history());
        // The results file path is appended to the stored apiUrl.
        assertEquals("/nocache/sg_4d_results.json", server.takeRequest().getPath());
        assertEquals("- finish: task-1", logs.get(logs.size() - 1));
    }

    @Test
    public void languageSetsLabelsAndSuffixAndOnlyFinishedDrawsOfTodayCount() throws Exception {
        setLocalHour(21);
        // Only the first entry counts: the second has isToday 0 and the third has isLive "1". The
        // same array is served once per run.
        JSONObject[] draws = {draw(1, "0", "n2", "1234"), draw(0, "0", "n1", "1234"), draw(1, "1", "n3", "1234")};
        savePrefs("[{\"n\":\"1234\"}]", true, "zh");
        serve(draws);
        runEvent(false);
        savePrefs("[{\"n\":\"1234\"}]", true, "ms");
        serve(draws);
        runEvent(false);

        // The ms run's text differs from the stored zh text, so it is kept as a new entry rather
        // than treated as already shown.
        assertEquals(List.of("[" + DRAW + "][二奖] 1234 中奖了 !!", "[" + DRAW + "][二奖] 1234 Strike !!"), history());
    }

    @Test
    public void strikeIsNotifiedOnlyOnce() throws Exception {
        setLocalHour(22);
        savePrefs("[{\"n\":\"1234\",\"p\":true},{\"n\":\"4321\"}]", true, "en");
        // Both saved numbers strike 4321 in n1, s1 and s2, yet only two messages appear, because
        // equal texts such as the two Starter lines are posted once.
        JSONObject results = draw(1, "0", "n1", "4321", "s1", "4321", "s2", "4321");
        serve(results);
        runEvent(false);
        List<String> expected = List.of("[" + DRAW + "][1ST] 4321 Strike !!", "[" + DRAW + "][Starter] 4321 Strike !!");
        assertEquals(expected, postedTexts());

        // Clearing notifications lets postedTexts see only the second run. Upper-casing the stored
        // history checks that the comparison with earlier messages ignores case.
        notificationManager.cancelAll();
        JSONArray upperCased = new JSONArray();
        for (String message : history()) {
            upperCased.put(new JSONObject().put("msg", message.toUpperCase()));
        }
        prefs.edit().putString("com.strike4d.strikeMsg", upperCased.toString()).commit();
        serve(results);
        List<String> logs = runEvent(false);

        assertTrue(postedTexts().isEmpty());
        assertEquals(2, history().size());
        assertTrue(logs.contains("Already Show Strike Msg Continuing-----"));
    }

    @Test
    public void failedOrUnexpectedResultsPostNothingAndFinish() throws Exception {
        setLocalHour(20);
        savePrefs("[{\"n\":\"1234\"}]", true, "en");
        // The first run gets an HTTP 500. The second gets a single object instead of an array.
        // Both must log an Error line and still finish.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("Internal Server Error"));
        server.enqueue(new MockResponse().setBody(draw(1, "0", "n1", "1234").toString()));
        for (int i = 0; i < 2; i++) {
            List<String> logs = runEvent(false);
            assertTrue(logs.get(logs.size() - 2).startsWith("Error>>> "));
            assertEquals("- finish: task-1", logs.get(logs.size() - 1));
        }
        // apiUrl still names the stopped server, so the request fails to connect.
        server.shutdown();
        assertFinishedAfter("Error>>> :  Url Api request error", runEvent(false));
        assertTrue(postedTexts().isEmpty());
        assertTrue(history().isEmpty());
    }

    @Test
    public void timedOutEventFinishesAtOnce() throws Exception {
        setLocalHour(20);
        savePrefs("[{\"n\":\"1234\"}]", true, "en");
        serve(draw(1, "0", "n1", "1234"));

        // A timed-out task only logs and finishes, with no request, even in the evening with valid
        // settings.
        assertEquals(List.of("My BackgroundFetchHeadlessTask TIMEOUT: task-1", "- finish: task-1"), runEvent(true));
        assertEquals(0, server.getRequestCount());
        assertTrue(postedTexts().isEmpty());
    }

    @Test
    public void eventOutsideTheEveningOnlyFinishes() throws Exception {
        setLocalHour(10);
        savePrefs("[{\"n\":\"1234\"}]", true, "en");
        serve(draw(1, "0", "n1", "1234"));

        assertFinishedAfter("Time is not right", runEvent(false));
        assertEquals(0, server.getRequestCount());
        assertTrue(postedTexts().isEmpty());
    }

    @Test
    public void eveningEventWithoutSettingsOrWithStrikesOffLogsAndFinishes() throws Exception {
        setLocalHour(20);
        // With no prefs saved at all, the task logs an Error line and finishes once.
        List<String> logs = runEvent(false);
        assertTrue(logs.get(logs.size() - 2).startsWith("Error>>> "));
        assertEquals(1, logs.stream().filter(l -> l.startsWith("- finish")).count());

        savePrefs("[{\"n\":\"1234\"}]", false, "en");
        serve(draw(1, "0", "n1", "1234"));
        assertFinishedAfter("Error>>> :  Strike option not enable,skipping check", runEvent(false));
        assertEquals(0, server.getRequestCount());
        assertTrue(postedTexts().isEmpty());
    }
}
