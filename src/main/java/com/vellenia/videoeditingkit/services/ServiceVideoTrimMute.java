/*
 * Trims a video to the window between a start and end time taken from the intent and re-encodes
 * that window to a new mp4 on external storage, either copying the source audio or leaving it
 * silent. onStartCommand posts an "exporting" notification, then onHandleIntent runs the job: it
 * probes the frame size, picks an output size, opens the recorder in prepareRecorder and starts an
 * ImageGrabber thread. That thread decodes, scales and rotates frames into a bounded IPLBuffer,
 * and the handler thread takes them out and records them. An optional audio pass follows, then the
 * result notification, releaseResource and a media scan. The two threads share min, max, newW,
 * newH and orientation, and the static AppFlags fields carry progress, the output path and the
 * cancel request (isVideoDeleteConversionProgress) to other screens.
 */
package com.vellenia.videoeditingkit.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.codeedifice.videoeditornew.ActivityProgressShow;
import com.codeedifice.videoeditornew.AppFlags;
import com.vellenia.videoeditingkit.MainActivity;
import com.vellenia.videoeditingkit.R;
import com.vellenia.videoeditingkit.mycreations.trimmute.ActivityTrimMuteCreations;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;

public class ServiceVideoTrimMute extends IntentService {
    int musicPosition = 0;
    Handler handler = new Handler();
    /**
     * Source frame size, read from the first frame that converts to an image; both stay 0 if none
     * does.
     */
    int oldH = 0;
    int oldW = 0;
    /**
     * Output frame size: equal to the source unless its shorter side is at least 720, in which
     * case that side becomes 720 and the other keeps the aspect ratio.
     */
    int newH = 0;
    int newW = 0;

    /**
     * Resets the static progress counters and stores this instance in servceobj so serviceClose
     * can reach it.
     */
    public ServiceVideoTrimMute() {
        super("ServiceVideoProcessing");

        processingFrame = 0;
        totalVideoTime = 0;
        totalTime = 0;

        servceobj = this;
        inc = 0;
        AppFlags.vidProcess = 0;
    }


    /**
     * The most recently constructed instance; serviceClose stops it.
     */
    static public ServiceVideoTrimMute servceobj;


    /**
     * Acquired at the start of onHandleIntent and released in releaseResource, so the device stays
     * awake for the whole export.
     */
    PowerManager.WakeLock wakeLock;


    String inputVideoFile;
    int orientation;
    boolean isOrignalSound = false;
    public FFmpegFrameGrabber imageGrabber;
    public FFmpegFrameRecorder recorder;
    int imageWidth;
    int imageHeight;
    /**
     * Hand-off queue between the ImageGrabber thread, which puts frames, and the encoding loop in
     * onHandleIntent, which takes them.
     */
    IPLBuffer iplBuffer;
    /**
     * Microsecond offset from min of the last recorded video frame or audio sample; it is the
     * numerator of every progress percentage.
     */
    public static long processingFrame;
    static long totalVideoTime;
    static long totalTime;

    /**
     * Latest progress percentage truncated to an int; it also decides when the encoding loop calls
     * System.gc.
     */
    static int inc;
    /**
     * progressTemp counts encoding-loop passes; prevProgress is the highest percentage published,
     * so AppFlags.progressVal never moves backwards.
     */
    int progressTemp = 0;
    int prevProgress = 0;


    /**
     * Posts the ongoing "Exporting Video..." notification, whose tap opens ActivityProgressShow,
     * and then lets IntentService queue the intent for onHandleIntent on its worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String name = getString(R.string.app_name);

        Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, "my_channel_01");
        } else {
            builder = new Notification.Builder(this);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On Android O and later a notification needs an existing channel, so "my_channel_01" is
        // created before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("my_channel_01", name, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setChannelId("my_channel_01")
                    .setContentTitle("Video Editor")
                    .setContentText("Exporting Video...");
        } else {

            builder.setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Video Editor")
                    .setContentText("Exporting Video...");
        }
        // The same id is cancelled and reused for the result notification at the end of
        // onHandleIntent.
        notificationManager.notify(51016, builder.getNotification());
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Runs one whole export on the IntentService worker thread, in the order probe size, open
     * recorder, video pass, optional audio pass, notify, release, scan.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                "MuteVideo");

        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }


        // Marks an export as running and clears any cancel request left from an earlier job.
        AppFlags.isVideoConversionProgress = true;
        AppFlags.isVideoDeleteConversionProgress = false;
        // The "videoUri" extra is used as a plain path by FFmpegFrameGrabber and
        // MediaMetadataRetriever.
        inputVideoFile = intent.getStringExtra("videoUri");

        // True keeps the source audio and writes into MyTrimVideo; false writes a silent video
        // into MyMuteVideo.
        isOrignalSound = intent.getBooleanExtra("isOrignalSound", false);

        IplImage image = null;

        FFmpegFrameGrabber g = null;
        OpenCVFrameConverter.ToIplImage toIplImage = new OpenCVFrameConverter.ToIplImage();
        AppFlags.strVidPath = inputVideoFile;

        // The extras are scaled by 1000 into microseconds, the unit of grabber timestamps; for
        // example 2500 becomes 2,500,000. Missing extras default to 0, and with max at 0 neither
        // the encoding loop nor the grabber loop runs.
        min = intent.getLongExtra("min", 0);
        max = intent.getLongExtra("max", 0);

        min = min * 1000;
        max = max * 1000;

        try {
            // This grabber only measures the frame size and is stopped again; the frames are
            // decoded later by a grabber opened on the ImageGrabber thread.
            g = new FFmpegFrameGrabber(inputVideoFile);
            g.start();


            int cFrame = 0;

            // The inner loop returns once a frame converts to an image, at the end of the stream
            // (grab returns null) or when a grab throws. So the outer loop breaks on its first
            // pass with the source size in oldW and oldH, or gives up after 10 more tries.
            do {
                Frame grabbed = g.grab();
                image = toIplImage.convert(grabbed);
                while (image == null && grabbed != null) {
                    try {
                        image = toIplImage.convert(grabbed = g.grab());
                    } catch (Exception e) {
                        image = null;
                        break;
                    }
                }

                if (image != null) {
                    oldH = image.height();
                    oldW = image.width();
                    break;
                }

                cFrame++;
            } while (cFrame <= 10);


            try {
                g.stop();
                g.release();
            } catch (FrameGrabber.Exception e1) {
                e1.printStackTrace();
            }
            System.gc();
        } catch (FrameGrabber.Exception e3) {
            e3.printStackTrace();
        }

        System.gc();
        // Example: a 1920x1080 source has oldH of at least 720, so newH becomes 720 and newW
        // becomes 1920*720/1080 = 1280. A portrait 1080x1920 source gives 720x1280. A square
        // source, or one whose shorter side is below 720, keeps its size.
        newH = oldH;
        newW = oldW;
        if (oldH > oldW && oldW >= 720) {
            newW = 720;
            newH = ((oldH * newW) / oldW);

        } else if (oldW > oldH && oldH >= 720) {
            newH = 720;
            newW = ((oldW * newH) / oldH);

        }
        // Must follow the size calculation, because prepareRecorder resizes its probe frame to
        // newW x newH to decide the recorder's dimensions.
        prepareRecorder();

        // This job's trim length in microseconds is the denominator for all progress values,
        // including the audio pass. A job queued to the same instance starts from 0 again.
        totalTime = max - min;
        totalVideoTime = totalTime;
        prevProgress = 0;

        // Orientation is read again here; if the key is absent or not a number, the exception is
        // swallowed and orientation keeps its current value.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(inputVideoFile);
                String rotation = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                retriever.release();

                orientation = Short.parseShort(rotation);
            } catch (Exception e) {
            }
        }

        // The producer runs alongside this loop; its put blocks once the queue holds 12 entries,
        // so decoding never gets more than 12 frames ahead of encoding.
        iplBuffer = new IPLBuffer();
        grabberThread = new Thread(new ImageGrabber(iplBuffer));
        grabberThread.start();


        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
        }
        IplImageWithInfo iplImageWithInfo = null;

        // The loop advances on incCounter, the absolute source timestamp carried by each entry,
        // and ends once an entry reaches max.
        long timeStamp = min;

        int nullImages = 0;
        while (timeStamp < max) {
            // A cancel request is checked on every pass; breaking out leaves entries in the queue,
            // and releaseQueue frees them further down.
            if (AppFlags.isVideoDeleteConversionProgress == false) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }

                try {
                    // take blocks until the producer puts the next entry.
                    iplImageWithInfo = iplBuffer.get();

                    if (iplImageWithInfo.iplImages != null) {
                        nullImages = 0;
                        timeStamp = iplImageWithInfo.incCounter;
                        // The recorder gets the offset from min, so the output's timeline starts
                        // at zero whatever the trim start is.
                        recorder.setTimestamp(iplImageWithInfo.timeStamp);
                        recorder.record(toIplImage.convert(iplImageWithInfo.iplImages));

                        // Each queued image is native memory owned by its entry, so it is freed
                        // once recorded.
                        iplImageWithInfo.iplImages.release();
                        processingFrame = iplImageWithInfo.timeStamp;
                    } else {
                        // stop after too many consecutive empty frames
                        nullImages++;
                        if (nullImages >= 10) {
                            break;
                        }
                        // Empty entries still move the loop towards max.
                        timeStamp = iplImageWithInfo.incCounter;
                    }


                    // Example: an offset of 3,000,000 over a 10,000,000 window gives 30.0, so inc
                    // becomes 30. In locales that format with a decimal comma, parseDouble throws
                    // and the catch truncates the raw value instead.
                    double finalProgressVal = processingFrame * 100d / totalVideoTime;

                    double percent;
                    try {
                        percent = Double.parseDouble(String.format("%.1f",
                                finalProgressVal));
                    } catch (Exception e) {

                        percent = (int) finalProgressVal;
                    }
                    // vidProcess 0 marks the video pass; the audio pass sets it to 1.
                    AppFlags.vidProcess = 0;
                    inc = (int) percent;
                    // Only a percentage at or above the best so far is published, so progress
                    // never goes down.
                    if (prevProgress <= inc) {
                        AppFlags.progressVal = inc;
                        prevProgress = inc;
                    }
                    progressTemp++;
                    // Every 50 passes, while both are below 8, prevProgress and inc are raised by
                    // one; AppFlags.progressVal is not written here, so the raised value only
                    // changes which later percentages pass the check above.
                    if (progressTemp == 50) {
                        if (prevProgress < 8 && inc < 8) {
                            prevProgress = prevProgress + 1;
                            inc = prevProgress;
                        }
                        progressTemp = 0;


                    }


                } catch (InterruptedException e) {
                    e.printStackTrace();
                    System.gc();
                } catch (FrameRecorder.Exception e) {
                    // A failed record frees that frame and the loop goes on with the next entry.
                    if (iplImageWithInfo.iplImages != null)
                        iplImageWithInfo.iplImages.release();
                    e.printStackTrace();
                    System.gc();
                } finally {

                    // Runs on every pass whose percentage is a multiple of 10, including every
                    // pass while it is still 0.
                    if (inc % 10 == 0) {
                        System.gc();
                    }

                }
            } else {
                break;
            }
        }
        System.gc();


        try {

            long videoTimeStamp = 0;
            long videoDurationTimeStamp = 0;
            // The audio pass runs only when the source sound is kept and the job is not cancelled;
            // it writes into the same recorder after all video frames.
            if (isOrignalSound) {
                if (AppFlags.isVideoDeleteConversionProgress == false) {
                    // A second grabber reads the source again, since the probe grabber is already
                    // stopped.
                    FFmpegFrameGrabber audioGrabber = new FFmpegFrameGrabber(
                            inputVideoFile);


                    try {
                        audioGrabber.start();


                    } catch (FrameGrabber.Exception e2) {
                        e2.printStackTrace();
                    }

                    try {
                        // Seeking to min aligns the first copied sample with the first recorded
                        // video frame.
                        if (min > 0) {
                            audioGrabber.setTimestamp(min);
                        }
                    } catch (FrameGrabber.Exception e) {
                    }


                    // The end point is the recorder's current (relative) timestamp plus the
                    // grabber's absolute position. Example: with min at 2,000,000 and video
                    // recorded up to 5,000,000, audio is copied up to 7,000,000 on the source
                    // timeline.
                    videoTimeStamp = recorder.getTimestamp()
                            + audioGrabber.getTimestamp();
                    // The stream length caps the copy, so a window ending past the source end
                    // stops at the end of the audio.
                    videoDurationTimeStamp = audioGrabber.getLengthInTime();
                    // Resetting lets the audio pass publish its own percentages from 0 upwards.
                    prevProgress = 0;

                    // Each pass grabs one frame and continues; leaving the bounds, a cancel
                    // request or any exception, including a null frame at end of stream, falls
                    // through to stopping the grabber and leaving the loop.
                    while (true) {
                        if (audioGrabber.getTimestamp() <= videoTimeStamp
                                && audioGrabber.getTimestamp() < videoDurationTimeStamp) {
                            try {
                                if (AppFlags.isVideoDeleteConversionProgress == false) {
                                    Frame audioFrame = audioGrabber.grabFrame();
                                    // grabFrame returns video and audio frames alike; only frames
                                    // without an image are written.
                                    if (audioFrame.image == null) {
                                        recorder.record(audioFrame);
                                        AppFlags.vidProcess = 1;
                                        // The offset from min gives the same scale as the video
                                        // pass, so both passes run from 0 towards 100.
                                        processingFrame = audioGrabber.getTimestamp() - min;
                                        double finalProgressVal = processingFrame * 100d / totalVideoTime;

                                        double percent;
                                        try {
                                            percent = Double.parseDouble(String.format("%.1f",
                                                    finalProgressVal));
                                        } catch (Exception e) {

                                            percent = (int) finalProgressVal;
                                        }
                                        inc = (int) percent;
                                        if (prevProgress <= inc) {
                                            AppFlags.progressVal = inc;
                                            prevProgress = inc;
                                        }
                                    }
                                    continue;
                                }
                            } catch (Exception e) {
                            }
                        }
                        try {
                            audioGrabber.stop();
                            audioGrabber.release();
                        } catch (FrameGrabber.Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    }
                }
            }
        } catch (Exception e) {
        }


        try {
            // On cancel, the partly written output named in AppFlags.strname is removed from
            // MediaStore and from disk.
            if (AppFlags.isVideoDeleteConversionProgress) {
                deleteFileFromSDCard(AppFlags.strname);
            }
        } catch (Exception e) {
        }
        if (AppFlags.isVideoDeleteConversionProgress) {
            iplBuffer.releaseQueue();

        }

        // The running flag is cleared before the notification; releaseResource and the scan
        // callback clear it again.
        AppFlags.isVideoConversionProgress = false;
        String name = getString(R.string.app_name);
        String notificationMessage = "Export Successful";

        if (AppFlags.isVideoDeleteConversionProgress) {
            notificationMessage = "Exporting video Cancel";
        } else {

            notificationMessage = "Export Successful";
        }

        // The builder uses "my_channel_01", which is created below on O and later before notify is
        // called.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "my_channel_01")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Video Editor")
                .setContentText(notificationMessage);


        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel("my_channel_01", name, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);

        }
        // A progress of 0 out of 0 with indeterminate false shows no progress bar.
        mBuilder.setContentText(notificationMessage).setProgress(0, 0, false);

        mBuilder.setAutoCancel(true);
        //Set intent to final creation page

        Intent intent1 = new Intent(this, ActivityTrimMuteCreations.class);

        // The stack puts MainActivity below the creations screen, so Back from the tapped
        // notification goes to the main screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent1);
        PendingIntent pendingIntent =
                stackBuilder.getPendingIntent
                        (
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );


        mBuilder.setContentIntent(pendingIntent);


        // The "Exporting" notification is removed and the result takes its id.
        notificationManager.cancel(51016);
        notificationManager.notify(51016, mBuilder.build());


        // Stopping the recorder here finishes the mp4. It must come after both the video and audio
        // passes, and before the file is handed to the media scanner.
        releaseResource();
        // The scan comes after releaseResource so the scanner sees the finished file.
        try {
            scanMediaCard();
        } catch (Exception e) {

        }
    }


    /**
     * Output folder, chosen in prepareRecorder by isOrignalSound.
     */
    File dir;

    /**
     * Full path of the output file; also copied to AppFlags.strname for other screens and for
     * deletion on cancel.
     */
    String outputVideoFile;
    /**
     * Trim window in microseconds of source time, read by both the handler thread and the
     * ImageGrabber thread.
     */
    long min;
    long max;
    String fname;

    /**
     * Builds the output path and opens the recorder. It decodes the first frame again to find the
     * output dimensions, so newW and newH must already be set.
     */
    private void prepareRecorder() {


        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor";

        dir = new File(filePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (!isOrignalSound) {
            String filePath2 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor/MyMuteVideo";

            dir = new File(filePath2);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } else {
            String filePath2 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor/MyTrimVideo";

            dir = new File(filePath2);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }


        // The name holds the current time in milliseconds, so each export gets its own file.
        long timestamp = System.currentTimeMillis();
        String filename = "CE_Video_" + timestamp + ".mp4";


        outputVideoFile = dir.getAbsolutePath() + "/" + filename;
        AppFlags.strname = outputVideoFile;


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(inputVideoFile);
                String rotation = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                retriever.release();

                orientation = Short.parseShort(rotation);
            } catch (Exception e) {
            }
        }
        IplImage image = null;

        FFmpegFrameGrabber g = null;

        try {
            OpenCVFrameConverter.ToIplImage toIplImage = new OpenCVFrameConverter.ToIplImage();
            g = new FFmpegFrameGrabber(inputVideoFile);
            g.start();
            Frame grabbed = g.grab();
            image = toIplImage.convert(grabbed);

            // Frames that do not convert, such as audio frames, are skipped until one converts or
            // the stream ends.
            while (image == null && grabbed != null) {
                image = toIplImage.convert(grabbed = g.grab());
            }

            if (image != null) {

                // The same resize the producer applies, so the recorder's size matches the frames
                // it will receive.
                if (oldH != newH || oldW != newW) {

                    IplImage img2 = IplImage.create(newW, newH,
                            image.depth(), image.nChannels());

                    opencv_imgproc.cvResize(image, img2);


                    image = img2;

                }
            }


            // If no frame converted, image is null here; the resulting exception is caught below,
            // which marks the job as cancelled.
            imageWidth = image.width();
            imageHeight = image.height();
            // rotated videos are recorded with swapped dimensions
            if (orientation != 0 && orientation != 180) {
                // Example: a 1280x720 frame with orientation 90 is transposed by the producer, so
                // the recorder is opened at 720x1280. With audio kept, the recorder also gets the
                // source's channel count; the three-argument constructor opens it with no audio
                // channels.
                if (isOrignalSound) {
                    recorder = new FFmpegFrameRecorder(outputVideoFile,
                            imageHeight, imageWidth,
                            g.getAudioChannels());
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile,
                            imageHeight, imageWidth);

                }
            } else {

                if (isOrignalSound) {
                    recorder = new FFmpegFrameRecorder(outputVideoFile,
                            imageWidth, imageHeight,
                            g.getAudioChannels());
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile,
                            imageWidth, imageHeight
                    );

                }

            }

            // Sends FFmpeg's native log output to Java logging.
            FFmpegLogCallback.set();
            // MPEG-4 video in an mp4 container at 3,000,000 bit/s; the frame rate comes from
            // AppFlags.frameValue, which releaseResource resets to 24.
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(30 * 100000);
            recorder.setFrameRate((int) AppFlags.frameValue);
            recorder.start();
        } catch (FrameRecorder.Exception e2) {
            e2.printStackTrace();
            // Without a recorder nothing can be exported: the job ends as a cancelled one.
            AppFlags.isVideoDeleteConversionProgress = true;
        } catch (Exception e2) {
            e2.printStackTrace();
            AppFlags.isVideoDeleteConversionProgress = true;
        } finally {
            // The probe grabber is closed whether or not the recorder opened; only the recorder
            // stays open for the passes.
            try {
                g.stop();
                g.release();
            } catch (FrameGrabber.Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Opens the grabber the ImageGrabber thread decodes from; a failure is only printed.
     */
    private void prepareImageGrabber() {
        try {
            imageGrabber = new FFmpegFrameGrabber(inputVideoFile);

            imageGrabber.start();
        } catch (FrameGrabber.Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Called at the end of onHandleIntent. It releases the wake lock, stops the recorder and
     * resets the shared AppFlags for the next export.
     */
    private void releaseResource() {
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

            System.gc();
            try {
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                }
            } catch (FrameRecorder.Exception e1) {
            }


        } catch (Exception e) {
        }

        AppFlags.isVideoConversionProgress = false;
        AppFlags.isVideoDeleteConversionProgress = false;
        // Restores the default frame rate used by the next prepareRecorder.
        AppFlags.frameValue = 24;
        AppFlags.vidProcess = 0;
    }

    /**
     * Producer thread created per job in onHandleIntent; it is not joined.
     */
    Thread grabberThread;

    /**
     * Producer half of the pipeline: it decodes video frames between min and max, scales them to
     * newW x newH, rotates them by orientation and queues them with their timestamps. It stops at
     * max, on a cancel request, after 10 consecutive empty frames or after a second failed grab.
     */
    private class ImageGrabber implements Runnable {

        IPLBuffer iplBuffer;

        public ImageGrabber(IPLBuffer iplBuffer) {
            this.iplBuffer = iplBuffer;
        }

        @Override
        public void run() {
            IplImage img = null;

            IplImage imgNew = null;
            OpenCVFrameConverter.ToIplImage toIplImage = new OpenCVFrameConverter.ToIplImage();
            // The grabber is opened on this thread, and the short sleep delays the first seek.
            prepareImageGrabber();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                // Without a seek, decoding starts at the beginning of the source.
                if (min != 0 && min > 0) {
                    imageGrabber.setTimestamp(min);
                }

            } catch (Exception e1) {
            }

            img = null;
            imgNew = null;
            long timeStamp = min;
            long timeOffset = 0;
            int nullImages = 0;

            while (timeStamp < max && AppFlags.isVideoDeleteConversionProgress == false) {

                try {
                    Frame f = null;


                    // One retry after a failed grab. A second failure reaches the outer catch,
                    // which ends the encoding loop and this thread.
                    try {
                        f = imageGrabber.grab();
                    } catch (FrameGrabber.Exception e) {
                        f = imageGrabber.grab();
                    }
                    // Only frames with no audio channels are treated as video; audio frames are
                    // skipped without changing the counters.
                    if (f != null && f.audioChannels < 1) {
                        img = toIplImage.convert(f);
                        if (img != null && (oldH != newH || oldW != newW)) {

                            imgNew = IplImage.create(newW, newH,
                                    img.depth(), img.nChannels());

                            opencv_imgproc.cvResize(img, imgNew);

                            img = imgNew;

                        }

                        // timeStamp is the absolute source position used to stop the loops;
                        // timeOffset is relative to min and clamped to zero so the recorder never
                        // gets a negative timestamp.
                        timeStamp = imageGrabber.getTimestamp();
                        timeOffset = timeStamp - min;
                        if (timeOffset < 0) {
                            timeOffset = 0;
                        }

                        // An empty entry still carries timeStamp so the encoding loop advances.
                        if (img == null) {
                            nullImages++;
                            iplBuffer.put(new IplImageWithInfo(null, 0,
                                    timeStamp));

                            if (nullImages >= 10) {
                                break;
                            } else {
                                continue;
                            }

                        }

                        // Transposing swaps width and height. Flip code 1 mirrors around the
                        // vertical axis, so transpose plus it turns the frame 90 degrees
                        // clockwise; flip code 0 mirrors around the horizontal axis, giving 90
                        // degrees counter-clockwise, used for orientation 270.
                        IplImage trans = IplImage.create(img
                                        .height(), img.width(), img.depth(),
                                img.nChannels());
                        opencv_core.cvTranspose(img, trans);
                        if (orientation != 270) {
                            opencv_core.cvFlip(trans, trans, 1);
                        } else {
                            opencv_core.cvFlip(trans, trans, 0);
                        }

                        // For 0 and 180 a second transpose restores the original shape: at 0 the
                        // counter-clockwise turn cancels the first turn, and at 180 a second
                        // clockwise turn makes 180 degrees in all. Any other value keeps the
                        // single clockwise turn.
                        if (orientation == 0 || orientation == 180) {
                            IplImage trans1 = IplImage.create(trans
                                            .height(), trans.width(), trans.depth(),
                                    trans.nChannels());
                            opencv_core.cvTranspose(trans, trans1);

                            if (orientation != 180) {
                                opencv_core.cvFlip(trans1, trans1, 0);
                            } else {
                                opencv_core.cvFlip(trans1, trans1, 1);
                            }
                            iplBuffer.put(new IplImageWithInfo(trans1,
                                    timeOffset, timeStamp));
                            // trans1 holds a copy, so trans and the resized frame are freed; the
                            // queued image is freed by its consumer.
                            trans.release();
                            if (imgNew != null) {
                                try {
                                    imgNew.release();
                                } catch (Exception e) {
                                }
                            }

                        } else {
                            iplBuffer.put(new IplImageWithInfo(trans,
                                    timeOffset, timeStamp));
                            if (imgNew != null) {
                                try {
                                    imgNew.release();
                                } catch (Exception e) {
                                }
                            }
                        }
                        // The empty-frame count is reset after every good frame, so only 10 in a
                        // row end the loop.
                        nullImages = 0;

                    } else if (f == null) {
                        nullImages++;
                        iplBuffer.put(new IplImageWithInfo(null, 0,
                                timeStamp));
                        if (nullImages >= 10) {
                            break;
                        }
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();

                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                    // An entry at max ends the encoding loop, which then releases the recorder on
                    // its own thread.
                    try {
                        iplBuffer.put(new IplImageWithInfo(null, 0, max));
                    } catch (InterruptedException ie) {
                    }
                    break;
                }

            }
            try {
                imageGrabber.stop();
                imageGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            System.gc();

        }

    }


    /**
     * One queue entry: timeStamp is the recorder offset from min, and incCounter is the absolute
     * source timestamp that drives both loops towards max. A null image marks an empty entry.
     */
    private class IplImageWithInfo {
        public IplImageWithInfo(IplImage iplImages, long timeStamp,
                                long incCounter) {
            this.iplImages = iplImages;
            this.timeStamp = timeStamp;
            this.incCounter = incCounter;
        }

        IplImage iplImages;

        long timeStamp, incCounter;
    }

    /**
     * Fixed-size blocking queue of 12 entries between the two threads; put waits when full and get
     * waits when empty.
     */
    private class IPLBuffer {
        private static final int BUFFER_SIZE = 12;
        private ArrayBlockingQueue<IplImageWithInfo> queue = new ArrayBlockingQueue<IplImageWithInfo>(
                BUFFER_SIZE);

        public void put(IplImageWithInfo buffer) throws InterruptedException {
            queue.put(buffer);
        }

        public IplImageWithInfo get() throws InterruptedException {
            return queue.take();
        }

        /**
         * Drains only the entries present when called and frees their native images; take does not
         * block here because it runs at most size times.
         */
        public void releaseQueue() {
            int size = queue.size();
            for (short i = 0; i < size; i++) {
                try {
                    IplImageWithInfo info = queue.take();
                    if (info.iplImages != null) {
                        info.iplImages.release();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Lets other components stop the running service through the stored instance.
     */
    public static void serviceClose() {
        servceobj.stopSelf();
    }

    /**
     * Registers the finished mp4 with the media scanner so gallery apps can list it; the callback
     * clears the running flag once more.
     */
    private void scanMediaCard() {

        try {
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[]{outputVideoFile}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {

                        public void onScanCompleted(String path, Uri uri) {


                            AppFlags.isVideoConversionProgress = false;


                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * Deletes the MediaStore row whose DATA column equals the path, deletes the file, then scans
     * the path on a new thread so the media index drops it.
     */
    private void deleteFileFromSDCard(String filePath) {
        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATA + "=?", new String[]{filePath});

        File fdelete = new File(filePath);
        if (fdelete != null) {
            if (fdelete.exists()) {
                fdelete.delete();
            }
        }

        Thread thread = new Thread(new Runnable() {
            public void run() {
                MediaScannerConnection.scanFile(getApplicationContext(),
                        new String[]{filePath}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {

                            public void onScanCompleted(String path, Uri uri) {

                            }
                        });
            }
        });
        thread.start();

    }

}
