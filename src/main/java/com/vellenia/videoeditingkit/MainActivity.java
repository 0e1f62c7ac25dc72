package com.vellenia.videoeditingkit;

import android.app.Activity;

/**
 * The app's main screen, parent of the creations screens in a finished export's back stack.
 */
public class MainActivity extends Activity {
}
