/*
 * Delivers one fetch event to BackgroundFetchHeadlessTask from the command line and prints what it
 * left behind. Preferences come from a JSON file, and the time zone and task fields come from
 * system properties. Robolectric's log is echoed to standard output while the event runs.
 * Afterwards the test prints each posted notification and the stored strike history. Without
 * -Dprefs, preferences stay empty.
 */
package com.dorbefen.cordova.backgroundfetch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorbefen.tsbackgroundfetch.BGTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the background-fetch plug-in's part: delivers one fetch event to the task.
 * mvn -q test -Dtest=FetchEventExample -Dprefs=FILE [-Dtz=ZONE] [-DtaskId=ID] [-DtimedOut=true]
 */
@RunWith(RobolectricTestRunner.class)
public class FetchEventExample {
    @Test
    public void deliverOneEvent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String prefsFile = System.getProperty("prefs");
        if (prefsFile != null) {
            // Each top-level key becomes one string preference. Objects, arrays and numbers are
            // stored as their JSON text, so com.strike4d.prefs can be given as a nested object.
            JSONObject saved = new JSONObject(Files.readString(Path.of(prefsFile)));
            SharedPreferences.Editor editor = prefs.edit();
            for (Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
                String key = keys.next();
                editor.putString(key, saved.get(key).toString());
            }
            editor.commit();
        }
        if (System.getProperty("tz") != null) {
            // An ID that Java does not recognise gives GMT rather than an error.
            TimeZone.setDefault(TimeZone.getTimeZone(System.getProperty("tz")));
        }

        ShadowLog.stream = System.out;
        // parseBoolean treats anything other than true, in any case, as false.
        new BackgroundFetchHeadlessTask().onFetch(context, new BGTask(System.getProperty("taskId", "fetch-1"),
                Boolean.parseBoolean(System.getProperty("timedOut", "false"))));
        ShadowLog.stream = null;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification without a contentIntent would throw here.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | tap opens "
                    + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        // Prints [] when no strike has been stored.
        System.out.println("com.strike4d.strikeMsg: " + prefs.getString("com.strike4d.strikeMsg", "[]"));
    }
}
