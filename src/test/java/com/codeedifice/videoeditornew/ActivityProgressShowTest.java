/*
 * Drives the progress screen two ways: by setting the shared flags directly and stepping the main
 * looper, and against a real trim-mute export whose progress it waits on before pressing Cancel.
 * Because AppFlags is static and outlives each test, the first test clears what it raised. The
 * second expects the job itself to have cleared both flags.
 */
package com.codeedifice.videoeditornew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vellenia.videoeditingkit.R;
import com.vellenia.videoeditingkit.services.ServiceVideoTrimMute;
import com.vellenia.videoeditingkit.services.Videos;

import java.io.File;
import java.time.Duration;

import media.MediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class ActivityProgressShowTest {

    @Test
    public void showsAndFollowsTheProgressAndCancels() {
        AppFlags.isVideoConversionProgress = true;
        AppFlags.progressVal = 42;

        ActivityProgressShow screen = Robolectric.setupActivity(ActivityProgressShow.class);
        TextView text = screen.findViewById(R.id.txtProgress);
        ProgressBar bar = screen.findViewById(R.id.progressBar);
        assertEquals("42%", text.getText().toString());
        assertEquals(42, bar.getProgress());

        AppFlags.progressVal = 60;
        // A second of main-looper time runs the 500 ms refresh at 500 and again at 1000, so the
        // label picks up the new 60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("60%", text.getText().toString());
        assertEquals(60, bar.getProgress());

        screen.findViewById(R.id.btnCancel).performClick();
        assertTrue(AppFlags.isVideoDeleteConversionProgress);
        assertTrue(screen.isFinishing());
        // Reset by hand, or later tests would start with an export seemingly running and a cancel
        // pending.
        AppFlags.isVideoConversionProgress = false;
        AppFlags.isVideoDeleteConversionProgress = false;
    }

    @Test
    public void cancelStopsARunningExportAndDeletesItsFile() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        String video = Videos.video(320, 240, 8, true);
        AppFlags.progressVal = 0;

        IntentServiceController<ServiceVideoTrimMute> export = Videos.start(ServiceVideoTrimMute.class,
                Videos.trim(video, 0, 8000).putExtra("isOrignalSound", true));
        // The job runs on its service looper's own thread, so progress rises while this thread
        // sleeps; waiting for 10% of an 8 s clip puts Cancel mid-export.
        long deadline = System.currentTimeMillis() + 60000;
        while (AppFlags.progressVal < 10 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Taken now, while strname names the file being written, so the test can check afterwards
        // that this same file is gone.
        File partial = new File(AppFlags.strname);
        assertTrue(AppFlags.isVideoConversionProgress);
        ActivityProgressShow screen = Robolectric.setupActivity(ActivityProgressShow.class);
        screen.findViewById(R.id.btnCancel).performClick();
        // Idling the service looper returns only once the cancelled job has ended, so the checks
        // below see its final state.
        Videos.await(export);

        assertTrue(AppFlags.progressVal < 100);
        assertFalse(partial.exists());
        assertFalse(AppFlags.isVideoConversionProgress);
        assertFalse(AppFlags.isVideoDeleteConversionProgress);
    }
}
