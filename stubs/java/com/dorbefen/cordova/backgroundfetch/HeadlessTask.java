// Stand-in for the background-fetch plug-in's interface that a headless task implements;
// the plug-in itself is the host and is not part of this project.
package com.dorbefen.cordova.backgroundfetch;

import android.content.Context;

import com.dorbefen.tsbackgroundfetch.BGTask;

public interface HeadlessTask {
    void onFetch(Context context, BGTask task);
}
