package com.vellenia.videoeditingkit.mycreations.rotateflip;

import android.app.Activity;

/**
 * Creations screen for rotated and flipped videos, opened from a finished rotate or flip export.
 */
public class ActivityRotateFlipCreations extends Activity {
}
