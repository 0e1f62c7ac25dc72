package com.vellenia.videoeditingkit.mycreations.resizesquare;

import android.app.Activity;

/**
 * Creations screen for resized videos, opened from a finished resize export.
 */
public class ActivityResizeSquareCreations extends Activity {
}
