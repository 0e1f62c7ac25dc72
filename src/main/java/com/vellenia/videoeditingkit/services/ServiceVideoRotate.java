/*
 * Exports a trimmed, optionally rotated and downscaled copy of a video as MPEG-4, with optional
 * audio from the source or from a looped music file. onStartCommand posts an "exporting"
 * notification, and onHandleIntent runs the job on the service's worker thread. An ImageGrabber
 * thread decodes and turns frames upright into a bounded IPLBuffer, and the worker thread takes
 * them, applies the requested rotation and records them. It then appends audio, handles
 * cancellation, and posts a result notification. Both threads share min, max, the size fields and
 * the static AppFlags cancel flag, which either side may set and both poll.
 */
package com.vellenia.videoeditingkit.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.codeedifice.videoeditornew.ActivityProgressShow;
import com.codeedifice.videoeditornew.AppFlags;
import com.vellenia.videoeditingkit.MainActivity;
import com.vellenia.videoeditingkit.R;
import com.vellenia.videoeditingkit.mycreations.rotateflip.ActivityRotateFlipCreations;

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

public class ServiceVideoRotate extends IntentService {

    /**
     * Timestamp of the last recorded frame, in microseconds relative to min; the numerator of the
     * progress percentage.
     */
    public static long processingFrame;
    /**
     * Set to the last constructed instance so the static serviceClose can reach it.
     */
    public static ServiceVideoRotate servceobj;
    public FFmpegFrameGrabber imageGrabber;
    public FFmpegFrameGrabber soundGrabber;
    public FFmpegFrameRecorder recorder;
    /**
     * Whole-number percentage computed on each pass of the video and original-audio loops.
     */
    static int progress;
    static long totalTime, totalVideoTime;

    /**
     * Cue point into the music file in milliseconds; it is multiplied by 1000 before being
     * compared with grabber timestamps.
     */
    int musicPosition = 0;
    String inputVideoFile, inputAudioFileorignal, inputAudioFile, outputVideoFile;
    /**
     * Trim bounds taken from the intent in milliseconds and scaled to microseconds in
     * onHandleIntent.
     */
    long min, max;
    boolean pending = false;
    File dir;
    PowerManager.WakeLock wakeLock;
    /**
     * Rotation read from the source's metadata (0, 90, 180 or 270); it decides how ImageGrabber
     * turns frames and how prepareRecorder orders width and height.
     */
    int orientation;
    /**
     * Source frame size from the probe and the possibly downscaled size; when they differ, every
     * frame is resized to newW x newH.
     */
    int oldH = 0, oldW = 0, newH = 0, newW = 0;
    boolean isOrignalSound = false;
    int progressTemp = 0;
    /**
     * Queue between the ImageGrabber thread (producer) and the encoding loop in onHandleIntent
     * (consumer).
     */
    IPLBuffer iplBuffer;
    Thread grabberThread;
    int imageWidth;
    int imageHeight;
    int prevProgress = 0;
    /**
     * Extra rotation requested by the caller; the encoding loop handles 0, 90, 180 and 270.
     */
    int rotationDeg = 0;

    /**
     * Resets the shared static progress state, because activities read it while a job runs.
     */
    public ServiceVideoRotate() {
        super("ServiceVideoProcessing");
        processingFrame = 0;
        totalVideoTime = 0;
        totalTime = 0;
        servceobj = this;
        progress = 0;
        AppFlags.vidProcess = 0;
    }

    /**
     * Runs on the main thread for each start request, before the intent is queued. Here it only
     * posts the ongoing notification that opens ActivityProgressShow.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String CHANNEL_ID = "my_channel_01";// The id of the channel.
        CharSequence name = getString(R.string.app_name);// The user-visible name of the channel.

        Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);


        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
            builder.setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setChannelId(CHANNEL_ID)
                    .setContentTitle("Video Editor")
                    .setContentText("Exporting Video...")
            ;
            mNotifyManager.createNotificationChannel(mChannel);
        } else {
            builder.setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Video Editor")
                    .setContentText("Exporting Video...")
            ;
        }

        // The same id is cancelled and reused for the result notification at the end of
        // onHandleIntent.
        mNotifyManager.notify(51016, builder.getNotification());

        // The superclass queues the intent so that onHandleIntent runs on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs the whole export synchronously on the worker thread. The steps are: probe the size,
     * open the audio and the recorder, encode video, append audio, then clean up and notify. Each
     * step depends on fields set by the steps before it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A screen-dim lock with no timeout; releaseResource releases it.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "VideoEditor");
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        // isVideoDeleteConversionProgress is the cancel flag. It is cleared here so that a cancel
        // left over from an earlier job does not stop this one.
        AppFlags.isVideoConversionProgress = true;
        AppFlags.isVideoDeleteConversionProgress = false;

        inputVideoFile = intent.getStringExtra("videoUri");
        inputAudioFile = intent.getStringExtra("audioUri");
        musicPosition = intent.getIntExtra("musicPosition", 0);
        rotationDeg = intent.getIntExtra("rotation", 0);

        isOrignalSound = intent.getBooleanExtra("isOrignalSound", false);

        OpenCVFrameConverter.ToIplImage cvtOpenCV = new OpenCVFrameConverter.ToIplImage();
        AppFlags.strVidPath = inputVideoFile;
        min = intent.getLongExtra("min", 0);
        max = intent.getLongExtra("max", 0);

        // Converted to microseconds so they compare directly with FFmpegFrameGrabber timestamps,
        // e.g. a 2500 ms start becomes 2,500,000.
        min *= 1000;
        max *= 1000;

        IplImage image = null;
        try {
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(inputVideoFile);
            grabber.start();

            // Audio frames convert to null, so grabbing repeats until the first video frame gives
            // the source size, or up to the end of the stream, where grab returns null. A grab
            // that throws is tried again by the do-while, at most 10 times.
            int i = 0;
            do {
                Frame grabbed = grabber.grab();
                image = cvtOpenCV.convert(grabbed);

                while (image == null && grabbed != null) {
                    try {
                        image = cvtOpenCV.convert(grabbed = grabber.grab());
                    } catch (Exception e) {
                        break;
                    }
                }

                if (image != null) {
                    oldH = image.height();
                    oldW = image.width();
                    break;
                }
            } while (++i <= 10);

            // The probe grabber is only used to read the source size. Frames are decoded again by
            // ImageGrabber on its own grabber.
            try {
                grabber.stop();
                grabber.release();

            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            garbageCollectMethod();

        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }

        garbageCollectMethod();

        // A video whose shorter side is at least 720 is scaled so that side becomes 640, keeping
        // the aspect ratio with integer division. Square or smaller frames, and a failed probe (0
        // x 0), keep their size.
        newH = oldH;
        newW = oldW;

        // Example: 1080 x 1920 portrait gives newW 640 and newH 1920*640/1080 = 1137; 1920 x 1080
        // landscape gives newH 640 and newW 1137.
        if (oldH > oldW && oldW >= 720) {
            newW = 640;
            newH = oldH * newW / oldW;
        } else if (oldW > oldH && oldH >= 720) {
            newH = 640;
            newW = oldW * newH / oldH;
        }

        // The music grabber must be open before prepareRecorder, which takes the audio channel
        // count from it when a music file is given.
        if (inputAudioFile != null)
            prepareSoundGrabber();
        prepareRecorder();

        // totalVideoTime is this job's trimmed length in microseconds and is used as the progress
        // denominator. A job queued to the same instance starts from 0 again.
        totalTime = max - min;
        totalVideoTime = totalTime;
        prevProgress = 0;
        // If the rotation metadata is missing or cannot be parsed, the exception is swallowed and
        // orientation keeps its current value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(inputVideoFile);
                String ori = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                mediaMetadataRetriever.release();
                orientation = Short.parseShort(ori);
            } catch (Exception e) {
            }
        }
        // The producer thread starts only after newW, newH, orientation, min and max are set,
        // because it reads them directly.
        iplBuffer = new IPLBuffer();
        grabberThread = new Thread(new ImageGrabber(iplBuffer));
        grabberThread.start();
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
        }

        int emptycounter = 0;
        IplImageWithInfo queueElement = null;
        // i follows the source timestamp carried in each queue element. The loop ends when an
        // element at or past max arrives, on cancel, or after 10 empty elements in a row, which
        // matches the producer's own limit of 10.
        for (long i = min; i < max; ) {
            if (AppFlags.isVideoDeleteConversionProgress) {
                break;
            }
            try {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }
                // Blocks until the producer puts an element. The producer always queues something
                // before it stops on the max or empty-frame paths.
                queueElement = iplBuffer.get();
                if (queueElement.iplImages == null) {
                    emptycounter++;
                    if (emptycounter >= 10) {
                        //process the case when no frame is fectched in 10 retries rather than waiting endlessly
                        break;
                    }
                    // Empty elements still advance i, so the loop can end on the source timestamp
                    // even when no image arrives.
                    i = queueElement.incCounter;
                } else {
                    emptycounter = 0;
                    i = queueElement.incCounter;
                    // The timestamp relative to min places the first kept frame near zero in the
                    // output.
                    recorder.setTimestamp(queueElement.timeStamp);
                    IplImage dst = null;
                    // The producer has already turned the frame upright, so this applies only the
                    // user's rotation. Transpose followed by a flip around the y axis is a quarter
                    // turn clockwise, and followed by a flip around the x axis it is a quarter
                    // turn counterclockwise.
                    if (rotationDeg == 0) {
                        dst = queueElement.iplImages;
                    } else if (rotationDeg == 90) {
                        // IplImage.create takes width first, so passing height then width gives
                        // the swapped size that a transpose needs.
                        dst = IplImage.create(queueElement.iplImages.height(), queueElement.iplImages.width(), queueElement.iplImages.depth(), queueElement.iplImages.nChannels());
                        opencv_core.cvTranspose(queueElement.iplImages, dst);
                        opencv_core.cvFlip(dst, dst, 1);
                    } else if (rotationDeg == 180) {
                        // A half turn keeps the size, so both flips are done in place on the
                        // queued image.
                        dst = queueElement.iplImages;
                        opencv_core.cvFlip(dst, dst, 1);
                        opencv_core.cvFlip(dst, dst, 0);
                    } else if (rotationDeg == 270) {
                        dst = IplImage.create(queueElement.iplImages.height(), queueElement.iplImages.width(), queueElement.iplImages.depth(), queueElement.iplImages.nChannels());
                        opencv_core.cvTranspose(queueElement.iplImages, dst);
                        opencv_core.cvFlip(dst, dst, 0);
                    }
                    recorder.record(cvtOpenCV.convert(dst));

                    //when rotating by 90 or 270 a separate dst image is created, so it is released here as well
                    queueElement.iplImages.release();
                    dst.release();
                    processingFrame = queueElement.timeStamp;
                }

                // Example: a frame 5,000,000 µs into a 20,000,000 µs trim gives 25.0, so progress
                // becomes 25.
                double dProgress = (double) (processingFrame * 100) / totalVideoTime;

                double tempProgress;
                try {
                    // Where the locale formats with a decimal comma, parseDouble throws and the
                    // integer part is used instead.
                    tempProgress = Double.parseDouble(String.format("%.1f", dProgress));
                } catch (Exception e) {
                    tempProgress = (int) dProgress;
                }

                AppFlags.vidProcess = 0;
                progress = (int) tempProgress;
                // AppFlags.progressVal only moves forward; a lower reading leaves it unchanged.
                if (prevProgress <= progress) {
                    AppFlags.progressVal = progress;
                    prevProgress = progress;
                }
                progressTemp++;
                // Every 50 passes while both values are below 8, prevProgress rises by one, and
                // progressVal is updated only once the computed progress reaches that raised
                // value.
                if (progressTemp == 50) {
                    if (prevProgress < 8 && progress < 8) {
                        prevProgress = prevProgress + 1;
                        progress = prevProgress;

                    }
                    progressTemp = 0;
                }

            } catch (InterruptedException ex) {
                ex.printStackTrace();
                garbageCollectMethod();
            } catch (FrameRecorder.Exception recordExp) {
                if (queueElement.iplImages != null)
                    queueElement.iplImages.release();
                recordExp.printStackTrace();
                garbageCollectMethod();
            } finally {
                // Because progress is 0 at the start, a collection is requested on every pass
                // until the first percentage is reached, and then at each multiple of 10.
                if (progress % 10 == 0) {
                    garbageCollectMethod();
                }
            }
        }
        garbageCollectMethod();
        try {
            // Copies the source's own audio for the trimmed range, unless the export was cancelled
            // or prepareRecorder failed.
            if (isOrignalSound && !AppFlags.isVideoDeleteConversionProgress) {
                FFmpegFrameGrabber grabberNew = new FFmpegFrameGrabber(inputVideoFile);
                try {
                    grabberNew.start();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                long videoTimestamp, audioTimestamp;
                if (min > 0) {
                    // A start of 0 needs no seek, because the new grabber already begins at the
                    // start.
                    grabberNew.setTimestamp(min);
                }
                videoTimestamp = recorder.getTimestamp();
                // The end position in the source is the recorded length plus the start. Example: a
                // 2 s start and an 8,000,000 µs recorder timestamp read audio up to 10,000,000 µs.
                audioTimestamp = videoTimestamp + grabberNew.getTimestamp();

                final long totalAudioLength = grabberNew.getLengthInTime();
                prevProgress = 0;
                // Stops at the computed end, at the stream's length, or on cancel. At the end of
                // the stream grabFrame returns null, which throws in the body and breaks out.
                while (grabberNew.getTimestamp() <= audioTimestamp && grabberNew.getTimestamp() < totalAudioLength && !AppFlags.isVideoDeleteConversionProgress) {

                    try {
                        Frame frame = grabberNew.grabFrame();
                        // Video frames are skipped because only the audio samples are needed here.
                        if (frame.image == null) {
                            recorder.record(frame);
                            AppFlags.vidProcess = 1;
                            // vidProcess 1 marks the audio stage, and progress is measured on the
                            // source position minus the start.
                            processingFrame = grabberNew.getTimestamp() - min;
                            double dProgress = (double) (processingFrame * 100) / totalVideoTime;

                            double tempProgress;
                            try {
                                tempProgress = Double.parseDouble(String.format("%.1f", dProgress));
                            } catch (Exception e) {
                                tempProgress = (int) dProgress;
                            }
                            progress = (int) tempProgress;
                            if (prevProgress <= progress) {
                                AppFlags.progressVal = progress;
                                prevProgress = progress;
                            }
                        }
                    } catch (Exception e) {
                        break;
                    }

                }
                try {
                    grabberNew.stop();
                    grabberNew.release();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        }


        // Lays music under the recorded video, looping the file from the cue point until it covers
        // the length recorded so far.
        if (inputAudioFile != null) {
            try {
                boolean isRunOnce = true;
                long start_timestamp = 0;
                long recorded_audiotimestamp = 0;
                long total_audio_len = 0;
                long played_timestamp = 0;
                long sound_timestamp = 0;
                // Each pass reopens the music file, skips to the cue point and appends audio,
                // while played_timestamp holds how much audio has been laid down so far. Example:
                // 10 s of video with a cue at 1 s in a 5 s file gives 4 s per pass, so
                // played_timestamp goes 0, 4, 8 and the third pass ends past 10 s.
                while (true) {
                    int counter = 0;
                    if (inputAudioFile != null) {
                        try {
                            // Reopening the grabber is how each pass starts the music again from
                            // the beginning.
                            if (soundGrabber != null) {
                                soundGrabber.stop();
                                soundGrabber.release();
                                soundGrabber = null;
                                garbageCollectMethod();
                            }
                        } catch (FrameGrabber.Exception e) {
                        }

                        prepareSoundGrabber();
                    }

                    // Skips forward by decoding frames until the timestamp reaches the cue. After
                    // more than 10 null frames in a row it gives up and uses wherever it stopped.
                    if (musicPosition > 0) {
                        sound_timestamp = 0;
                        int errorCnt = 0;
                        while (musicPosition * 1000 > sound_timestamp) {
                            Frame frame = soundGrabber.grabFrame();
                            sound_timestamp = soundGrabber.getTimestamp();
                            if (frame == null) {
                                errorCnt++;
                                if (errorCnt > 10)
                                    break;
                                //otherwise keep grabbing until the music cue point is reached or 10 consecutive frames fail
                            } else {
                                errorCnt = 0;
                            }
                        }
                        start_timestamp = sound_timestamp;
                    } else {
                        start_timestamp = 0;
                    }

                    // The music length and the target length are read only on the first pass, so
                    // audio recorded by later passes does not extend the target.
                    if (isRunOnce) {
                        total_audio_len = soundGrabber.getLengthInTime();
                        recorded_audiotimestamp = recorder.getTimestamp();
                        isRunOnce = false;
                    }
                    while (((played_timestamp + soundGrabber.getTimestamp()) - start_timestamp) <= recorded_audiotimestamp && soundGrabber.getTimestamp() < total_audio_len && !AppFlags.isVideoDeleteConversionProgress) {
                        //get audio frames while stub audio timestamp + audio stream timestamp - music cue point stays within recorded_audiotimestamp
                        try {
                            Frame frame = soundGrabber.grabFrame();
                            // Only audio frames are recorded; the music file's own video frames,
                            // if any, are dropped.
                            if (frame.image == null) {
                                recorder.record(frame);
                            }
                        } catch (FrameRecorder.Exception e) {
                            e.printStackTrace();
                            releaseResource();
                            break;
                        } catch (FrameGrabber.Exception e) {
                            e.printStackTrace();
                            releaseResource();
                            break;
                        } catch (Exception ex) {
                            // Other exceptions, such as a null frame at the end of the file, are
                            // tolerated twice; the third ends the pass.
                            counter++;
                            if (counter > 2)
                                break;
                        }
                    }

                    //stop once the looped audio covers the recorded video, or once a pass added nothing
                    //(cancelled, the music not opened, or the cue point at or past its end), otherwise play the audio again
                    long looped_timestamp = played_timestamp + (soundGrabber.getTimestamp() - start_timestamp);
                    if (looped_timestamp > recorded_audiotimestamp || looped_timestamp == played_timestamp) {
                        break;
                    }

                    played_timestamp = looped_timestamp;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // On cancel, the partly written output is removed from disk and from the media index.
        try {
            if (AppFlags.isVideoDeleteConversionProgress) {
                deleteFileFromSDCard(AppFlags.strname);
            }
        } catch (Exception e) {
        }
        // Frees native images the producer left in the queue, since the consumer no longer takes
        // them.
        if (AppFlags.isVideoDeleteConversionProgress) {
            iplBuffer.releaseQueue();
        }

        AppFlags.isVideoConversionProgress = false;
        try {
            scanMediaCard();
        } catch (Exception e) {
        }

        String CHANNEL_ID = "my_channel_01";// The id of the channel.
        CharSequence name = getString(R.string.app_name);// The user-visible name of the channel.

        // The message is chosen while the cancel flag still holds its value; releaseResource
        // clears it further down.
        String message = "Export Successful";
        if (AppFlags.isVideoDeleteConversionProgress)
            message = "Exporting video Cancel";

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Video Editor")
                .setContentText(message);

        NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
            mNotifyManager.createNotificationChannel(mChannel);
        }
        mBuilder.setContentText(message)
                .setProgress(0, 0, false);
        mBuilder.setAutoCancel(true);
        // Tapping the result notification opens the creations screen with MainActivity below it in
        // the back stack.
        Intent resultIntent = new Intent(this, ActivityRotateFlipCreations.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // FLAG_UPDATE_CURRENT makes an existing pending intent with request code 0 take this
        // intent's contents.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        // Cancelling id 51016 removes the "Exporting Video..." notification from onStartCommand,
        // and the result is posted under the same id.
        mNotifyManager.cancel(51016);
        mNotifyManager.notify(51016, mBuilder.build());
        // Stops the recorder, which completes the MP4 file, releases the wake lock, and resets
        // AppFlags for the next job.
        releaseResource();
        try {
            scanMediaCard();
        } catch (Exception e) {
        }
    }

    /**
     * Creates the output folders and a time-based output path, then builds and starts the recorder
     * at the frame size the encoded frames will have. Any failure sets the cancel flag, so the
     * rest of onHandleIntent treats the job as cancelled.
     */
    private void prepareRecorder() {
        dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor");//Creates app specific folder
        if (!dir.exists()) {
            dir.mkdirs();
        }

        dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/CE_VideoEditor/MyRotateVideo");//Creates app specific folder
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The path is published in AppFlags.strname so that the cancel path can delete the same
        // file.
        outputVideoFile = dir.getAbsolutePath() + "/" + "CE_Video_" + System.currentTimeMillis() + ".mp4";
        AppFlags.strname = outputVideoFile;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(inputVideoFile);
                String ori = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                mediaMetadataRetriever.release();
                orientation = Short.parseShort(ori);
            } catch (Exception e) {
            }
        }
        FFmpegFrameGrabber grabber = null;
        try {
            OpenCVFrameConverter.ToIplImage cvtOpenCV = new OpenCVFrameConverter.ToIplImage();
            grabber = new FFmpegFrameGrabber(inputVideoFile);
            grabber.start();

            IplImage image;
            Frame grabbed = grabber.grab();
            image = cvtOpenCV.convert(grabbed);
            while (image == null && grabbed != null) {
                image = cvtOpenCV.convert(grabbed = grabber.grab());
            }
            // The first frame is resized the same way ImageGrabber resizes each frame, so
            // imageWidth and imageHeight match what is recorded.
            if (image != null && (oldH != newH || oldW != newW)) {
                IplImage resizedImage = IplImage.create(newW, newH, image.depth(), image.nChannels());

                opencv_imgproc.cvResize(image, resizedImage);
                image = resizedImage;
            }
            imageWidth = image.width();
            imageHeight = image.height();
            // A 90 or 270 orientation makes the producer turn frames a quarter turn, and a 90 or
            // 270 rotationDeg adds another. Width and height are swapped only when exactly one
            // quarter turn applies. Example: a 1137 x 640 frame at orientation 90 with rotationDeg
            // 0 gives a 640 x 1137 recorder.
            if (orientation != 0 && orientation != 180) {
                if (inputAudioFile == null) {
                    if (rotationDeg == 0 || rotationDeg == 180)
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, grabber.getAudioChannels());
                    else
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, grabber.getAudioChannels());
                } else {
                    if (rotationDeg == 0 || rotationDeg == 180)
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, soundGrabber.getAudioChannels());
                    else
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, soundGrabber.getAudioChannels());
                }
            } else {
                if (inputAudioFile == null) {
                    if (rotationDeg == 0 || rotationDeg == 180)
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, grabber.getAudioChannels());
                    else
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, grabber.getAudioChannels());
                } else {
                    if (rotationDeg == 0 || rotationDeg == 180)
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, soundGrabber.getAudioChannels());
                    else
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, soundGrabber.getAudioChannels());
                }
            }

            // Sends FFmpeg's native log output to the Android log.
            FFmpegLogCallback.set();
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(3000000);
            // The frame rate comes from AppFlags.frameValue, which releaseResource resets to 24
            // after each job.
            recorder.setFrameRate((int) AppFlags.frameValue);
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
            // Without a recorder nothing can be exported: the job ends as a cancelled one.
            AppFlags.isVideoDeleteConversionProgress = true;
        } catch (Exception e) {
            e.printStackTrace();
            AppFlags.isVideoDeleteConversionProgress = true;
        } finally {
            try {
                grabber.stop();
                grabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the grabber used by the ImageGrabber thread; on failure the error is only printed.
     */
    private void prepareImageGrabber() {
        try {
            imageGrabber = new FFmpegFrameGrabber(inputVideoFile);
            imageGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the music file; on failure soundGrabber keeps the grabber that did not start.
     */
    private void prepareSoundGrabber() {
        try {
            soundGrabber = new FFmpegFrameGrabber(inputAudioFile);
            soundGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs at the end of every job, and also from the music loop after a recorder or grabber
     * error.
     */
    private void releaseResource() {
        try {
            if (wakeLock.isHeld())
                wakeLock.release();
            if (inputAudioFile != null && soundGrabber != null) {
                soundGrabber.stop();
                soundGrabber.release();
            }

            garbageCollectMethod();

            try {
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                }

            } catch (FrameRecorder.Exception e) {
            }
        } catch (FrameGrabber.Exception e1) {
        }

        AppFlags.isVideoConversionProgress = false;
        AppFlags.isVideoDeleteConversionProgress = false;
        AppFlags.frameValue = 24;
        AppFlags.vidProcess = 0;
    }

    /**
     * Adds the output file to the media index; the callback clears the in-progress flag again once
     * the scan finishes.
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
     * Stops the service through the most recently constructed instance.
     */
    public static void serviceClose() {
        servceobj.stopSelf();
    }

    /**
     * Deletes the MediaStore row whose DATA column equals the path, then the file itself, then
     * rescans the path from a background thread so the index drops it.
     */
    private void deleteFileFromSDCard(final String filePath) {
        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA
                + "=?", new String[]{filePath});
        File file = new File(filePath);
        if (file != null && file.exists())
            file.delete();
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                MediaScannerConnection.scanFile(getApplicationContext(),
                        new String[]{filePath}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {

                            }
                        });
            }
        });
        t.start();
    }

    /**
     * Requests a collection. Both calls are only hints to the runtime, and System.gc is the
     * fallback if the first call throws.
     */
    public void garbageCollectMethod() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    Runtime.getRuntime().gc();
                } catch (Exception ex) {
                    System.gc();
                }
            } else {
                System.gc();
            }
        } catch (Exception ex) {
            System.gc();
        }
    }

    /**
     * Bounded queue of 12 frames: put blocks the producer while it is full and take blocks the
     * consumer while it is empty, which limits how many native images are held at once.
     */
    private class IPLBuffer {
        private static final int BUFFER_SIZE = 12;
        private ArrayBlockingQueue<IplImageWithInfo> queue;

        public IPLBuffer() {
            queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);
        }

        /**
         * Blocks while 12 elements are waiting.
         */
        public void put(IplImageWithInfo val) throws InterruptedException {
            queue.put(val);
        }

        /**
         * Blocks until an element is available.
         */
        public IplImageWithInfo get() throws InterruptedException {
            return queue.take();
        }

        /**
         * Drains only what is queued now, releasing each non-null image; empty elements carry
         * nothing to free.
         */
        public void releaseQueue() {
            while (!queue.isEmpty()) {
                try {
                    IplImageWithInfo val = queue.take();
                    if (val.iplImages != null) {
                        val.iplImages.release();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One queue element: a null image marks a failed or empty grab, timeStamp is the output time
     * relative to min, and incCounter is the source timestamp the consumer uses as its loop
     * position.
     */
    private class IplImageWithInfo {
        IplImage iplImages;
        long timeStamp;
        long incCounter;

        public IplImageWithInfo(IplImage iplImages, long timeStamp, long incCounter) {
            this.iplImages = iplImages;
            this.timeStamp = timeStamp;
            this.incCounter = incCounter;
        }
    }

    /**
     * Producer thread that decodes the trimmed range, downscales frames and turns them upright for
     * the stored orientation, then queues them. Each image it queues is newly allocated, so the
     * consumer owns and releases it.
     */
    private class ImageGrabber implements Runnable {
        IPLBuffer iplBuffer;

        public ImageGrabber(IPLBuffer iplBuffer) {
            this.iplBuffer = iplBuffer;
        }

        @Override
        public void run() {
            long timestamp = min;
            long newTimestamp = 0;
            long startTimeStamp = min;
            IplImage dst = null;
            OpenCVFrameConverter.ToIplImage cvtOpenCV = new OpenCVFrameConverter.ToIplImage();
            // Uses its own grabber so that decoding does not share state with the probe or the
            // audio grabbers.
            prepareImageGrabber();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                // Seeks only for a positive start; frames decoded before the exact start point are
                // clamped to time 0 further down.
                if (min != 0 && min > 0) {
                    imageGrabber.setTimestamp(min);
                }
            } catch (Exception ex) {
            }
            int emptyCounter = 0;
//--------------------------------------------until the end of video timestamp is reached-------------------------------------

            IplImage resizedImage = null;
            // timestamp is updated only from video frames, so a frame at or past max is still
            // queued before the loop ends, and that frame ends the consumer's loop.
            while (timestamp < max && !AppFlags.isVideoDeleteConversionProgress) {
                try {
                    //-----------Grab the frame, retrying once on failure-------------
                    Frame frame = null;
                    // A failure on the second grab goes to the outer handler, which queues an end
                    // element at max.
                    try {
                        frame = imageGrabber.grab();
                    } catch (FrameGrabber.Exception ex) {
                        //Retry once for corrupt frame
                        frame = imageGrabber.grab();
                    }
                    //--------------Null frames and audio frames are not pushed as images-----------------------
                    if (frame == null || frame.audioChannels >= 1) {
                        //-------------if frame is null-------------
                        if (frame == null) {
                            // Consecutive null grabs are counted and mirrored as empty elements,
                            // so both loops stop after the same 10.
                            emptyCounter++;
                            iplBuffer.put(new IplImageWithInfo(null, 0, timestamp));
                            if (emptyCounter >= 10)
                                break;
                        }
                    } else {
                        //---------------video frame, convert it to iplImage-------------
                        IplImage images = cvtOpenCV.convert(frame);

                        //scale down large frames
                        if (images != null && (oldH != newH || oldW != newW)) {

                            // A new buffer is allocated per frame and released once the frame has
                            // been copied into dst.
                            resizedImage = IplImage.create(newW, newH, images.depth(), images.nChannels());

                            opencv_imgproc.cvResize(images, resizedImage);
                            images = resizedImage;

                        }
                        // The grabber's position after this frame: the absolute source time used
                        // for incCounter and for the max check.
                        timestamp = imageGrabber.getTimestamp();
                        newTimestamp = (timestamp - startTimeStamp);

                        if (newTimestamp < 0) {
                            //frames before the seek point give negative values, so the timestamp is clamped to zero
                            newTimestamp = 0;
                        }
                        int width;
                        int height;
                        if (images == null) {

                            emptyCounter++;
                            iplBuffer.put(new IplImageWithInfo(null, 0, timestamp));
                            if (emptyCounter >= 10)
                                break;
                            continue;
                        }
                        // Only a converted video frame resets the count; audio frames leave it
                        // unchanged.
                        emptyCounter = 0;

                        try {
                            try {
                                height = images.height();
                                width = images.width();
                                // If allocation runs out of memory, a collection is requested and
                                // the allocation is tried once more; a second failure is not
                                // caught here.
                                dst = IplImage.create(height, width, images.depth(), images.nChannels());
                            } catch (OutOfMemoryError eme) {
                                garbageCollectMethod();
                                width = images.width();
                                height = images.height();
                                dst = IplImage.create(height, width, images.depth(), images.nChannels());
                            }
                            // Every frame is first turned a quarter turn: clockwise by default, or
                            // counterclockwise for orientation 270.
                            opencv_core.cvTranspose(images, dst);
                            if (orientation == 270) {
                                opencv_core.cvFlip(dst, dst, 0);
                            } else {
                                opencv_core.cvFlip(dst, dst, 1);
                            }
                            // For 90 and 270 the single quarter turn is the result. For 0 and 180
                            // a second turn follows: turning back counterclockwise gives the
                            // original layout for 0, and turning clockwise again gives a half turn
                            // for 180.
                            if (orientation != 0 && orientation != 180) {
                                iplBuffer.put(new IplImageWithInfo(dst, newTimestamp, timestamp));
                                if (resizedImage != null)
                                {
                                try{
                                    resizedImage.release();}
                                    catch(Exception ex){}
                                }

                            } else {

                                // dst already has swapped size, so swapping again restores the
                                // original width and height.
                                IplImage dst2 = IplImage.create(dst.height(), dst.width(), dst.depth(), dst.nChannels());

                                opencv_core.cvTranspose(dst, dst2);

                                if (orientation != 180) {

                                    opencv_core.cvFlip(dst2, dst2, 0);

                                } else {

                                    opencv_core.cvFlip(dst2, dst2, 1);
                                }

                                // dst was only an intermediate step here, so it is released once
                                // dst2 has been queued.
                                iplBuffer.put(new IplImageWithInfo(dst2, newTimestamp, timestamp));

                                dst.release();
                                if (resizedImage != null)
                                {
                                    try{
                                        resizedImage.release();}
                                    catch(Exception ex){}
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (FrameGrabber.Exception ex) {
                    ex.printStackTrace();
                    //an element at max ends the encoding loop, which then releases the recorder on its own thread
                    try {
                        iplBuffer.put(new IplImageWithInfo(null, 0, max));
                    } catch (InterruptedException ie) {
                    }
                    break;
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            // The grabber is closed on every exit from the loop: at max, on cancel, after 10 empty
            // grabs, or after a grab error.
            try {
                imageGrabber.stop();
                imageGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            garbageCollectMethod();
        }
    }
}
