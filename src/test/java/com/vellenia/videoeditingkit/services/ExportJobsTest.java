/*
 * Runs each export service end to end on small generated clips and checks the written file through
 * Videos.read: its folder, frame size, length from the frame count, sound, and the colours of the
 * first frame's quarters, which reveal mirroring, turning and scaling. Later tests pin rules
 * shared by all jobs and check that unreadable sources and late music offsets still end the job.
 * Every read decodes whatever AppFlags.strname names, so each read must follow its own export
 * before the next one starts.
 */
package com.vellenia.videoeditingkit.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.codeedifice.videoeditornew.ActivityProgressShow;
import com.codeedifice.videoeditornew.AppFlags;

import java.io.File;
import java.util.List;

import media.MediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Each job, started as Android starts it: an Intent to its service, then the export awaited on
 * the service's own looper. Quarters read top left, top right, bottom left, bottom right; the
 * input's are red, green, blue, white.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportJobsTest {

    @Test
    public void trimKeepsTheRangeAndTheSound() throws Exception {
        String video = Videos.video(320, 240, 3, true);

        Videos.export(ServiceVideoTrimMute.class,
                Videos.trim(video, 500, 2000).putExtra("isOrignalSound", true));

        Videos.Export out = Videos.read();
        assertEquals("MyTrimVideo", out.folder());
        assertEquals(320, out.width);
        assertEquals(240, out.height);
        // 500 to 2000 ms is 1.5 s, 36 frames at 24 fps, so 1,500,000 µs within 100,000 (about two
        // frames); the sound must end near the same point.
        assertEquals(1500000, out.videoLength(), 100000);
        assertTrue(out.audioChannels > 0);
        assertEquals(1500000, out.audioEnd, 200000);
    }

    @Test
    public void muteDropsTheSound() throws Exception {
        String video = Videos.video(320, 240, 3, true);

        // Without the isOrignalSound extra the job is expected to take the mute path, writing to
        // MyMuteVideo with no audio stream.
        Videos.export(ServiceVideoTrimMute.class, Videos.trim(video, 0, 1000));

        Videos.Export out = Videos.read();
        assertEquals("MyMuteVideo", out.folder());
        assertEquals(0, out.audioChannels);
        assertEquals(1000000, out.videoLength(), 100000);
    }

    @Test
    public void flipMirrorsLeftRightAt90AndTopBottomAt180() throws Exception {
        String video = Videos.video(320, 240, 1, false);

        Videos.export(ServiceVideoFlip.class, Videos.trim(video, 0, 1000).putExtra("rotation", 90));
        Videos.Export leftRight = Videos.read();
        Videos.export(ServiceVideoFlip.class, Videos.trim(video, 0, 1000).putExtra("rotation", 180));
        Videos.Export topBottom = Videos.read();

        assertEquals("MyFlipVideo", leftRight.folder());
        // With the input's R G over B W, a left-right mirror swaps the columns to G R over W B,
        // and a top-bottom mirror swaps the rows to B W over R G.
        assertEquals("GRWB", leftRight.quarters);
        assertEquals("BWRG", topBottom.quarters);
        assertEquals(320, topBottom.width);
    }

    @Test
    public void resizeDoublesAt2AndHalvesAtMinus2() throws Exception {
        String video = Videos.video(320, 240, 1, false);

        Videos.export(ServiceVideoResize.class, Videos.trim(video, 0, 1000).putExtra("selectedSize", 2.0));
        Videos.Export up = Videos.read();
        Videos.export(ServiceVideoResize.class, Videos.trim(video, 0, 1000).putExtra("selectedSize", -2.0));
        Videos.Export down = Videos.read();

        assertEquals("MyResizeVideo", up.folder());
        // 2.0 multiplies 320x240 to 640x480, while -2.0 is expected to divide, giving 160x120 with
        // the quarters still in their order.
        assertEquals(640, up.width);
        assertEquals(480, up.height);
        assertEquals(160, down.width);
        assertEquals(120, down.height);
        assertEquals("RGBW", down.quarters);
    }

    @Test
    public void rotateTurnsClockwiseAt90AndAnticlockwiseAt270() throws Exception {
        String video = Videos.video(320, 240, 1, false);

        Videos.export(ServiceVideoRotate.class, Videos.trim(video, 0, 1000).putExtra("rotation", 90));
        Videos.Export clockwise = Videos.read();
        Videos.export(ServiceVideoRotate.class, Videos.trim(video, 0, 1000).putExtra("rotation", 270));
        Videos.Export anticlockwise = Videos.read();

        assertEquals("MyRotateVideo", clockwise.folder());
        assertEquals(240, clockwise.width);
        assertEquals(320, clockwise.height);
        // Turning R G over B W clockwise brings blue to the top left: B R over W G. Anticlockwise
        // gives G W over R B, and both swap the size to 240x320.
        assertEquals("BRWG", clockwise.quarters);
        assertEquals("GWRB", anticlockwise.quarters);
    }

    @Test
    public void addMusicRepeatsTheMusicUntilItCoversTheVideo() throws Exception {
        String video = Videos.video(320, 240, 3, false);
        String music = Videos.music(1);

        // A 1 s tone under a 3 s clip, entered at offset 300, can only reach the end if the job
        // loops it.
        Videos.export(ServiceVideoAddAudio.class, Videos.trim(video, 0, 3000)
                .putExtra("audioUri", music).putExtra("musicPosition", 300));

        Videos.Export out = Videos.read();
        assertEquals("AudioVideoMix", out.folder());
        assertTrue(out.audioChannels > 0);
        // The message carries the measured end, so a failure shows how far short the sound fell.
        assertTrue("audio ends at " + out.audioEnd, out.audioEnd >= out.videoLength() - 100000);
    }

    @Test
    public void serviceCloseStopsTheService() {
        ServiceVideoResize service = Robolectric.buildIntentService(ServiceVideoResize.class).create().get();

        // A static call, yet it must stop the instance built just above; the shadow records the
        // stopSelf.
        ServiceVideoResize.serviceClose();

        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    // The rules every export rests on, each through one service.

    @Test
    public void rotationMetadataTurnsFramesUpright() throws Exception {
        String video = Videos.video(320, 240, 1, false);
        // Robolectric's retriever does not read rotation from the file, so the 90 is registered
        // for this path. The export should come out upright, 240x320, with the same BRWG a
        // clockwise turn gives.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");

        Videos.export(ServiceVideoTrimMute.class, Videos.trim(video, 0, 1000));

        Videos.Export out = Videos.read();
        assertEquals(240, out.width);
        assertEquals(320, out.height);
        assertEquals("BRWG", out.quarters);
    }

    @Test
    public void shorterSideOf720IsScaledTo640() throws Exception {
        String video = Videos.video(1280, 720, 0.5, false);

        Videos.export(ServiceVideoFlip.class, Videos.trim(video, 0, 500));

        // 1280 * 640 / 720 = 1137, which JavaCV rounds up to even and rescales the height for.
        Videos.Export out = Videos.read();
        assertEquals(1137.5, out.width, 0.5);
        // Tolerances of 0.5 around 1137.5 and 640.5 accept a width of 1137 or 1138 and a height of
        // 640 or 641.
        assertEquals(640.5, out.height, 0.5);
    }

    @Test
    public void minAndMaxChooseTheRange() throws Exception {
        String video = Videos.video(320, 240, 3, false);

        Videos.export(ServiceVideoResize.class, Videos.trim(video, 1000, 2000));

        Videos.Export out = Videos.read();
        // The first frame carries number 24, the source frame at exactly 1 s, so the cut must
        // begin at min and not at the file's start.
        assertEquals(Videos.RATE, out.number);
        assertEquals(1000000, out.videoLength(), 100000);
    }

    @Test
    public void startPostsTheExportingNotification() throws Exception {
        String video = Videos.video(320, 240, 1, false);

        IntentServiceController<ServiceVideoTrimMute> controller =
                Videos.start(ServiceVideoTrimMute.class, Videos.trim(video, 0, 500));

        // Read before await, while the job is still held on the service looper, so this is the
        // notification shown during the export; tapping it should open the progress screen.
        Notification posted = shadowOf((NotificationManager) controller.get().getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(51016);
        assertEquals("Exporting Video...", shadowOf(posted).getContentText());
        assertEquals(ActivityProgressShow.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        // Drains the job so it cannot run on into the next test's shared flags.
        Videos.await(controller);
    }

    // What a job can't read or add must still end it: the tests fail by a timeout otherwise.

    @Test
    public void sourceWithoutPictureEndsTheExportAsCancelled() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        String soundOnly = Videos.music(1);

        // A missing file, then one with sound and no picture.
        for (String source : new String[] {soundOnly + ".missing", soundOnly}) {
            for (Class<? extends IntentService> service : List.of(ServiceVideoTrimMute.class,
                    ServiceVideoFlip.class, ServiceVideoResize.class, ServiceVideoRotate.class, ServiceVideoAddAudio.class)) {
                // A job that hangs fails here as an assertion after 60 s instead of stalling the
                // run.
                IntentService done = Videos.exportWithinAMinute(service, Videos.trim(source, 0, 1000));

                Notification result = shadowOf((NotificationManager) done.getSystemService(
                        Context.NOTIFICATION_SERVICE)).getNotification(51016);
                // The service's name is the assertion message, so a failure shows which job broke
                // the rule.
                assertEquals(service.getSimpleName(), "Exporting video Cancel", shadowOf(result).getContentText());
                assertFalse(new File(AppFlags.strname).exists());
            }
        }
    }

    @Test
    public void musicStartingPastItsEndStillEndsTheExport() throws Exception {
        String video = Videos.video(320, 240, 1, false);
        String music = Videos.music(1);

        // With only 1 s of music, an offset of 2000 lies past its end; every job taking music must
        // still finish with the 1 s clip intact.
        for (Class<? extends IntentService> service : List.of(ServiceVideoFlip.class,
                ServiceVideoResize.class, ServiceVideoRotate.class, ServiceVideoAddAudio.class)) {
            Videos.exportWithinAMinute(service, Videos.trim(video, 0, 1000)
                    .putExtra("audioUri", music).putExtra("musicPosition", 2000));

            assertEquals(service.getSimpleName(), 1000000, Videos.read().videoLength(), 100000);
        }
    }
}
