package com.strike4d.sg4d;

import android.app.Activity;

/** The app's launcher activity, which a strike notification's tap opens. */
public class MainActivity extends Activity {
}
