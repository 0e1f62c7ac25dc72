/*
 * Reads the service name, input paths, trim range and options from system properties, builds the
 * same extras the tests use, and runs the named service through Videos.start and await. Before the
 * run it probes the input with FFmpeg for its rotation and length, so the shadow retriever reports
 * the rotation a device would and the range defaults to the whole file. The export, named by
 * AppFlags.strname, is then copied to -Dout or, by default, to its own file name in the working
 * directory.
 */
package com.vellenia.videoeditingkit.services;

import android.app.IntentService;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import com.codeedifice.videoeditornew.AppFlags;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import media.MediaProvider;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Runs one export on a video of your own, with Robolectric as the Android host: it builds the
 * Intent from -D properties, starts the service as Android would and copies the export to -Dout.
 * Its name keeps it out of the plain test run; the README starts it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportVideo {

    @Test
    public void export() throws Exception {
        // Made absolute because the service receives only the path string, not the test's working
        // directory.
        String video = new File(System.getProperty("videoUri")).getAbsolutePath();
        Intent intent = new Intent().putExtra("videoUri", video);
        if (System.getProperty("audioUri") != null) {
            intent.putExtra("audioUri", new File(System.getProperty("audioUri")).getAbsolutePath());
        }
        // Unset properties give false, rotation 0, musicPosition 0 and selectedSize 1.0.
        intent.putExtra("isOrignalSound", Boolean.getBoolean("isOrignalSound"))
                .putExtra("rotation", Integer.getInteger("rotation", 0))
                .putExtra("musicPosition", Integer.getInteger("musicPosition", 0))
                .putExtra("selectedSize", Double.parseDouble(System.getProperty("selectedSize", "1.0")));
        // Left unset, AppFlags keeps its default of 24.
        if (System.getProperty("frameValue") != null) {
            AppFlags.frameValue = Double.parseDouble(System.getProperty("frameValue"));
        }

        // A device reads the rotation from the file; Robolectric's retriever is told it. FFmpeg
        // gives it anticlockwise, Android clockwise.
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video);
        grabber.start();
        // The sign flip and the modulo below bring any value into 0 to 359: an FFmpeg rotation of
        // 90 becomes -90, then (-90 % 360 + 360) % 360 = 270.
        int rotation = (int) Math.round(-grabber.getDisplayRotation());
        // Microseconds to milliseconds, the unit of min and max, and the default max.
        long length = grabber.getLengthInTime() / 1000;
        grabber.stop();
        grabber.release();
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,
                String.valueOf((rotation % 360 + 360) % 360));
        intent.putExtra("min", Long.getLong("min", 0L)).putExtra("max", Long.getLong("max", length));

        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // -Dservice takes a simple class name in this package, such as ServiceVideoRotate;
        // asSubclass throws if that class is not an IntentService.
        Class<?> service = Class.forName(ExportVideo.class.getPackage().getName() + "." + System.getProperty("service"));
        Videos.await(Videos.start(service.asSubclass(IntentService.class), intent));

        File out = new File(System.getProperty("out", new File(AppFlags.strname).getName())).getAbsoluteFile();
        Files.copy(new File(AppFlags.strname).toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println("Exported " + out);
    }
}
