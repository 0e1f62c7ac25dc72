package com.vellenia.videoeditingkit.mycreations.trimmute;

import android.app.Activity;

/**
 * Creations screen for trimmed and muted videos, opened from a finished trim or mute export.
 */
public class ActivityTrimMuteCreations extends Activity {
}
