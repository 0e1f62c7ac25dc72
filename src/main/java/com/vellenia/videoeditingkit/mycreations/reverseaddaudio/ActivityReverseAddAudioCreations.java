package com.vellenia.videoeditingkit.mycreations.reverseaddaudio;

import android.app.Activity;

/**
 * Creations screen for videos with added music, opened from a finished add-music export.
 */
public class ActivityReverseAddAudioCreations extends Activity {
}
