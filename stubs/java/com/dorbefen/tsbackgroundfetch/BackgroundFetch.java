// Stand-in for the background-fetch library's scheduler (the host that delivers fetch events):
// finishing a task only logs its id under the library's tag.
package com.dorbefen.tsbackgroundfetch;

import android.content.Context;
import android.util.Log;

public class BackgroundFetch {
    private static final BackgroundFetch INSTANCE = new BackgroundFetch();

    public static BackgroundFetch getInstance(Context context) {
        return INSTANCE;
    }

    public void finish(String taskId) {
        Log.d("TSBackgroundFetch", "- finish: " + taskId);
    }
}
