package com.dorbefen.cordova.backgroundfetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.dorbefen.tsbackgroundfetch.BGTask;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BackgroundFetchHeadlessTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TimeZone savedZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /** Makes the local hour {@code hour} by choosing the default time zone. */
    private static void setLocalHour(int hour) {
        int offset = hour - (int) (System.currentTimeMillis() / 3_600_000L % 24);
        if (offset > 14) offset -= 24;
        if (offset < -12) offset += 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    private void savePrefs(String settings) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("com.strike4d.prefs", "{\"myNumbers\":[{\"n\":\"1234\",\"p\":true}],\"settings\":" + settings + "}")
                .commit();
    }

    private List<String> runEvent(boolean timedOut) {
        new BackgroundFetchHeadlessTask().onFetch(context, new BGTask("task-1", timedOut));
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TSBackgroundFetch")) {
            logs.add(item.msg + (item.throwable == null ? "" : " " + item.throwable.getMessage()));
        }
        return logs;
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void assertFinishedOnce(List<String> logs) {
        assertEquals("- finish: task-1", logs.get(logs.size() - 1));
        assertEquals(1, logs.stream().filter(l -> l.startsWith("- finish")).count());
    }

    @Test
    public void timedOutEventFinishesAtOnce() {
        setLocalHour(20);
        savePrefs("{\"isStrikeNotification\":true,\"language\":{\"code\":\"en\"}}");
        List<String> logs = runEvent(true);
        assertEquals(List.of("My BackgroundFetchHeadlessTask TIMEOUT: task-1", "- finish: task-1"), logs);
        assertTrue(posted().isEmpty());
    }

    @Test
    public void eventOutsideTheEveningOnlyFinishes() {
        setLocalHour(10);
        savePrefs("{\"isStrikeNotification\":true,\"language\":{\"code\":\"en\"}}");
        List<String> logs = runEvent(false);
        assertEquals("Time is not right", logs.get(logs.size() - 2));
        assertFinishedOnce(logs);
        assertTrue(posted().isEmpty());
    }

    @Test
    public void eveningEventWithoutSettingsOrWithStrikesOffLogsAndFinishes() {
        setLocalHour(20);
        List<String> logs = runEvent(false);
        assertTrue(logs.get(logs.size() - 2).startsWith("Error>>> "));
        assertFinishedOnce(logs);

        ShadowLog.reset();
        savePrefs("{\"isStrikeNotification\":false,\"language\":{\"code\":\"en\"}}");
        logs = runEvent(false);
        assertEquals("Error>>> :  Strike option not enable,skipping check", logs.get(logs.size() - 2));
        assertFinishedOnce(logs);
        assertTrue(posted().isEmpty());
    }
}
