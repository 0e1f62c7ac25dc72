/*
 * Builds the tests' input clips and music, starts a service as Android does and decodes its
 * export. Clips are written once per size, length and sound into one temporary directory and
 * reused. Each frame's strip lets Export tell which source frame an export begins with. start
 * creates the service and calls onStartCommand, which queues the intent on the service's looper;
 * await then drains that looper, so the job is over when it returns.
 */
package com.vellenia.videoeditingkit.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.codeedifice.videoeditornew.AppFlags;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Makes the tests' input videos with JavaCV, starts a service as Android does and reads its
 * export back. Each input frame has four coloured quarters, red and green over blue and white,
 * and the frame's number in binary in a strip of eight black or white cells along its top.
 */
public final class Videos {
    /**
     * Frame rate of every input, and the divisor Export.videoLength assumes for the output.
     */
    static final int RATE = 24;
    private static final int SAMPLE_RATE = 44100;
    /**
     * Shared by every call in the run, created on first use.
     */
    private static File dir;

    private Videos() {
    }

    /** An mp4 of w x h at 24 fps, with a tone as its sound when sound is true. */
    public static String video(int w, int h, double seconds, boolean sound) throws Exception {
        // The name holds every argument, so the same call reuses the file already made, e.g.
        // in_320x240_3.0_s.mp4.
        File file = new File(dir(), "in_" + w + "x" + h + "_" + seconds + (sound ? "_s" : "") + ".mp4");
        if (file.exists()) {
            return file.getPath();
        }
        // Zero audio channels gives a file with no audio stream.
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, w, h, sound ? 1 : 0);
        recorder.setFormat("mp4");
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
        // A low quality value means fine quantising, keeping the flat colours near pure so colour
        // and number can read them back.
        recorder.setVideoQuality(2);
        recorder.setFrameRate(RATE);
        if (sound) {
            recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
            recorder.setSampleRate(SAMPLE_RATE);
        }
        recorder.start();
        Frame frame = new Frame(w, h, Frame.DEPTH_UBYTE, 3);
        // 3 s gives 72 frames and 0.5 s gives 12.
        int frames = (int) Math.round(seconds * RATE);
        for (int n = 0; n < frames; n++) {
            paint(frame, n);
            recorder.record(frame);
            if (sound) {
                // Each frame gets 44100 / 24 = 1837 samples, starting at n * 44100 / 24 (1837,
                // then 3675), so the sine's phase carries on across frames.
                recorder.recordSamples(SAMPLE_RATE, 1, tone(n * SAMPLE_RATE / RATE, SAMPLE_RATE / RATE));
            }
        }
        recorder.stop();
        recorder.release();
        return file.getPath();
    }

    /** An audio-only m4a holding a tone. */
    static String music(double seconds) throws Exception {
        // Unlike video, this does not look for an existing file first.
        File file = new File(dir(), "music_" + seconds + ".m4a");
        // Given only a channel count and no picture size, the recorder writes sound alone.
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 1);
        recorder.setFormat("mp4");
        recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
        recorder.setSampleRate(SAMPLE_RATE);
        recorder.start();
        recorder.recordSamples(SAMPLE_RATE, 1, tone(0, (int) (seconds * SAMPLE_RATE)));
        recorder.stop();
        recorder.release();
        return file.getPath();
    }

    /** Starts the service with the intent and waits on its own looper until the export is over. */
    static <T extends IntentService> T export(Class<T> service, Intent intent) {
        return await(start(service, intent));
    }

    /** Creates the service and hands it the intent, which it queues for its own looper. */
    public static <T extends IntentService> IntentServiceController<T> start(Class<T> service, Intent intent) {
        IntentServiceController<T> controller = Robolectric.buildIntentService(service, intent).create();
        // create alone does not deliver the intent; the start id of 1 is the first start.
        controller.get().onStartCommand(intent, 0, 1);
        return controller;
    }

    /** As export, but fails once the export has run for a minute: a hung job fails by this timeout. */
    static <T extends IntentService> T exportWithinAMinute(Class<T> service, Intent intent) throws Exception {
        IntentServiceController<T> controller = start(service, intent);
        // Waiting on a second thread lets this one give up after 60 s while the job runs on.
        Thread waiting = new Thread(() -> await(controller));
        waiting.start();
        waiting.join(60000);
        if (waiting.isAlive()) {
            throw new AssertionError(service.getSimpleName() + " did not end within 60 s");
        }
        return controller.get();
    }

    public static <T extends IntentService> T await(IntentServiceController<T> controller) {
        // mServiceLooper is IntentService's private looper; idle runs every queued message, so the
        // job has finished when it returns.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        return controller.get();
    }

    /**
     * min and max are long extras in milliseconds, as the tests' lengths show: 500 to 2000 gives
     * 1.5 s.
     */
    public static Intent trim(String video, long min, long max) {
        return new Intent().putExtra("videoUri", video).putExtra("min", min).putExtra("max", max);
    }

    /** The export just written, read back: its size, frames, sound and first frame. */
    static Export read() throws Exception {
        return new Export(AppFlags.strname);
    }

    static final class Export {
        final File file;
        int width, height, frames, audioChannels;
        long audioEnd;
        /** The first frame's quarters, top left, top right, bottom left, bottom right. */
        String quarters;
        int number;

        Export(String path) throws Exception {
            file = new File(path);
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file);
            grabber.start();
            width = grabber.getImageWidth();
            height = grabber.getImageHeight();
            audioChannels = grabber.getAudioChannels();
            Frame frame;
            while ((frame = grabber.grab()) != null) {
                if (frame.image != null) {
                    // True only for the first picture frame; every later one only adds to the
                    // count.
                    if (frames++ == 0) {
                        // Samples the centres of the quarters, at a quarter and three quarters of
                        // the width and height.
                        quarters = "" + colour(frame, 1, 1) + colour(frame, 3, 1) + colour(frame, 1, 3) + colour(frame, 3, 3);
                        number = number(frame);
                    }
                } else if (frame.samples != null) {
                    // The last audio frame's start plus its length: 1024 samples at 44100 Hz add
                    // 1000000 * 1024 / 44100 = 23219 µs.
                    audioEnd = frame.timestamp + 1000000L * frame.samples[0].limit() / frame.sampleRate;
                }
            }
            grabber.stop();
            grabber.release();
        }

        /** Video length in microseconds, from the frame count at 24 fps. */
        long videoLength() {
            // 36 frames give 36 * 1000000 / 24 = 1,500,000 µs.
            return frames * 1000000L / RATE;
        }

        String folder() {
            return file.getParentFile().getName();
        }
    }

    private static File dir() throws Exception {
        if (dir == null) {
            dir = Files.createTempDirectory("videos").toFile();
        }
        return dir;
    }

    private static void paint(Frame frame, int n) {
        ByteBuffer b = (ByteBuffer) frame.image[0];
        int w = frame.imageWidth, h = frame.imageHeight;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Three bytes per pixel in B, G, R order; the row stride may exceed 3 * w.
                int i = y * frame.imageStride + x * 3;
                int bgr;
                // The top eighth is the strip, in eight cells of x * 8 / w, where cell k is white
                // when bit k of n is set: frame 24 (binary 11000) lights cells 3 and 4.
                if (y < h / 8) {
                    bgr = (n >> (x * 8 / w) & 1) == 1 ? 0xffffff : 0;
                } else if (y < h / 2) {
                    // bgr is written B, G, R from its high byte down, so 0x0000ff is red, 0x00ff00
                    // green and 0xff0000 blue.
                    bgr = x < w / 2 ? 0x0000ff : 0x00ff00;
                } else {
                    bgr = x < w / 2 ? 0xff0000 : 0xffffff;
                }
                b.put(i, (byte) (bgr >> 16)).put(i + 1, (byte) (bgr >> 8)).put(i + 2, (byte) bgr);
            }
        }
    }

    private static int pixel(Frame frame, int x, int y, int channel) {
        return ((ByteBuffer) frame.image[0]).get(y * frame.imageStride + x * 3 + channel) & 0xff;
    }

    /** R, G, B or W for the centre of the quarter at (qx/4, qy/4) of the frame. */
    private static char colour(Frame frame, int qx, int qy) {
        // The centres at a quarter of the height lie below the strip, which ends at an eighth.
        int x = frame.imageWidth * qx / 4, y = frame.imageHeight * qy / 4;
        int b = pixel(frame, x, y, 0), g = pixel(frame, x, y, 1), r = pixel(frame, x, y, 2);
        // 160 per channel leaves room for codec drift while still telling white from a pure
        // colour.
        if (r > 160 && g > 160 && b > 160) {
            return 'W';
        }
        // Otherwise the strongest channel wins, with ties going to B.
        return r > g && r > b ? 'R' : g > b ? 'G' : 'B';
    }

    private static int number(Frame frame) {
        int n = 0;
        for (int bit = 0; bit < 8; bit++) {
            // Cell centres at (2 * bit + 1) / 16 of the width, read halfway down the strip; the
            // green channel is 255 in white and 0 in black.
            int x = frame.imageWidth * (2 * bit + 1) / 16;
            if (pixel(frame, x, frame.imageHeight / 16, 1) > 128) {
                n |= 1 << bit;
            }
        }
        return n;
    }

    private static ShortBuffer tone(int from, int count) {
        short[] samples = new short[count];
        for (int i = 0; i < count; i++) {
            // A 440 Hz sine at amplitude 8000, well inside the short range.
            samples[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (from + i) / SAMPLE_RATE));
        }
        return ShortBuffer.wrap(samples);
    }
}
