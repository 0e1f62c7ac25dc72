/*
 * showProgress draws AppFlags.progressVal once from onCreate and then reposts itself through
 * refresh every 500 ms on the handler. Polling therefore lasts only while the conversion flag
 * holds, and onDestroy drops any run still pending.
 */
package com.codeedifice.videoeditornew;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vellenia.videoeditingkit.R;

/**
 * Opened from the "Exporting Video..." notification. It shows AppFlags.progressVal while
 * AppFlags.isVideoConversionProgress is true, finishes when the export is over, and its Cancel
 * sets AppFlags.isVideoDeleteConversionProgress, which makes the running service stop.
 */
public class ActivityProgressShow extends Activity {
    ProgressBar progressBar;
    TextView txtProgress;
    /**
     * Created on the main thread, so refresh runs there and may touch the views.
     */
    Handler handler = new Handler();

    Runnable refresh = new Runnable() {
        public void run() {
            showProgress();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_show);
        progressBar = findViewById(R.id.progressBar);
        txtProgress = findViewById(R.id.txtProgress);
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppFlags.isVideoDeleteConversionProgress = true;
                finish();
            }
        });
        showProgress();
    }

    private void showProgress() {
        progressBar.setProgress(AppFlags.progressVal);
        txtProgress.setText(getString(R.string.progress_percent, AppFlags.progressVal));
        // The check comes after the redraw, so the last value is shown before finish; a flag
        // already false at onCreate closes the screen after one draw.
        if (AppFlags.isVideoConversionProgress) {
            handler.postDelayed(refresh, 500);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Without this, a run posted before finish would still fire on the destroyed screen.
        handler.removeCallbacks(refresh);
        super.onDestroy();
    }
}
