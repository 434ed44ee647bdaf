/*
 * Runs a background fetch that, only during the local hours 19 to 23, reads the user's saved
 * numbers and settings from the default shared preferences, downloads a JSON result list over
 * HTTP, and posts a notification for each saved number found in a prize field of a qualifying
 * result entry. onFetch drives the whole flow. It expands numbers flagged for permutation through
 * getPermutation, builds each message text with getWinningMsg, and skips messages already recorded
 * in a history array kept in preferences, so a later run does not notify twice. Newly shown
 * messages are appended to that history and written back. Both the timeout path and the normal
 * path end by calling finish with the task id.
 */
package com.dorbefen.cordova.backgroundfetch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.strike4d.sg4d.MainActivity;
import com.strike4d.sg4d.R;
import com.dorbefen.tsbackgroundfetch.BGTask;
import com.dorbefen.tsbackgroundfetch.BackgroundFetch;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements HeadlessTask and holds no fields, so each invocation works only from preferences,
 * resources and the network response.
 */
public class BackgroundFetchHeadlessTask implements HeadlessTask {
    @Override
    public void onFetch(Context context, BGTask task) {
        // Permitting everything in the thread policy stops StrictMode from flagging the blocking
        // network call and the preference disk I/O that onFetch performs on the calling thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        String taskId = task.getTaskId();

        // A timed-out task is only logged and finished, with no fetch work attempted. Returning
        // here keeps finish from being called a second time at the end of the method.
        if (task.getTimedOut()) {
            Log.d("TSBackgroundFetch", "My BackgroundFetchHeadlessTask TIMEOUT: " + taskId);
            BackgroundFetch.getInstance(context).finish(taskId);
            return;
        }
        Log.d("TSBackgroundFetch", "My BackgroundFetchHeadlessTask:  onFetch: " + taskId);


        // SimpleDateFormat uses the device's default time zone and pads the hour to two digits, so
        // 7 p.m. gives "19" and 9 a.m. gives "09".
        Date now = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("HH"); // 24 hour clock
        String hour = formatter.format(now);

        // Only the strings "19" to "23" pass, so checks run from 19:00 to 23:59 local time. Any
        // other hour only writes a log line before finish.
        if(hour.equalsIgnoreCase("19") || hour.equalsIgnoreCase("20") || hour.equalsIgnoreCase("21") || hour.equalsIgnoreCase("22") || hour.equalsIgnoreCase("23") ){

        try {
            SharedPreferences sharedPrefs;
            SharedPreferences.Editor editor;
            String packageName = context.getPackageName();
            // getIdentifier returns 0 when no XML resource named apppreferences exists, so
            // defaults are applied only when it does. The false argument keeps defaults from being
            // re-read once they have been applied before.
            int resid = context.getResources().getIdentifier("apppreferences", "xml", packageName);

            if(resid > 0) {
                PreferenceManager.setDefaultValues(context, resid, false);
            }

            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Both values stay empty when the prefs key is absent. Parsing the empty mySetting
            // below then throws a JSONException, which reaches the outer catch and ends the run
            // with a log line.
            String mySetting = "";
            String str_myNumber = "";

            if (sharedPrefs.contains("com.strike4d.prefs")) {
                Map<String, ?> allPrefs = sharedPrefs.getAll();

                Object st4dPrefsVal = allPrefs.get("com.strike4d.prefs");

                // The stored value is JSON text. Its myNumbers and settings members are read with
                // getString and parsed again further down.
                JSONObject jObject = new JSONObject(st4dPrefsVal.toString());

                str_myNumber = jObject.getString("myNumbers");
                mySetting = jObject.getString("settings");
            }

            JSONObject settingObj = new JSONObject(mySetting);
            JSONObject nestedLang = settingObj.getJSONObject("language");

            // When isStrikeNotification is false, the code throws so that the skip reason is
            // logged through the same catch as errors.
            if (settingObj.getBoolean("isStrikeNotification")) {

                JSONArray strikeNumHistoryArray = new JSONArray();
                // Starts empty when no history is stored, so on a first run every match counts as
                // new.
                if (sharedPrefs.contains("com.strike4d.strikeMsg")) {
                    Map<String, ?> allPrefs = sharedPrefs.getAll();
                    Object strikeMsgPrefsVal = allPrefs.get("com.strike4d.strikeMsg");
                    strikeNumHistoryArray = new JSONArray(strikeMsgPrefsVal.toString());
                }
                Log.d("TSBackgroundFetch", "strikeNumHistoryArray val : " + strikeNumHistoryArray.toString());

                JSONArray myNumberObjArray = new JSONArray(str_myNumber);

                // This code decides both the prize label and the message suffix in getWinningMsg.
                String language = nestedLang.getString("code");

                Log.d("TSBackgroundFetch", "myNumbers val : " + myNumberObjArray.toString());

                List<String> myNumberList = new ArrayList<String>();
                // Each entry supplies a number under key n. When the optional key p is true, every
                // ordering of its characters is added instead of n itself. For example, "123" with
                // p true adds 123, 213, 231, 132, 312 and 321, in that order.
                for (int i = 0; i < myNumberObjArray.length(); i++) {
                    JSONObject tmpJsonObj = myNumberObjArray.getJSONObject(i);
                    String n = tmpJsonObj.getString("n");
                    boolean p = tmpJsonObj.has("p") ? tmpJsonObj.getBoolean("p") : false;
                    if (p) {
                        myNumberList.addAll(getPermutation(n));
                    } else {
                        myNumberList.add(n);
                    }
                }

                // Repeated digits make getPermutation return duplicates, and separate entries can
                // overlap. For example, "112" yields six strings but only three distinct ones.
                // distinct keeps the first occurrence of each string in list order.
                myNumberList = myNumberList.stream().distinct().collect(Collectors.toList());

                Log.d("TSBackgroundFetch", "myNumberList after permutation val : " + myNumberList.toString());

                OkHttpClient client = new OkHttpClient();
                // The base URL comes from preferences when one is stored, otherwise from the
                // built-in default. The fixed path is appended directly after it.
                String baseurl = sharedPrefs.getString("com.strike4d.apiUrl", "https://app.results-api.example");
                String apiUrl = baseurl + "/nocache/sg_4d_results.json";

                Request request = new Request.Builder()
                        .url(apiUrl)
                        .build();

                    // execute blocks this thread until a response arrives, and try-with-resources
                    // closes the response afterwards. An IOException is rethrown as a plain
                    // Exception so it reaches the outer catch and is only logged.
                    try (Response response = client.newCall(request).execute()) {

                        String responseBody = response.body().string();

                        if(response != null) {


                            // The body must be a JSON array. Anything else makes JSONArray throw,
                            // and the run ends in the outer catch.
                            JSONArray resultArray = new JSONArray(responseBody);

                            List<String> winningMsgList = new ArrayList<String>();

                            for(int l = 0; l < resultArray.length(); l++) {
                                JSONObject innerJsonObj = resultArray.getJSONObject(l);
                                JSONObject fdData = innerJsonObj.getJSONObject("fdData");

                                // An entry is checked only when its fdData has isToday equal to 1
                                // and isLive other than "1". Any other entry produces no messages.
                                if (fdData.getInt("isToday") == 1 && !fdData.getString("isLive").equals("1")) {
                                    // Each prize field is compared by exact string match with the
                                    // expanded list, so saved numbers must be formatted as the
                                    // results are, leading zeros included. Keys n1 to n3 use prize
                                    // codes 1 to 3, s1 to s10 use code 4, and c1 to c10 use code
                                    // 5. The dn value fills the drawDate argument. A missing key
                                    // throws JSONException and abandons the whole run.
                                    if (myNumberList.contains(fdData.getString("n1"))) {
                                        winningMsgList.add(getWinningMsg(fdData.getString("n1"), "1", language, fdData.getString("dn")));
                                    }
                                    if (myNumberList.contains(fdData.getString("n2"))) {
                                        winningMsgList.add(getWinningMsg(fdData.getString("n2"), "2", language, fdData.getString("dn")));
                                    }
                                    if (myNumberList.contains(fdData.getString("n3"))) {
                                        winningMsgList.add(getWinningMsg(fdData.getString("n3"), "3", language, fdData.getString("dn")));
                                    }
                                    if (myNumberList.contains(fdData.getString("s1"))) {
                                        winningMsgList.add(getWinningMsg(fdData.getString("s1"), "4", language, fdData.getString("dn")));
                                    }
                                    if (myNumberList.contains(fdData.getString("s2"))) {
                                        winningMsgList.add(getWinningMsg(fdData.getString("s2"), "4", language, fdData.getString("dn")));
                                    }
                                    if (myNumberList.contains(fdData.getString("s3"))) {
                                        winningMsgList.add(getWinningMsg(fdData.getString("s3"), "4", language, fdData.getString("dn")));
                                    }
                                    if (myNumberList.contains(fdData.getString("s4"))) {
                                        winningMsgList.add(getWinningMsg(fdData.getString("s4"), "4", language, fdData.getString("dn")));
                                    }
                                    if (myNumberList.contains(fdData.getString("s5"))) {
                                        winningMsgList.add(getWinningMsg(fdData.getString("s5"), "4", language, fdData.getString("dn")));
                                    }
                                    if (myNumberList.contains(fdData.getString("s6"))) {
                                        winningMsgList.add(getWinningMsg(fdData.getString("s6"), "4", language, fdData.getString("dn")));
                                    }
                                    if (myNumberList.contains(fdData.getString("s7"))) {
                                        winningMsgList.add(getWinningMsg(fdData.getString("s7"), "4", language, fdData.getString("dn")));
                                    }
                                    if (myNumberList.contains(fdData.getString("s8"))) {
                                        winningMsgList.add(getWinningMsg(fdData.getString("s8"), "4", language, fdData.getString("dn")));
                                    }
                                    if (myNumberList.contains(fdData.getString("s9"))) {
                                        winningMsgList.add(getWinningMsg(fdData.getString("s9"), "4", language, fdData.getString("dn")));
                                    }
                                    if (myNumberList.contains(fdData.getString("s10"))) {
                                        winningMsgList.add(getWinningMsg(fdData.getString("s10"), "4", language, fdData.getString("dn")));
                                    }
                                    if (myNumberList.contains(fdData.getString("c1"))) {
                                        winningMsgList.add(getWinningMsg(fdData.getString("c1"), "5", language, fdData.getString("dn")));
                                    }
                                    if (myNumberList.contains(fdData.getString("c2"))) {
                                        winningMsgList.add(getWinningMsg(fdData.getString("c2"), "5", language, fdData.getString("dn")));
                                    }
                                    if (myNumberList.contains(fdData.getString("c3"))) {
                                        winningMsgList.add(getWinningMsg(fdData.getString("c3"), "5", language, fdData.getString("dn")));
                                    }
                                    if (myNumberList.contains(fdData.getString("c4"))) {
                                        winningMsgList.add(getWinningMsg(fdData.getString("c4"), "5", language, fdData.getString("dn")));
                                    }
                                    if (myNumberList.contains(fdData.getString("c5"))) {
                                        winningMsgList.add(getWinningMsg(fdData.getString("c5"), "5", language, fdData.getString("dn")));
                                    }
                                    if (myNumberList.contains(fdData.getString("c6"))) {
                                        winningMsgList.add(getWinningMsg(fdData.getString("c6"), "5", language, fdData.getString("dn")));
                                    }
                                    if (myNumberList.contains(fdData.getString("c7"))) {
                                        winningMsgList.add(getWinningMsg(fdData.getString("c7"), "5", language, fdData.getString("dn")));
                                    }
                                    if (myNumberList.contains(fdData.getString("c8"))) {
                                        winningMsgList.add(getWinningMsg(fdData.getString("c8"), "5", language, fdData.getString("dn")));
                                    }
                                    if (myNumberList.contains(fdData.getString("c9"))) {
                                        winningMsgList.add(getWinningMsg(fdData.getString("c9"), "5", language, fdData.getString("dn")));
                                    }
                                    if (myNumberList.contains(fdData.getString("c10"))) {
                                        winningMsgList.add(getWinningMsg(fdData.getString("c10"), "5", language, fdData.getString("dn")));
                                    }
                                }
                            }

                            // Messages are produced in result order, then field order. Duplicates
                            // are possible when one number appears in two fields that share a
                            // prize code.
                            boolean hasWinningMsg = winningMsgList.size() > 0;

                            if(hasWinningMsg) {

                                // Each candidate is compared case-insensitively with the msg of
                                // every history entry and skipped on a match. Shown messages are
                                // appended to the same array inside this loop, so an identical
                                // message later in the list is skipped too.
                                for (int k = 0; k < winningMsgList.size(); k++) {
                                    //check Winning MSG is not in Strike MSG
                                    boolean isStrikeMsgContinue = false;
                                    for (int j = 0; j < strikeNumHistoryArray.length(); j++) {
                                        JSONObject strikeJsonObj = strikeNumHistoryArray.getJSONObject(j);
                                        String strikeMsg = strikeJsonObj.getString("msg");

                                        if (strikeMsg.equalsIgnoreCase(winningMsgList.get(k))) {
                                            Log.d("TSBackgroundFetch", "Already Show Strike Msg Continuing-----");
                                            isStrikeMsgContinue = true;
                                            break;
                                        }

                                    }

                                    if (isStrikeMsgContinue) continue;

                                    //Send Notification
                                    NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                                    // The channel id comes from the position k, not from the
                                    // message. A later run therefore reuses the same ids, and
                                    // re-creating an existing id does not add another channel.
                                    String channel_id = "strike4d_id-" + k;
                                    NotificationChannel channel = new NotificationChannel(channel_id,
                                            "My Notifications",
                                            NotificationManager.IMPORTANCE_HIGH);
                                    channel.setDescription("Winning Number");
                                    channel.enableLights(true);
                                    channel.enableVibration(true);
                                    notificationManager.createNotificationChannel(channel);

                                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channel_id);
                                    Intent mainActIntent = new Intent(context, MainActivity.class);
                                    // Request code 0 with FLAG_UPDATE_CURRENT gives every
                                    // notification the same PendingIntent, which opens
                                    // MainActivity.
                                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainActIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                                    mBuilder.setAutoCancel(true)
                                            .setDefaults(Notification.DEFAULT_ALL)
                                            .setWhen(System.currentTimeMillis())
                                            .setSmallIcon(R.mipmap.ic_launcher)
                                            .setTicker("4D Strike")
                                            .setContentTitle("Number Strike")
                                            .setContentText(winningMsgList.get(k))
                                            .setContentInfo("Info")
                                            .setContentIntent(pendingIntent);

                                    // The notification id is k, the message's index in this run's
                                    // list. A message at the same index in a later run replaces a
                                    // notification with that id that is still showing.
                                    notificationManager.notify(k, mBuilder.build());

                                    // Each entry records the current time in milliseconds and the
                                    // exact message text. Nothing in this method removes entries,
                                    // so the history grows with each newly shown match.
                                    JSONObject tmpStrikeMsgObj = new JSONObject();
                                    tmpStrikeMsgObj.put("time", System.currentTimeMillis());
                                    tmpStrikeMsgObj.put("msg", winningMsgList.get(k));
                                    strikeNumHistoryArray.put(tmpStrikeMsgObj);
                                }
                                //store in Strike Msg
                                editor = sharedPrefs.edit();
                                editor.putString("com.strike4d.strikeMsg", strikeNumHistoryArray.toString());
                                // commit writes synchronously. It runs whenever at least one
                                // message matched, even if all were already in the history, in
                                // which case the unchanged array is written again.
                                editor.commit();
                            }

                        }else{
                            throw new Exception("Url Api request error");
                        }

                    }catch (IOException e){
                        throw new Exception("Url Api request error");
                    }
            }else{
                throw new Exception("Strike option not enable,skipping check");
            }

        } catch (Exception e) {
            // Parsing errors, network errors and the disabled-setting case all end up here and are
            // only logged. Control then falls through to finish.
            Log.d("TSBackgroundFetch", "Error>>> : ", e);
        }
        } else {
            Log.d("TSBackgroundFetch", "Time is not right");
        }

        // Reached from both the in-window and out-of-window branches, so the scheduler is told the
        // task has ended either way.
        BackgroundFetch.getInstance(context).finish(taskId);
    }

    /**
     * Builds "[drawDate][label] number" followed by a suffix. English labels are used only when
     * language is "en", and an unknown prizeCode leaves the label empty. The suffix is chosen by a
     * separate test on "zh", so a code such as "fr" gets the non-English label with the English
     * suffix. For example, ("1234", "4", "en", "X") gives "[X][Starter] 1234 Strike !!". History
     * matching compares this exact text, so changing the format makes older history entries stop
     * matching.
     */
    private String getWinningMsg(String winnNum, String prizeCode, String language, String drawDate) {
        String winningPrize = "";
        switch (prizeCode) {
            case "1" :
                winningPrize = language.equalsIgnoreCase("en") ? "1ST" : "一奖";
                break;
            case "2" :
                winningPrize = language.equalsIgnoreCase("en") ? "2ND" : "二奖";
                break;
            case "3" :
                winningPrize = language.equalsIgnoreCase("en") ? "3RD" : "三奖";
                break;
            case "4" :
                winningPrize = language.equalsIgnoreCase("en") ? "Starter" : "入围";
                break;
            case "5" :
                winningPrize = language.equalsIgnoreCase("en") ? "Conso" : "安慰";
                break;
        }
        String strMsg = "";
        if(language.equalsIgnoreCase("zh")) {
            strMsg = "["+drawDate+"]["+ winningPrize +"] " + winnNum + " 中奖了 !!";
        }else {
            strMsg = "["+drawDate+"]["+ winningPrize +"] " + winnNum + " Strike !!";
        }

        Log.d("TSBackgroundFetch", "Getting Winning Msg : " + strMsg);
        return strMsg;
    }

    /**
     * Recursively takes the first character and inserts it at every position of each ordering of
     * the remainder. The empty string yields a list holding one empty string, and null returns
     * null. A string of length L gives L! results, duplicates included; for example, 4 digits give
     * 24 strings.
     */
    private static List<String> getPermutation(String string) {
        List<String> permutations = new ArrayList<>();
        if (string == null) {
            return null;
        } else if (string.length() == 0) {
            permutations.add("");
            return permutations;
        }
        char first = string.charAt(0);
        String remainder = string.substring(1);
        for (String word : getPermutation(remainder)) {
            for (int index = 0; index <= word.length(); ++index) {
                String temp = word.substring(0, index) + first +
                        word.substring(index);
                permutations.add(temp);
            }
        }
        return permutations;
    }

    /**
     * Cuts input into consecutive pieces of charCount characters, with the last piece shorter when
     * the length is not a multiple. For example, "12345" with 2 gives "12", "34" and "5". An empty
     * input gives an empty array.
     */
    private static String[] splitAfterNChars(String input, int charCount)
    {
        List<String> split = new ArrayList<String>();

        int endIndex = input.length();
        int startIndex = 0;

        while(startIndex < endIndex)
        {
            split.add(input.substring(startIndex, Math.min(endIndex, startIndex + charCount)));
            startIndex += charCount;
        }

        return split.toArray(new String[0]);
    }
}
