/*
 * Re-encodes a video into a new MP4 whose frames are turned by the source's rotation metadata,
 * optionally mirrored, cut to a time window, and given either the source's own audio or a music
 * track repeated to fill the video. onStartCommand posts an exporting notification and queues the
 * intent for onHandleIntent. onHandleIntent probes the first frame's size, picks a target size,
 * opens the music and the recorder, and starts an ImageGrabber thread. That thread decodes and
 * turns frames into a bounded IPLBuffer queue, while onHandleIntent takes them, mirrors and
 * records them, and then appends audio. Progress and cancellation pass through static AppFlags
 * fields, and releaseResource closes the recorder and resets those flags at the end.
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

public class ServiceVideoFlip extends IntentService {

    /**
     * Hand-off between the decoding thread and the encoding loop. With room for only 12 frames,
     * the decoder blocks in put while encoding lags behind, which caps how many native images are
     * held at once.
     */
    private class IPLBuffer {
        private static final int BUFFER_SIZE = 12;
        private ArrayBlockingQueue<IplImageWithInfo> queue = new ArrayBlockingQueue<IplImageWithInfo>(
                BUFFER_SIZE);

        public void put(IplImageWithInfo iplImage) throws InterruptedException {
            queue.put(iplImage);
        }

        public IplImageWithInfo get() throws InterruptedException {
            return queue.take();
        }

        /**
         * Drains leftover entries and frees the native image of each one. Placeholder entries
         * carry a null image and are only removed. Used when a job is cancelled, so frames never
         * recorded do not keep their memory.
         */
        public void releaseQueue() {
            while (!queue.isEmpty()) {
                try {
                    IplImageWithInfo tmp = queue.take();
                    if (tmp.iplImages != null)
                        tmp.iplImages.release();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Producer that runs on grabberThread. It reads min, max, orientation and the target size from
     * the enclosing service, so onHandleIntent must set those before it starts the thread.
     */
    private class ImageGrabber implements Runnable {
        IPLBuffer iplBuffer;

        public ImageGrabber(IPLBuffer iplBuffer) {
            this.iplBuffer = iplBuffer;
        }

        @Override
        public void run() {
            IplImage grabbedImage = null;
            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();

            prepareImageGrabber();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                // The grabber is moved to the trim start only for a positive min. A failed seek is
                // ignored, and decoding then starts from wherever the grabber is.
                if (min != 0) {
                    if(min>0) {
                        imageGrabber.setTimestamp(min);
                    }
                }
            }catch(Exception e){}

            // Local copies of the window bounds. From here on, min and max in this method mean
            // these copies, which shadow the fields.
            long min = ServiceVideoFlip.this.min;
            long max = ServiceVideoFlip.this.max;


            // The output timestamp of the current frame, measured from the trim start in
            // microseconds, so the recorded video begins at 0.
            long timeStamper = 0;

            // Counts missing frames in a row; the tenth one ends decoding.
            int consCount = 0;

            for (long k = min; k < max; ) {
                if (AppFlags.isVideoDeleteConversionProgress)
                    break;

                try {
                    IplImage temp;
                    try {
                        Frame frame;
                        try {
                            // A grab that throws is retried once. A second failure is caught
                            // below and ends decoding and encoding.
                            frame = imageGrabber.grab();
                        } catch (FrameGrabber.Exception e) {
                            // retry once before giving up
                            frame = imageGrabber.grab();
                        }
                        // skip audio frames, count missing ones
                        if (frame == null || frame.audioChannels >= 1) {
                            if (frame == null) {
                                consCount++;
                                // A placeholder repeats the current position k so the encoding
                                // loop knows nothing was lost but still counts it. Audio frames
                                // are dropped without any entry.
                                iplBuffer.put(new IplImageWithInfo(null, 0, k));
                                if (consCount >= 10)
                                    break;
                            }
                            continue;
                        }
                        temp = converter.convert(frame);
                        if (temp != null) {
                            // Frames are scaled to newW by newH whenever onHandleIntent picked a
                            // size different from the probed one, so every frame matches the
                            // recorder size set in prepareRecorder.
                            if (oldH != newH || oldW != newW) {
                                grabbedImage = IplImage.create(newW, newH, temp.depth(), temp.nChannels());
                                opencv_imgproc.cvResize(temp, grabbedImage);
                                temp = grabbedImage;
                            }
                        }
                    } catch (FrameGrabber.Exception e) {
                        e.printStackTrace();
                        // An entry at max ends the encoding loop, which then releases the recorder
                        // on its own thread.
                        iplBuffer.put(new IplImageWithInfo(null, 0, max));
                        break;
                    }

                    // k follows the decoder's own timestamp, so the loop ends once decoding
                    // reaches max. For example, min 2,000,000 and a frame at 2,040,000 give
                    // timeStamper 40,000.
                    k = imageGrabber.getTimestamp();
                    timeStamper = k - min;

                    // A frame stamped before min is recorded at 0, not at a negative time.
                    if (timeStamper < 0) {
                        timeStamper = 0;
                    }

                    if (temp == null) {
                        consCount++;
                        iplBuffer.put(new IplImageWithInfo(null, 0, k));
                        if (consCount >= 10)
                            break;
                        continue;
                    } else {
                        consCount = 0;
                    }

                    IplImage transposed;
                    try {
                        // The target image has width and height swapped, as cvTranspose needs. On
                        // OutOfMemoryError the allocation is tried once more after a garbage
                        // collection.
                        transposed = IplImage.create(temp.height(),
                                temp.width(), temp.depth(),
                                temp.nChannels());

                    } catch (OutOfMemoryError e) {
                        System.gc();
                        transposed =  IplImage.create(temp.height(),
                                temp.width(), temp.depth(),
                                temp.nChannels());
                    }

                    // Transpose plus a horizontal flip turns the frame 90° clockwise, and
                    // transpose plus a vertical flip turns it 90° counter-clockwise. transposed
                    // therefore has width and height swapped, which matches the swapped recorder
                    // size chosen in prepareRecorder for 90 and 270.
                    opencv_core.cvTranspose(temp, transposed);
                    if (orientation != 270) {
                        opencv_core.cvFlip(transposed, transposed, 1);
                    } else {
                        opencv_core.cvFlip(transposed, transposed, 0);
                    }

                    // For 90 and 270 the transposed frame is final. Each queued image is owned by
                    // the consumer, which releases it after recording. The resized copy is freed
                    // here because the transposed copy no longer needs it.
                    if (orientation != 0 && orientation != 180) {
                        iplBuffer.put(new IplImageWithInfo(transposed, timeStamper, k));
                        if(grabbedImage !=null){
                            try{grabbedImage.release();}catch(Exception e){}
                        }


                    } else {
                        // For 0 and 180 a second transpose undoes the swap of sides. With vertical
                        // flip code 0 it turns the frame back counter-clockwise, so orientation 0
                        // ends where it began. With code 1 it turns clockwise again, so 180 gives
                        // a half turn.
                        IplImage rotated = IplImage.create(transposed
                                        .height(), transposed.width(), transposed.depth(),
                                transposed.nChannels());
                        opencv_core.cvTranspose(
                                transposed, rotated);
                        if(orientation!=180){
                            opencv_core.cvFlip(rotated,rotated,0);
                        }else{
                            opencv_core.cvFlip(rotated,rotated,1);
                        }

                        iplBuffer.put(new IplImageWithInfo(rotated, timeStamper, k));
                        // The intermediate frame is only needed to build rotated and is freed
                        // right away.
                        transposed.release();
                        if(grabbedImage !=null) {
                            try {
                                grabbedImage.release();
                            } catch (Exception e) {
                            }
                        }
                    }
                    consCount = 0;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The producer stops and frees its own grabber when it leaves the loop, whether the
            // loop ended at max, on a cancel, or after ten missing frames.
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
     * One queue entry. iplImages is null for a placeholder. timeStamp is the recorder time from
     * the trim start, and incCounter is the source position in microseconds that the encoding loop
     * adopts as its own k.
     */
    private class IplImageWithInfo {
        IplImage iplImages;
        long timeStamp;
        long incCounter;

        public IplImageWithInfo(IplImage iplImages,
                                long timeStamp, long incCounter) {
            super();
            this.iplImages = iplImages;
            this.timeStamp = timeStamp;
            this.incCounter = incCounter;
        }

    }

    /**
     * Last progress value computed, as a whole percent.
     */
    static int inc;
    IPLBuffer iplBuffer;
    /**
     * Created by prepareRecorder and written by the video loop, then by the original-sound or
     * music step, and finally stopped in releaseResource.
     */
    public FFmpegFrameRecorder recorder;
    /**
     * imageGrabber is opened and closed on the producer thread. soundGrabber reads the music file
     * and is reopened for each pass of the music loop.
     */
    public FFmpegFrameGrabber imageGrabber, soundGrabber;
    /**
     * Each new instance resets the static progress counters and stores itself in servceobj, which
     * serviceClose uses.
     */
    public ServiceVideoFlip() {
        super("ServiceVideoProcessing");
        processingFrame = 0;
        totalVideoTime = 0;
        totalTime = 0;
        servceobj = this;
        inc = 0;
        AppFlags.vidProcess = 0;

    }
    public static ServiceVideoFlip servceobj;
    String inputVideoFile, inputAudioFile, fname;
    String inputAudioFileorignal;

    int musicPosition = 0;
    /**
     * Recorder timestamp of the latest recorded frame, from the trim start in microseconds; the
     * numerator of the progress percentage.
     */
    public static long processingFrame = 0;
    String outputVideoFile;
    PowerManager.WakeLock wakeLock;
    boolean unusedFlag = false;
    /**
     * Size of the source frames as probed in onHandleIntent (oldH, oldW) and the size frames are
     * scaled to (newH, newW). All four stay 0 if no frame could be read.
     */
    int oldH = 0, oldW = 0, newH = 0, newW = 0;
    /**
     * Rotation in degrees read from the video metadata. It selects how ImageGrabber turns frames
     * and whether prepareRecorder swaps the recorder's width and height.
     */
    int orientation;

    /**
     * Runs on the main thread for each start request, so the exporting notification shows before
     * the queued work begins. super then queues the intent for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CharSequence name = getString(R.string.app_name);
        Intent intent2 = new Intent(this, ActivityProgressShow.class);


        PendingIntent pi = PendingIntent.getActivity(this, 0,
                intent2, 0);
        Notification.Builder mBuilder = null;
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O) {
            mBuilder = new Notification.Builder(this,"my_channel_01") .setContentTitle("Video Editor")
                    .setContentText("Exporting Video...");
        }else {
            mBuilder = new Notification.Builder(this).setContentTitle("Video Editor")
                    .setContentText("Exporting Video...");
        }

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O a notification needs a channel, so the channel is created before notify.
        // The finishing notification reuses the same channel id.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    "my_channel_01", name, NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(mChannel);
            mBuilder.setContentIntent(pi)
                    .setSmallIcon(R.mipmap.ic_launcher).setChannelId("my_channel_01");
        } else {
            mBuilder.setContentIntent(pi)
                    .setSmallIcon(R.mipmap.ic_launcher);
        }


        // Id 51016 is reused at the end, so the completion message replaces this one.
        mNotificationManager.notify(51016,mBuilder.getNotification());

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Holds the device awake during a long export. releaseResource releases it.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                "VideoEditor");

        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }


        // isVideoDeleteConversionProgress acts as the cancel flag. Both loops and the audio steps
        // poll it, and it is cleared here so a cancel from an earlier job does not stop this one.
        AppFlags.isVideoConversionProgress = true;
        AppFlags.isVideoDeleteConversionProgress = false;

        // Gets data from the incoming Intent
        inputVideoFile = workIntent.getStringExtra("videoUri");
        inputAudioFile = workIntent.getStringExtra("audioUri");
        musicPosition = workIntent.getIntExtra("musicPosition", 0);
        rotationDeg = workIntent.getIntExtra("rotation", 0);
        isOrignalSound = workIntent.getBooleanExtra("isOrignalSound", false);


        OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();

        AppFlags.strVidPath = inputVideoFile;
        // min and max come in milliseconds and are scaled to microseconds, the unit of the grabber
        // and recorder timestamps. For example, 1500 becomes 1,500,000.
        min = workIntent.getLongExtra("min", 0);
        max = workIntent.getLongExtra("max", 0);

        min *= 1000;
        max *= 1000;

        FFmpegFrameGrabber fg = null;
        try {
            fg = new FFmpegFrameGrabber(inputVideoFile);
            fg.start();

            // k counts failed probe attempts. More than 10 ends the probe with oldH and oldW still
            // 0.
            int k = 0;
            while (true) {
                Frame grabbed = fg.grab();
                IplImage tempImg = converter.convert(grabbed);
                // At the end of the stream grab returns null; a grab that throws is tried again by
                // this outer loop, at most 10 times.
                while (tempImg == null && grabbed != null) {
                    try {
                        tempImg = converter.convert(grabbed = fg.grab());
                    } catch (Exception e) {
                        break;
                    }
                }
                if (tempImg != null) {
                    oldH = tempImg.height();
                    oldW = tempImg.width();
                    break;
                }

                if (++k > 10)
                    break;
            }
            try {
                fg.stop();
                fg.release();
            } catch (org.bytedeco.javacv.FrameGrabber.Exception e) {

                e.printStackTrace();
            }
            System.gc();
        } catch (org.bytedeco.javacv.FrameGrabber.Exception e2) {

            e2.printStackTrace();
        }
        System.gc();
        // By default the output keeps the source size. Only frames that are not square, with a
        // short side of at least 720, are scaled so that side becomes 640. For example, 1920 by
        // 1080 landscape becomes 1137 by 640, since 1920 × 640 / 1080 = 1137 in integer division.
        newH = oldH;
        newW = oldW;
        if ((oldH > oldW) && (oldW >= 720)) {
            newW = 640;
            newH = (oldH * newW) / oldW;
        } else if ((oldW > oldH) && (oldH >= 720)) {
            newH = 640;
            newW = (oldW * newH) / oldH;
        }


        // The music grabber has to be open before prepareRecorder, which takes the recorder's
        // audio channel count from it.
        if (inputAudioFile != null)
            prepareSoundGrabber();//else we use audio from videofile

        prepareRecorder();


        int loop = 0;

        IplImageWithInfo ipl = null;


        // totalVideoTime is this job's trimmed length in microseconds and is the denominator of
        // the progress percentage. A job queued to the same instance starts from 0 again.
        totalTime = (max - min);
        totalVideoTime = totalTime;
        prevProgress = 0;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            MediaMetadataRetriever mRetriever = null;
            try {
                mRetriever = new MediaMetadataRetriever();
                mRetriever.setDataSource(inputVideoFile);
                String rotation = mRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                mRetriever.release();
                orientation = (Short.parseShort(rotation));
            } catch (Exception e) {
            }
        }
        // A fresh queue for each job, created before the producer thread that fills it is started.
        iplBuffer = new IPLBuffer();

        grabberThread = new Thread(new ImageGrabber(iplBuffer));

        grabberThread.start();

        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
        }

        // k moves to each entry's incCounter, so the loop ends when the producer reports a
        // position at or past max. Each pass also waits 20 ms, and get blocks until an entry
        // arrives.
        for (long k = min; k < max; ) {
            if (AppFlags.isVideoDeleteConversionProgress)
                break;

            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {



            }
            try {
                ipl = iplBuffer.get();
                // Ten placeholders in a row end encoding. Any real frame resets the count.
                if (ipl.iplImages == null) {
                    if (++loop < 10) {
                        k = ipl.incCounter;
                    } else
                        break;
                } else {
                    loop = 0;

                    k = ipl.incCounter;
                    // Frames are stamped with the producer's time from the trim start, so the
                    // output begins at 0 whatever min was.
                    recorder.setTimestamp(ipl.timeStamp);
                    IplImage flipped = null;
                    // rotationDeg picks a mirror, not a turn: 0 records the frame as is, 90
                    // mirrors it left to right (flip code 1), and 180 mirrors it top to bottom
                    // (flip code 0).
                    if (rotationDeg == 0) {
                        flipped = ipl.iplImages;
                    } else if (rotationDeg == 90) {
                        flipped = ipl.iplImages;
                        opencv_core.cvFlip(flipped, flipped, 1);
                    } else if (rotationDeg == 180) {
                        flipped = ipl.iplImages;
                        opencv_core.cvFlip(flipped, flipped, 0);
                    }
                    recorder.record(converter.convert(flipped));

                    ipl.iplImages.release();
                    flipped.release();

                    processingFrame = ipl.timeStamp;
                }

                // The percentage is rounded to one decimal through a String.format and parse round
                // trip. If parsing fails, for example in a locale that writes the decimal with a
                // comma, it is truncated instead. For example, 4,500,000 of 10,000,000
                // microseconds gives 45.0, so inc is 45.
                double d = ((processingFrame * 100d) / totalVideoTime);
                try {
                    d = Double.parseDouble(String.format("%.1f", d));
                } catch (Exception e) {
                    d = (int) d;
                }
                AppFlags.vidProcess = 0;
                inc = (int) d;
                // progressVal is only updated when the value is not lower than the highest shown
                // so far, so the visible progress never goes backwards.
                if (prevProgress <= inc) {
                    AppFlags.progressVal = (inc);
                    prevProgress = inc;
                }

                ++progressTemp;
                // On every 50th entry, while both values are under 8, prevProgress is raised by
                // one. A computed value below that new floor is then not shown.
                if (progressTemp == 50) {

                    if (prevProgress < 8 && inc < 8) {
                        prevProgress++;
                        inc = prevProgress;
                    }
                    progressTemp = 0;
                }


            } catch (InterruptedException e) {
                e.printStackTrace();
                System.gc();
            } catch (FrameRecorder.Exception e) {


                if (ipl.iplImages != null)
                    ipl.iplImages.release();
                e.printStackTrace();
                System.gc();
            } finally {

                // Runs after every entry, so the collector runs on each pass while progress rests
                // on a multiple of 10, including 0.
                if (inc % 10 == 0)
                    System.gc();
            }
        }
        System.gc();

        // Copies the audio of the source's trimmed window onto the finished video. A cancelled job
        // skips this step.
        if (isOrignalSound) {
            if(!AppFlags.isVideoDeleteConversionProgress) {
                try {
                    FFmpegFrameGrabber g = new FFmpegFrameGrabber(inputVideoFile);
                    try {
                        g.start();
                    } catch (org.bytedeco.javacv.FrameGrabber.Exception e2) {

                        e2.printStackTrace();
                    }
                    long videoTime = 0, audioLength = 0;
                    if (min > 0)
                        g.setTimestamp(min);

                    // The recorder's timestamp counts from the trim start and g is now at min, so
                    // videoTime is the source position where the recorded video ends. Copying
                    // stops there or at the end of the source.
                    videoTime = recorder.getTimestamp() + g.getTimestamp();
                    audioLength = g.getLengthInTime();
                    prevProgress = 0;
                    while ((g.getTimestamp() <= videoTime) && (g.getTimestamp() < audioLength)) {
                        if (AppFlags.isVideoDeleteConversionProgress)
                            break;

                        try {
                            Frame f = g.grabFrame();

                            // Only frames without an image are copied. vidProcess 1 marks the
                            // audio phase, and progress is counted again from 0, since
                            // prevProgress was reset above.
                            if (f.image == null) {
                                recorder.record(f);
                                AppFlags.vidProcess = 1;
                                processingFrame = g.getTimestamp() - min;

                                double d = ((processingFrame * 100d) / totalVideoTime);

                                try {

                                    d = Double.parseDouble(String.format("%.1f", d));
                                } catch (Exception e) {
                                    d = (int) d;
                                }

                                inc = (int) d;
                                if (prevProgress <= inc) {
                                    AppFlags.progressVal = (inc);
                                    prevProgress = inc;
                                }
                            }

                        } catch (Exception e) {
                            break;
                        }
                    }
                    try {

                        g.stop();
                        g.release();

                    } catch (org.bytedeco.javacv.FrameGrabber.Exception e1) {

                        e1.printStackTrace();
                    }
                } catch (Exception e) {
                }
            }
        }

        // mix the chosen music into the recording, repeating it until it covers the video
        if (inputAudioFile != null) {
            try {
                // recordedTime and musicLength are fixed on the first pass. playedTime adds up how
                // much music has been copied over all passes, and musicStart is where each pass
                // begins in the music.
                boolean firstTime = true;
                long recordedTime = 0, musicStart = 0, playedTime = 0, musicLength = 0;
                while (true) {
                    if (inputAudioFile != null) {
                        try {
                            if (soundGrabber != null) {
                                soundGrabber.stop();
                                soundGrabber.release();
                                soundGrabber = null;
                                System.gc();
                            }
                        } catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
                        }
                        // Each pass reopens the music from its start, so the track can play again.
                        // The first pass replaces the grabber opened before prepareRecorder.
                        prepareSoundGrabber();
                    }

                    // skip ahead to the chosen start position in the music
                    if (musicPosition > 0) {
                        int nullCount = 0;
                        long ts = 0;
                        // musicPosition is in milliseconds and is scaled to microseconds to
                        // compare with the grabber timestamp. Ten null frames in a row give up on
                        // the skip and take the position reached so far.
                        while (musicPosition * 1000 > ts) {
                            Frame f = soundGrabber.grabFrame();
                            ts = soundGrabber.getTimestamp();
                            if (f != null) {
                                nullCount = 0;
                            } else if (++nullCount > 10) {
                                break;
                            }
                        }
                        musicStart = ts;
                    }

                    if (firstTime) {
                        musicLength = soundGrabber.getLengthInTime();
                        recordedTime = recorder.getTimestamp();
                        firstTime = false;
                    }

                    int errorCount = 0;
                    // A pass copies audio until playedTime plus this pass's span reaches
                    // recordedTime, or until the music ends. For example, a 30 s video with 20 s
                    // of music started at 5 s takes 15 s in the first pass and about 15 s more in
                    // the second.
                    while (playedTime + soundGrabber.getTimestamp() - musicStart <= recordedTime
                            && soundGrabber.getTimestamp() < musicLength
                            && !AppFlags.isVideoDeleteConversionProgress) {
                        try {
                            Frame f = soundGrabber.grabFrame();
                            if (f.image == null)
                                recorder.record(f);
                        } catch (FrameRecorder.Exception e) {
                            e.printStackTrace();
                            releaseResource();
                            break;
                        } catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
                            e.printStackTrace();
                            releaseResource();
                            break;
                        } catch (Exception e) {
                            // A frame that is null, or other unexpected failures, are allowed
                            // twice. The third one ends the pass.
                            if (++errorCount > 2)
                                break;
                        }
                    }

                    // total is the music time copied so far. The loop ends once it passes the
                    // video length or on cancel.
                    long total = playedTime + (soundGrabber.getTimestamp() - musicStart);
                    // A pass that added nothing (the music not opened, or its start at or past its
                    // end) would add nothing again.
                    if (total > recordedTime || AppFlags.isVideoDeleteConversionProgress || total == playedTime)
                        break;
                    playedTime = total;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // On cancel, the partial output that prepareRecorder named in AppFlags.strname is
            // removed from the media store and from disk.
            if (AppFlags.isVideoDeleteConversionProgress) {
                deleteFileFromSDCard(AppFlags.strname);
            }
        } catch (Exception e) {
        }

        // Frees frames still queued and never recorded.
        if (AppFlags.isVideoDeleteConversionProgress)
            iplBuffer.releaseQueue();

        AppFlags.isVideoConversionProgress = false;

        try {
            scanMediaCard();
        } catch (Exception e) {
        }
        CharSequence name = getString(R.string.app_name);
        CharSequence msg = "Export Successful";

        // The same notification shows either success or cancellation, decided by the cancel flag
        // as it stands after every step above.
        if (AppFlags.isVideoDeleteConversionProgress)
            msg = "Exporting video Cancel";

        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this,"my_channel_01")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Video Editor")
                .setContentText(msg);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("my_channel_01", name,
                    NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // Set the Notification Text
        mNotifyBuilder.setContentText(msg).setProgress(0, 0, false);
        // Remove the notification on click
        mNotifyBuilder.setAutoCancel(true);


        Intent resultIntent = new Intent(this, ActivityRotateFlipCreations.class);

        // Tapping the notification opens ActivityRotateFlipCreations, with MainActivity below it
        // on the back stack.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(MainActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        mNotifyBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

        // Remove the "Exporting" notification, then notify
        mNotificationManager.cancel(51016);

        mNotificationManager.notify(51016, mNotifyBuilder.build());


        // Stops the recorder, which finishes the MP4, and releases the wake lock. The scan after
        // it runs on the finished file.
        releaseResource();
        try {
            scanMediaCard();
        } catch (Exception e) {
        }

    }

    /**
     * Chooses a timestamped output path under the external storage folder, then sizes and opens
     * the recorder. It needs oldW, oldH, newW and newH from onHandleIntent, and soundGrabber when
     * music is used. On any failure it sets the cancel flag, so the later loops exit at once.
     */
    private void prepareRecorder() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/CE_VideoEditor";

        dir = new File(path);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        String path1 = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/CE_VideoEditor/MyFlipVideo";

        dir = new File(path1);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        outputVideoFile = dir.getAbsolutePath() + "/CE_Video_"
                + System.currentTimeMillis() + ".mp4";

        // Published so a cancel can delete this file.
        AppFlags.strname = outputVideoFile;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            MediaMetadataRetriever mRetriever = null;
            try {
                mRetriever = new MediaMetadataRetriever();
                mRetriever.setDataSource(inputVideoFile);
                String rotation = mRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                mRetriever.release();
                // If the metadata is missing or cannot be parsed, orientation keeps its earlier
                // value, 0 for a new instance.
                orientation = (Short.parseShort(rotation));
            } catch (Exception e) {
            }
        }

        FFmpegFrameGrabber g = null;
        try {
            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
            g = new FFmpegFrameGrabber(inputVideoFile);
            g.start();
            Frame grabbed = g.grab();
            IplImage img = converter.convert(grabbed);
            // Frames that convert to no image are skipped until a video frame is found or the
            // stream ends. A null image then fails on img.width() below and lands in the catch as
            // a failure.
            while (img == null && grabbed != null) {
                img = converter.convert(grabbed = g.grab());
            }
            // The same scaling ImageGrabber applies, so imageWidth and imageHeight equal the size
            // of the frames it will queue.
            if (img != null) {
                if (oldH != newH || oldW != newW) {
                    IplImage grabbedImage = IplImage.create(newW, newH, img.depth(), img.nChannels());
                    opencv_imgproc.cvResize(img, grabbedImage);
                    img = grabbedImage;
                }
            }

            imageWidth = img.width();
            imageHeight = img.height();
            // For 90 and 270 the frames arrive transposed, so width and height are swapped. For
            // example, a 640 by 360 frame at orientation 90 gives a 360 by 640 recorder. The audio
            // channel count comes from the music file when one is given, otherwise from the video.
            if (orientation == 0 || orientation == 180)
                if (inputAudioFile == null)
                    recorder = new FFmpegFrameRecorder(outputVideoFile,
                            imageWidth, imageHeight, g.getAudioChannels());
                else
                    recorder = new FFmpegFrameRecorder(outputVideoFile,
                            imageWidth, imageHeight, soundGrabber.getAudioChannels());

            else if (inputAudioFile == null)
                recorder = new FFmpegFrameRecorder(outputVideoFile,
                        imageHeight, imageWidth, g.getAudioChannels());
            else
                recorder = new FFmpegFrameRecorder(outputVideoFile,
                        imageHeight, imageWidth, soundGrabber.getAudioChannels());
        } catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
            e.printStackTrace();
            // Without a recorder nothing can be exported: the job ends as a cancelled one.
            AppFlags.isVideoDeleteConversionProgress = true;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            AppFlags.isVideoDeleteConversionProgress = true;
            return;
        } finally {
            try {
                g.stop();
                g.release();
            } catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
                e.printStackTrace();
            }

        }
        FFmpegLogCallback.set();
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);//mpeg 4
        recorder.setFormat("mp4");
        recorder.setVideoBitrate(3000000);
        // Frame rate comes from AppFlags.frameValue, which releaseResource resets to 24 after each
        // job.
        recorder.setFrameRate((int) AppFlags.frameValue);
        try {
            // If start fails, the cancel flag is set but the method does not return, so the
            // recorder object still exists for releaseResource.
            recorder.start();
        } catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
            e.printStackTrace();
            AppFlags.isVideoDeleteConversionProgress = true;
        }
    }

    /**
     * Stops the instance stored by the most recent constructor call.
     */
    public static void serviceClose() {
        servceobj.stopSelf();
    }

    /**
     * prevProgress is the highest progress shown in the current phase. progressTemp counts encoded
     * entries in groups of 50.
     */
    int progressTemp = 0, prevProgress = 0;

    /**
     * Undoes onHandleIntent's setup: releases the wake lock, closes the music grabber and the
     * recorder, and resets the shared AppFlags values to idle so the next job starts clean.
     */
    private void releaseResource() {

        try {
            if (wakeLock.isHeld())
                wakeLock.release();


            if (inputAudioFile != null) {
                if (soundGrabber != null) {
                    soundGrabber.stop();
                    soundGrabber.release();
                }
            }
            System.gc();

            try {
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                }
            } catch (FrameRecorder.Exception e) {
            }

        } catch (org.bytedeco.javacv.FrameGrabber.Exception e) {

        }
        AppFlags.isVideoConversionProgress = false;
        AppFlags.isVideoDeleteConversionProgress = false;
        AppFlags.frameValue = 24;
        AppFlags.vidProcess = 0;
    }

    /**
     * Asks the media scanner to index the output file. The callback clears the in-progress flag
     * again once the scan completes.
     */
    private void scanMediaCard() {
        try {

            MediaScannerConnection.scanFile(
                    getApplicationContext(),
                    new String[]{outputVideoFile},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            AppFlags.isVideoConversionProgress = false;
                        }

                    });
        } catch (Exception e) {
        }
    }

    long min, max;
    Thread grabberThread;


    /**
     * Runs on the producer thread. If opening fails, the error is only printed and grab calls on
     * the unopened grabber then fail in the producer loop.
     */
    private void prepareImageGrabber() {

        try {
            imageGrabber = new FFmpegFrameGrabber(inputVideoFile);
            imageGrabber.start();

        }
        catch (FrameGrabber.Exception e  ) {
            e.printStackTrace();
        }

    }

    /**
     * Errors are only printed, so soundGrabber may be left unopened.
     */
    private void prepareSoundGrabber() {

        try {

            soundGrabber = new FFmpegFrameGrabber(inputAudioFile);

            soundGrabber.start();

        }
        catch (org.bytedeco.javacv.FrameGrabber.Exception e  ) {
            e.printStackTrace();
        }

    }

    /**
     * Output directory chosen by prepareRecorder.
     */
    File dir;
    /**
     * totalVideoTime is the trimmed length in microseconds, the denominator of the progress
     * percentage.
     */
    static long totalVideoTime = 0, totalTime = 0;
    /**
     * Recorder frame size before any swap for orientation.
     */
    int imageWidth;
    int imageHeight;
    /**
     * When set, the source's own audio from the trimmed window is copied onto the output.
     */
    boolean isOrignalSound = false;
    int rotationDeg = 0;

    /**
     * Deletes a video both from the media store, matching the DATA column against filePath, and
     * from disk. It then scans the path on a separate thread so the media store catches up with
     * the removal.
     */
    private void deleteFileFromSDCard(String filePath) {

        getContentResolver().delete(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.ImageColumns.DATA + "=?",
                new String[]{filePath});
        File file = new File(filePath);
        if (file != null && file.exists()) {
            file.delete();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaScannerConnection.scanFile(
                        getApplicationContext(),
                        new String[]{filePath},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {

                            @Override
                            public void onScanCompleted(String path, Uri uri) {

                            }

                        });

            }
        }).start();

    }
}
