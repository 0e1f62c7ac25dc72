/*
 * Runs a background export job that re-encodes a trimmed span of a video to mp4, scales large
 * frames down, and turns the pixels by the stored rotation. It then adds the source's own audio,
 * an added audio file repeated to cover the video, or both. onHandleIntent drives the job on the
 * service's worker thread: it probes the frame size, opens the recorder, and starts an
 * ImageGrabber thread that decodes, resizes and rotates frames into a 12-slot IPLBuffer queue,
 * which the worker drains into the recorder while publishing progress. Shared state lives in
 * static AppFlags fields: the cancel flag isVideoDeleteConversionProgress is polled by the frame
 * and audio loops, strname holds the output path and progressVal carries the percentage.
 * Notification 51016 announces the start and is replaced by the result; then the recorder is
 * closed and the file is handed to the media scanner.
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
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.codeedifice.videoeditornew.ActivityProgressShow;
import com.codeedifice.videoeditornew.AppFlags;
import com.vellenia.videoeditingkit.MainActivity;
import com.vellenia.videoeditingkit.R;
import com.vellenia.videoeditingkit.mycreations.reverseaddaudio.ActivityReverseAddAudioCreations;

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

public class ServiceVideoAddAudio extends IntentService {
    /**
     * Created and acquired in onHandleIntent, released in releaseResource, so it spans the whole
     * export.
     */
    PowerManager.WakeLock wakeLock;
    public FFmpegFrameGrabber imageGrabber;
    /**
     * Time offset from min, in microseconds, of the last frame written to the recorder; the
     * numerator of the progress percentage.
     */
    public static long processingFrame = 0;
    public FFmpegFrameRecorder recorder;
    public FFmpegFrameGrabber soundGrabber;
    /**
     * Trim bounds, read from the intent and multiplied by 1000 so they compare directly with
     * grabber and recorder timestamps, which are in microseconds.
     */
    long max, min;
    File dir;
    String inputVideoFile, inputAudioFile, inputAudioFileorignal;
    String outputVideoFile;
    IPLBuffer iplBuffer;
    String fname;
    /**
     * Rotation from the video's metadata, in degrees; it stays 0 when the metadata cannot be read
     * or parsed.
     */
    int imageWidth, imageHeight, orientation;
    int musicPosition = 0;
    boolean b = false;
    /**
     * Source frame size from the probe, and the encoded size after scaling; they stay equal when
     * no scaling applies, and that equality is how the frame loop and prepareRecorder decide
     * whether to resize.
     */
    int oldH = 0, oldW = 0, newH = 0, newW = 0;
    /**
     * Static, so the constructor resets them; totalVideoTime is the denominator of the progress
     * percentage.
     */
    static long totalVideoTime = 0, totalTime = 0;
    Thread grabberThread;
    boolean isOrignalSound = false;
    /**
     * Set by the constructor so the static serviceClose can reach the running service.
     */
    public static ServiceVideoAddAudio servceobj;
    int progressTemp = 0;
    /**
     * Integer progress percentage from the last frame-loop pass; it also decides when the loop's
     * finally block runs the garbage collector.
     */
    static int inc = 0;

    /**
     * Highest percentage published so far, which keeps AppFlags.progressVal from moving backwards.
     */
    int prevProgress = 0;

    /**
     * Resets the static progress state, so a newly created instance starts at zero even if an
     * earlier one left values behind.
     */
    public ServiceVideoAddAudio() {
        super("ServiceVideoProcessing");
        processingFrame = 0;
        totalVideoTime = 0;
        totalTime = 0;
        servceobj = this;
        inc = 0;
        AppFlags.vidProcess = 0;
    }

    /**
     * Runs on the main thread for every start request, before the job is queued. It shows the
     * "Exporting Video..." notification and creates its channel on Android O and later, where
     * posting needs one; then the IntentService queues the intent for onHandleIntent.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        CharSequence name = getString(R.string.app_name);

        Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification.Builder mBuilder;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mBuilder = new Notification.Builder(this, "my_channel_01");
        } else {
            mBuilder = new Notification.Builder(this);
        }

        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("my_channel_01", name, NotificationManager.IMPORTANCE_HIGH);
            mNotifyMgr.createNotificationChannel(mChannel);
            mBuilder.setContentIntent(pendingIntent).setSmallIcon(R.mipmap.ic_launcher).setChannelId("my_channel_01").setContentTitle("Video Editor").setContentText("Exporting Video...");
        } else {
            mBuilder.setContentIntent(pendingIntent).setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Video Editor").setContentText("Exporting Video...");
        }


        // The same id is cancelled and reused for the result notification at the end of
        // onHandleIntent.
        mNotifyMgr.notify(51016, mBuilder.getNotification());


        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // A screen-dim lock also keeps the CPU running, so decoding and encoding continue while
        // the screen is off.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "VideoEditor");

        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        AppFlags.isVideoConversionProgress = true;
        AppFlags.isVideoDeleteConversionProgress = false;

        inputVideoFile = intent.getStringExtra("videoUri");
        inputAudioFile = intent.getStringExtra("audioUri");
        musicPosition = intent.getIntExtra("musicPosition", 0);
        isOrignalSound = intent.getBooleanExtra("isOrignalSound", false);
        OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
        AppFlags.strVidPath = inputVideoFile;
        min = intent.getLongExtra("min", 0);
        max = intent.getLongExtra("max", 0);
        min = min * 1000;
        max = max * 1000;

        try {
            FFmpegFrameGrabber grab;
            IplImage oimg;
            grab = new FFmpegFrameGrabber(inputVideoFile);
            grab.start();
            // Counts failed probe attempts. If all fail, oldH and oldW stay 0, newH and newW stay
            // 0 too, and no frame is resized later.
            int wrongInc = 0;
            while (true) {

                Frame grabbed = grab.grab();
                oimg = converter.convert(grabbed);
                // Audio frames convert to null, so grabbing continues until the first image gives
                // the source size, or until the end of the stream, where grab returns null.
                while (oimg == null && grabbed != null) {
                    try {
                        oimg = converter.convert(grabbed = grab.grab());
                    } catch (Exception e) {
                        // A grab that throws is tried again by the outer loop, at most 10 times.
                        break;
                    }
                }
                if (oimg != null) {
                    oldH = oimg.height();
                    oldW = oimg.width();
                    break;
                }
                wrongInc++;
                if (wrongInc > 10) {
                    break;
                }

            }

            try {
                grab.stop();
                grab.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }

            System.gc();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
        System.gc();
        // Scale large videos down so that the shorter side is 640
        newH = oldH;
        newW = oldW;
        // Example: a 1080x1920 portrait video gives newW 640 and newH 1920*640/1080 = 1137
        // (integer division), and 1920x1080 landscape gives 1137x640. Square videos and those
        // whose shorter side is under 720 keep their size.
        if (oldH > oldW && oldW >= 720) {
            newW = 640;
            newH = oldH * newW / oldW;
        } else if (oldW > oldH && oldH >= 720) {
            newH = 640;
            newW = oldW * newH / oldH;
        }

        if (inputAudioFile != null) {

            // The sound grabber must be open before prepareRecorder, which takes the recorder's
            // audio channel count from it whenever an added audio file is given.
            prepareSoundGrabber();
        }
        prepareRecorder();
        // This job's trimmed length in microseconds, used as the progress denominator. A job
        // queued to the same instance starts its progress from 0 again.
        totalTime = max - min;
        totalVideoTime = totalTime;
        prevProgress = 0;

        IplImageWithInfo imageWithInfo = null;

        // Read again here for the frame thread; prepareRecorder has already read it for the
        // recorder's size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(inputVideoFile);
                String rotation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                mediaMetadataRetriever.release();
                orientation = Short.parseShort(rotation);
            } catch (Exception e) {
            }
        }

        // The producer thread fills the queue while this thread encodes; the 12-slot queue blocks
        // the producer when encoding falls behind, so few decoded native images exist at once.
        iplBuffer = new IPLBuffer();
        grabberThread = new Thread(new ImageGrabber(iplBuffer));
        grabberThread.start();
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {

        }
        long incCounter;
        int incCount = 0;
        // incCounter follows the source timestamp carried by each queued entry, so the loop ends
        // once an entry at or past max arrives, on cancel, or after 10 empty entries in a row.
        for (incCounter = min; incCounter < max && !AppFlags.isVideoDeleteConversionProgress; ) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }

            try {
                // Blocks until the producer queues an entry.
                imageWithInfo = iplBuffer.get();
                // Empty entries stand for frames the producer could not decode; 10 in a row match
                // the producer's own limit of 10, after which it stops.
                if(imageWithInfo.iplImages == null){
                    incCount++;
                    if(incCount>=10){
                        break;
                    }
                    incCounter = imageWithInfo.incCounter;
                }else {
                    incCount = 0;
                    incCounter = imageWithInfo.incCounter;
                    if (imageWithInfo.iplImages != null) {
                        // Entries with an image are owned here: each is released right after
                        // recording, and the timestamp is the offset from min.
                        recorder.record(converter.convert(imageWithInfo.iplImages));
                        imageWithInfo.iplImages.release();
                        processingFrame = imageWithInfo.timeStamp;

                    }
                }
                double d;
                // Example: min 2 s, max 12 s gives totalVideoTime 10,000,000 µs; a frame at offset
                // 2,500,000 gives val 25.0 and inc 25.
                double val = processingFrame * 100.0 / totalVideoTime;
                try {
                    // String.format follows the default locale; where that writes a comma as the
                    // decimal mark, parseDouble throws and the value is truncated instead.
                    d = Double.parseDouble(String.format("%.1f", val));
                } catch (Exception e) {
                    d = (int) (val);
                }

                AppFlags.vidProcess = 0;
                inc = (int) d;
                // Only a rise or an equal value is published, so the percentage shown never goes
                // down.
                if (prevProgress <= inc) {
                    AppFlags.progressVal = inc;
                    prevProgress = inc;
                }
                progressTemp++;
                // Every 50 passes, while below 8 %, prevProgress is raised by one without
                // publishing it; progressVal then changes only once the computed percentage
                // reaches that value.
                if (progressTemp == 50) {
                    if (prevProgress < 8 && inc < 8) {
                        inc = prevProgress + 1;
                        prevProgress = inc;
                    }
                    progressTemp = 0;
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
                System.gc();
            } catch (FrameRecorder.Exception e) {
                if (imageWithInfo.iplImages != null) {
                    imageWithInfo.iplImages.release();
                }
                e.printStackTrace();
                System.gc();
            } finally {
                // inc is the percentage, so collection runs on every pass while it sits at 0, 10,
                // 20 and so on.
                if (inc % 10 == 0) {
                    System.gc();
                }
            }
        }

        System.gc();
        try {
            // The source's own audio is copied only when requested and not cancelled; it is
            // recorded after all video frames.
            if (!isOrignalSound || AppFlags.isVideoDeleteConversionProgress) {

            } else {
                FFmpegFrameGrabber audioGrabber = new FFmpegFrameGrabber(inputVideoFile);
                try {
                    audioGrabber.start();
                } catch (FrameGrabber.Exception e1) {
                    e1.printStackTrace();
                }

                if (min > 0) {
                    try {
                        // Skipping to min aligns the audio with the trimmed video.
                        audioGrabber.setTimestamp(min);
                    } catch (FrameGrabber.Exception e) {
                    }
                }


                // The recorder's timestamp is the length already recorded; adding the seek
                // position gives the point in the source where copying stops.
                long videoTime = recorder.getTimestamp() + audioGrabber.getTimestamp();
                long totalAudioPlay = audioGrabber.getLengthInTime();
                while (audioGrabber.getTimestamp() <= videoTime && audioGrabber.getTimestamp() < totalAudioPlay && !AppFlags.isVideoDeleteConversionProgress) {
                    try {
                        if (!AppFlags.isVideoDeleteConversionProgress) {
                            Frame frame = audioGrabber.grabFrame();
                            // Only audio frames are recorded. A null frame at the end of the
                            // stream throws here and ends the loop through the catch.
                            if (frame.image == null) {
                                recorder.record(frame);
                                AppFlags.vidProcess = 1;
                            }
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
                try {
                    audioGrabber.stop();
                    audioGrabber.release();
                } catch (FrameGrabber.Exception e1) {
                    e1.printStackTrace();
                }


            }
        } catch (Exception e) {
        }

        try {
            if (inputAudioFile != null) {
                // playedTime sums the audio added across passes; musicStart is where the current
                // pass began, after skipping musicPosition.
                long playedTime = 0;
                boolean firstTime = true;
                long musicStart = 0;
                long duration = 0, videoTimeStampCurrent = 0;
                // Repeat the added audio until it covers the recorded video
                while (true) {
                    try {
                        if (inputAudioFile != null) {
                            try {
                                // Each pass closes and reopens the audio file so it plays again
                                // from its start.
                                if (soundGrabber != null) {
                                    soundGrabber.stop();
                                    soundGrabber.release();
                                    soundGrabber = null;
                                    System.gc();
                                }
                            } catch (FrameGrabber.Exception e) {

                            }
                            prepareSoundGrabber();
                        }

                        int count = 0;
                        // musicPosition is compared as milliseconds against microsecond
                        // timestamps; frames are read and dropped until the start point, and more
                        // than 10 null frames in a row stop the skipping.
                        if (musicPosition > 0) {
                            musicStart = 0;
                            while (musicPosition * 1000 > musicStart) {
                                Frame frame = soundGrabber.grabFrame();
                                musicStart = soundGrabber.getTimestamp();
                                if (frame == null) {
                                    count++;
                                    if (count > 10) {
                                        break;
                                    }
                                } else {
                                    count = 0;
                                }
                            }
                        }


                        // The audio length and the recorded video length are read once, and every
                        // pass fills toward the same target.
                        if (firstTime) {
                            duration = soundGrabber.getLengthInTime();
                            videoTimeStampCurrent = recorder.getTimestamp();
                            firstTime = false;
                        }
                        int errorFrameCounter = 0;
                        // musicStart is where this pass started after skipping.
                        // Subtracting it counts only the audio added in this pass.
                        while (playedTime + soundGrabber.getTimestamp() - musicStart <= videoTimeStampCurrent && soundGrabber.getTimestamp() < duration && !AppFlags.isVideoDeleteConversionProgress) {

                            try {
                                Frame frame = soundGrabber.grabFrame();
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
                            } catch (Exception e) {
                                errorFrameCounter++;
                                if (errorFrameCounter > 2) {
                                    break;
                                }
                            }
                        }
                        // Example: 10 s video, 4 s music, musicPosition 1000: each pass adds about
                        // 3 s (from 1 s to 4 s), reaching 3, 6 and 9 s; the fourth pass stops at
                        // about 2 s, once the total passes 10 s, and the loop ends.
                        playedTime += (soundGrabber.getTimestamp() - musicStart);
                        // A pass that added nothing (cancelled, the music not opened, or its start
                        // at or past its end) would add nothing again.
                        if (playedTime > videoTimeStampCurrent || soundGrabber.getTimestamp() <= musicStart) {
                            break;
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Runs before releaseResource, which clears the cancel flag; AppFlags.strname is the
            // output path set in prepareRecorder.
            if (AppFlags.isVideoDeleteConversionProgress) {
                deleteFileFromSDCard(AppFlags.strname);
            }
        } catch (Exception e) {
        }
        if (AppFlags.isVideoDeleteConversionProgress) {
            // Frees the native images still queued when the job is cancelled.
            iplBuffer.releaseQueue();
        }
        AppFlags.isVideoConversionProgress = false;


        CharSequence name = getString(R.string.app_name);
        String export;
        // The flag still holds the cancel state here because releaseResource clears it only
        // afterwards.
        if (AppFlags.isVideoDeleteConversionProgress) {
            export = "Exporting video Cancel";
        } else {
            export = "Export Successful";
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "my_channel_01").setSmallIcon(R.drawable.ic_launcher) // icon
                .setContentTitle("Video Editor").setContentText(export); // body message

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("my_channel_01", name, NotificationManager.IMPORTANCE_HIGH);
            mNotifyMgr.createNotificationChannel(mChannel);
        }

        mBuilder.setContentText(export).setProgress(0, 0, false);

        mBuilder.setAutoCancel(true);

        // Tapping the result opens the creations screen with MainActivity as its parent in the
        // back stack.
        Intent intent1 = new Intent(ServiceVideoAddAudio.this, ActivityReverseAddAudioCreations.class);
// pending intent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ServiceVideoAddAudio.this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent1);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
// set pending intent
        mBuilder.setContentIntent(resultPendingIntent);
        // The "Exporting" notification under 51016 is removed and the result is shown in its place.
        mNotifyMgr.cancel(51016);
        mNotifyMgr.notify(51016, mBuilder.build());

        // Stops the recorder, which finishes the mp4 file, and releases the wake lock. Only then
        // is the file handed to the media scanner.
        releaseResource();
        try {
            // Runs after the recorder has been closed, so the scanner sees the finished file.
            scanMediaCard();
        } catch (Exception e) {
        }
    }

    /**
     * Bounded queue between the ImageGrabber thread and the encoding loop; put blocks when all 12
     * slots are full and get blocks while it is empty.
     */
    private class IPLBuffer {
        private static final int BUFFER_SIZE = 12;

        private ArrayBlockingQueue<IplImageWithInfo> queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);

        public IPLBuffer() {

        }

        public void put(IplImageWithInfo iplImage) throws InterruptedException {
            this.queue.put(iplImage);
        }

        public IplImageWithInfo get() throws InterruptedException {
            return this.queue.take();
        }

        /**
         * Drains only the entries present when called, releasing their native images; a producer
         * blocked in put can then finish that put, and its loop sees the cancel flag.
         */
        public void releaseQueue() {
            int size = queue.size();
            for (short i = 0; i < size; i++) {
                try {
                    IplImageWithInfo imageWithInfo = queue.take();

                    if (imageWithInfo.iplImages != null) {
                        imageWithInfo.iplImages.release();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A queued frame: the image (null when decoding failed), its offset from min used for
     * progress, and the absolute source timestamp that drives both loops' exit checks.
     */
    private class IplImageWithInfo {
        public IplImageWithInfo(IplImage iplImages, long timeStamp, long incCounter) {
            this.iplImages = iplImages;
            this.timeStamp = timeStamp;
            this.incCounter = incCounter;
        }

        IplImage iplImages;
        long timeStamp;
        long incCounter;
    }

    /**
     * Producer side of the pipeline, running on its own thread. It opens its own grabber, so it
     * does not share the decoder with the audio code.
     */
    private class ImageGrabber implements Runnable {
        IPLBuffer iplBuffer;

        public ImageGrabber(IPLBuffer iplBuffer) {
            this.iplBuffer = iplBuffer;
        }

        public void run() {
            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
            prepareImageGrabber();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int errorFrameCounter = 0;
            try {
                // Skipping to min makes the first queued frame the start of the trim.
                if (min != 0) {
                    if (min > 0) {
                        imageGrabber.setTimestamp(min);
                    }
                }
            } catch (Exception e) {

            }
            IplImage toConvert = null;
            IplImage resized = null;
            // Uses the same exit test as the encoding loop, on the absolute source timestamp.
            for (long incCounter = min; incCounter < max && !AppFlags.isVideoDeleteConversionProgress; ) {
                try {
                    long timeOffset = 0;
                    Frame frame = null;
                    try {
                        // One retry. A second failure reaches the FrameGrabber.Exception handler,
                        // which ends the encoding loop and stops this thread.
                        frame = imageGrabber.grab();
                    } catch (FrameGrabber.Exception e) {
                        frame = imageGrabber.grab();
                    }
                    // Audio frames are skipped without queuing anything; a null frame queues an
                    // empty entry and keeps the previous incCounter.
                    if (frame == null || frame.audioChannels >= 1) {
                        if (frame == null) {
                            errorFrameCounter++;
                            iplBuffer.put(new IplImageWithInfo(null, 0, incCounter));
                            if (errorFrameCounter >= 10) {
                                break;
                            }
                        }
                        continue;
                    } else {
                        toConvert = converter.convert(frame);
                        // Resizes only when the probe picked a new size; the resized copy is
                        // released after its rotated version is queued.
                        if (toConvert != null && (oldH != newH || oldW != newW)) {

                            resized = IplImage.create(newW, newH, toConvert.depth(), toConvert.nChannels());
                            opencv_imgproc.cvResize(toConvert, resized);
                            toConvert = resized;
                        }
                        // Taken after grabbing, so it is the decoded frame's source time; the
                        // offset is clamped at 0 for frames before min.
                        incCounter = imageGrabber.getTimestamp();

                        timeOffset = incCounter - min;
                        if (timeOffset < 0) {
                            timeOffset = 0;
                        }

                    }
                    if (toConvert == null) {
                        errorFrameCounter++;
                        iplBuffer.put(new IplImageWithInfo(null, 0, incCounter));
                        if (errorFrameCounter >= 10) {
                            break;
                        }
                        continue;
                    } else {
                        errorFrameCounter = 0;
                    }

                    IplImage image1, image;

                    try {
                        // Width and height are swapped because the transpose below turns a W x H
                        // image into H x W.
                        image = IplImage.create(toConvert.height(), toConvert.width(), toConvert.depth(), toConvert.nChannels());
                    } catch (OutOfMemoryError e) {
                        System.gc();
                        image = IplImage.create(toConvert.height(), toConvert.width(), toConvert.depth(), toConvert.nChannels());
                    }

                    // Rotate by 90 degrees according to the video rotation
                    opencv_core.cvTranspose(toConvert, image);
                    // With OpenCV flips, transpose plus flip code 1 turns the image 90 degrees
                    // clockwise, and transpose plus flip code 0 turns it 90 degrees
                    // counter-clockwise.
                    if (orientation == 270) {
                        opencv_core.cvFlip(image, image, 0);
                    } else {
                        opencv_core.cvFlip(image, image, 1);
                    }

                    // A 90 or 270 rotation needs only the first turn. Any value other than 0, 180
                    // and 270 takes the clockwise path, and the recorder was sized with swapped
                    // sides for these.
                    if (orientation != 0) {
                        if (orientation != 180) {
                            iplBuffer.put(new IplImageWithInfo(image, timeOffset, incCounter));
                            if (resized != null) {
                                try {
                                    resized.release();
                                } catch (Exception e) {

                                }
                            }
                            continue;
                        }
                    }
                    // For 0 the clockwise turn is undone by a counter-clockwise one (net no
                    // change); for 180 a second clockwise turn gives 180 in total.
                    image1 = IplImage.create(image.height(), image.width(), image.depth(), image.nChannels());
                    opencv_core.cvTranspose(image, image1);
                    if (orientation == 180) {
                        opencv_core.cvFlip(image1, image1, 1);
                    } else {
                        opencv_core.cvFlip(image1, image1, 0);
                    }
                    iplBuffer.put(new IplImageWithInfo(image1, timeOffset, incCounter));
                    image.release();
                    if (resized != null) {
                        try {
                            resized.release();
                        } catch (Exception e) {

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
     * A start failure is only printed; the following grab then fails and is handled in the frame
     * loop.
     */
    private void prepareImageGrabber() {
        imageGrabber = new FFmpegFrameGrabber(inputVideoFile);
        try {

            imageGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Also called when the added audio fails to record. It resets the shared AppFlags so the next
     * job starts from a clear state.
     */
    private void releaseResource() {
        try {

            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (inputAudioFile != null) {
                if (soundGrabber != null) {
                    soundGrabber.stop();
                    soundGrabber.release();
                }
            }
            System.gc();
            if (recorder != null) {

                recorder.stop();
                recorder.release();

            }
        } catch (FrameRecorder.Exception e) {
        } catch (FrameGrabber.Exception e) {
        }
        AppFlags.isVideoConversionProgress = false;
        AppFlags.isVideoDeleteConversionProgress = false;
        AppFlags.frameValue = 24;
        AppFlags.vidProcess = 0;


    }

    /**
     * Creates the output folders and file name and sizes the recorder from the first image frame,
     * with the same scaling and rotation the frame thread applies. Any failure sets the cancel
     * flag, so the loops end at once and the output file is deleted.
     */
    @SuppressWarnings("deprecation")
    private void prepareRecorder() {
        FFmpegFrameGrabber tmp = null;

        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/CE_VideoEditor";

        dir = new File(filePath);
        if (!dir.exists())
            dir.mkdirs();

        String filePath1 = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/CE_VideoEditor/AudioVideoMix";

        dir = new File(filePath1);
        if (!dir.exists())
            dir.mkdirs();

        // The millisecond clock in the name keeps repeated exports distinct; AppFlags.strname
        // keeps the path for deletion on cancel.
        outputVideoFile = dir.getAbsolutePath() + "/" + "CE_Video_" + System.currentTimeMillis()
                + ".mp4";
        AppFlags.strname = outputVideoFile;

        // Needed here because this method runs before onHandleIntent reads the orientation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(inputVideoFile);
                String rotation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                mediaMetadataRetriever.release();
                orientation = Short.parseShort(rotation);
            } catch (Exception e) {
            }
        }

        try {
            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();

            tmp = new FFmpegFrameGrabber(inputVideoFile);
            tmp.start();
            Frame grabbed = tmp.grab();
            IplImage imageMat = converter.convert(grabbed);
            // Non-image frames are skipped, up to the end of the stream, and the first image is
            // resized as in the frame loop, so the recorder size matches the queued frames.
            while (imageMat == null && grabbed != null) {
                imageMat = converter.convert(grabbed = tmp.grab());

            }
            if (imageMat != null) {
                if (oldH != newH || oldW != newW) {
                    IplImage copy = IplImage.create(newW, newH, imageMat.depth(), imageMat.nChannels());
                    opencv_imgproc.cvResize(imageMat, copy);
                    imageMat = copy;
                }
            }
            imageWidth = imageMat.width();
            imageHeight = imageMat.height();
            // For 90 and 270 the frames are turned, so the recorder gets height as its width and
            // width as its height.
            if (orientation == 0 || orientation == 180) {


                // The channel count comes from the added audio file when one is given, otherwise
                // from the source video.
                if (inputAudioFile == null) {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth,
                            imageHeight, tmp.getAudioChannels());
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth,
                            imageHeight, soundGrabber.getAudioChannels());
                }
            } else {

                if (inputAudioFile == null) {
                    recorder = new FFmpegFrameRecorder(outputVideoFile,
                            imageHeight, imageWidth, tmp.getAudioChannels());
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile,
                            imageHeight, imageWidth, soundGrabber.getAudioChannels());
                }
            }
            FFmpegLogCallback.set();
            // MPEG-4 video at 3 Mbit/s; the frame rate comes from AppFlags.frameValue, which
            // releaseResource resets to 24.
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(3 * 1000 * 1000);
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
                tmp.stop();
                tmp.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers the finished file with the media store; the callback clears the progress flag once
     * more.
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
     * Opened again before every added-audio pass; a start failure is only printed.
     */
    private void prepareSoundGrabber() {
        soundGrabber = new FFmpegFrameGrabber(inputAudioFile);
        try {
            soundGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Stops the most recently constructed instance of the service.
     */
    public static void serviceClose() {
        servceobj.stopSelf();
    }

    /**
     * Removes the media store row whose DATA column matches the path, deletes the file, then scans
     * the path on a new thread so the media store drops any entry left for it.
     */
    private void deleteFileFromSDCard(final String filepath) {
        this.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{filepath});
        File file = new File(filepath);
        if (file != null && file.exists()) {
            file.delete();
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                MediaScannerConnection.scanFile(ServiceVideoAddAudio.this.getApplicationContext(), new String[]{filepath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {

                    }
                });
            }
        });
        thread.start();
    }

}
