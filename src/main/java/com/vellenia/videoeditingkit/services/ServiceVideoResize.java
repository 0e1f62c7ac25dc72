/*
 * Exports a trimmed, rescaled and rotation-corrected copy of a video as an MP4 from a background
 * IntentService, then adds either the source's own audio or a separate music file. onHandleIntent
 * probes the source size, scales it by the selected factor and opens the recorder. It then starts
 * an ImageGrabber thread that decodes, resizes and rotates frames into a bounded IPLBuffer queue,
 * while the service thread takes them off and encodes them. After the video pass, audio is
 * written: the source's audio over the same span, or the music looped from its start position
 * until it covers the recorded length. Progress, cancellation and the output path are shared
 * through static AppFlags fields, which the loops poll and update.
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
import com.vellenia.videoeditingkit.mycreations.resizesquare.ActivityResizeSquareCreations;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;

import static org.bytedeco.opencv.global.opencv_core.cvFlip;
import static org.bytedeco.opencv.global.opencv_core.cvTranspose;
import static org.bytedeco.opencv.global.opencv_imgproc.cvResize;

/**
 * Intents are handled one at a time on the IntentService worker thread, so a queued job reuses
 * this instance and its fields; onHandleIntent sets min, max, newH, newW and totalTime anew for
 * each job.
 */
public class ServiceVideoResize extends IntentService
{
    /**
     * Timestamp in microseconds, relative to the trim start, of the last encoded frame; progress
     * is derived from it.
     */
    public static long processingFrame = 0;
    /**
     * Set per job in onHandleIntent and reset to 0 by the constructor.
     */
    static long totalVideoTime = 0, totalTime = 0;

    /**
     * Queue entry pairing a rotated frame with its output timestamp and the grabber's absolute
     * timestamp; a null image marks a frame that could not be decoded, and the consumer counts
     * such entries.
     */
    private class IplImageWithInfo
    {
        IplImage iplImages;
        /**
         * timeStamp drives recorder.setTimestamp; incCounter is compared against max to end the
         * encoding loop.
         */
        long timeStamp, incCounter;

        public IplImageWithInfo(IplImage iplImages, long timeStamp, long incCounter)
        {
            this.iplImages = iplImages;
            this.timeStamp = timeStamp;
            this.incCounter = incCounter;
        }

    }

    /**
     * Bounded hand-off between the ImageGrabber thread (put) and the service thread (get); both
     * calls block, so at most 12 decoded frames wait in native memory and the decoder never runs
     * further ahead than that.
     */
    private class IPLBuffer
    {
        private static final int BUFFER_SIZE = 12;
        private ArrayBlockingQueue<IplImageWithInfo> queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);

        public void put(IplImageWithInfo entry) throws InterruptedException
        {
            queue.put(entry);
        }

        public IplImageWithInfo get() throws InterruptedException
        {
            return queue.take();
        }

        /**
         * Drains the entries present when called and frees their native images; used on cancel,
         * after the encoding loop has stopped taking entries.
         */
        public void releaseQueue()
        {
            int size = queue.size();
            for (short i = 0; i < size; i++)
            {
                try
                {
                    IplImageWithInfo itemTake = queue.take();
                    if (itemTake.iplImages != null)
                    {
                        itemTake.iplImages.release();
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Producer thread: opens its own grabber, seeks to min and queues one entry per decoded video
     * frame until the grabber passes max, the cancel flag is set, or 10 null frames arrive in a
     * row, then closes the grabber.
     */
    private class ImageGrabber implements Runnable
    {
        IPLBuffer iplBuffer;

        public ImageGrabber(IPLBuffer buffer)
        {
            iplBuffer = buffer;
        }

        public void run()
        {

            OpenCVFrameConverter.ToIplImage converterObj = new OpenCVFrameConverter.ToIplImage();

            // imageGrabber is created here on the producer thread and released at the end of run,
            // so the service thread never touches it.
            prepareImageGrabber();
            try
            {
                Thread.sleep(40);
            }
            catch (InterruptedException e1)
            {
                e1.printStackTrace();
            }
            long currTimeStamp = 0;
            try
            {
                // Seeks only for a positive trim start; a failed seek is ignored.
                if (min != 0 && min > 0)
                {
                    imageGrabber.setTimestamp(min);
                }

            }
            catch (Exception e)
            {
            }
            IplImage IplImageOfGrab = null, IplImageOfConvert = null, IplImageFinal = null, IplImageOfGrabTemp = null;
            Frame grabbedFrame = null;
            int nullFrameCounter = 0;
            // tFrame starts at min, so the loop is entered whenever max is above min; it is
            // advanced only by decoded video frames, and audio frames leave both it and the queue
            // untouched.
            long tFrame = min;
            while (tFrame < max && AppFlags.isVideoDeleteConversionProgress == false)
            {
                try
                {
                    try
                    {
                        grabbedFrame = imageGrabber.grab();
                    }
                    catch (FrameGrabber.Exception e)
                    {
                        // A failed grab is retried once. A second failure reaches the outer catch,
                        // which ends the encoding loop and this thread.
                        grabbedFrame = imageGrabber.grab();
                    }
                    if (grabbedFrame != null && grabbedFrame.audioChannels < 1)
                    {

                        IplImageOfGrabTemp = converterObj.convert(grabbedFrame);

                        // Scaling happens before rotation, so newW by newH is in the source's own
                        // axes; for example a 1280x720 frame at selectedSize 2 becomes 2560x1440
                        // here.
                        if (IplImageOfGrabTemp != null && (oldH != newH || oldW != newW))
                        {
                            IplImageFinal = IplImage.create(newW, newH, IplImageOfGrabTemp.depth(), IplImageOfGrabTemp.nChannels());
                            cvResize(IplImageOfGrabTemp, IplImageFinal);
                            IplImageOfGrabTemp = IplImageFinal;
                        }

                        tFrame = imageGrabber.getTimestamp();
                        // Output timestamps are relative to the trim start and clamped at 0 for
                        // frames decoded just before min after the seek.
                        currTimeStamp = tFrame - min;
                        if (currTimeStamp < 0)
                        {
                            currTimeStamp = 0;
                        }

                        if (IplImageOfGrabTemp != null)
                        {
                            nullFrameCounter = 0;
                            // Transpose swaps the axes, so the target is created height by width:
                            // 1280x720 becomes 720x1280.
                            IplImageOfGrab = IplImage.create(IplImageOfGrabTemp.height(),
                                    IplImageOfGrabTemp.width(), IplImageOfGrabTemp.depth(),
                                    IplImageOfGrabTemp.nChannels());
                            cvTranspose(IplImageOfGrabTemp, IplImageOfGrab);

                            // Transpose followed by a flip around the x-axis (code 0) is a quarter
                            // turn counter-clockwise, used for 270; a flip around the y-axis (code
                            // 1) is a quarter turn clockwise, used for every other value.
                            if (orientation == 270)
                            {
                                cvFlip(IplImageOfGrab, IplImageOfGrab, 0);
                            }
                            else
                            {
                                cvFlip(IplImageOfGrab, IplImageOfGrab, 1);
                            }

                            // Any orientation other than 0 and 180 queues the quarter-turned
                            // frame, whose size matches the swapped recorder size chosen in
                            // prepareRecorder; the queued image now belongs to the consumer, which
                            // frees it after recording.
                            if (orientation != 0 && orientation != 180)
                            {
                                iplBuffer.put(new IplImageWithInfo(IplImageOfGrab, currTimeStamp, tFrame));
                            }
                            else
                            {
                                // second transpose turns the frame back to its original axes
                                IplImageOfConvert = IplImage.create(IplImageOfGrab.height(),
                                        IplImageOfGrab.width(), IplImageOfGrab.depth(),
                                        IplImageOfGrab.nChannels());
                                cvTranspose(IplImageOfGrab, IplImageOfConvert);

                                // Orientation 0 ends up as the unrotated frame and 180 as a half
                                // turn, both with the source's width and height.
                                if (orientation != 180)
                                {
                                    cvFlip(IplImageOfConvert, IplImageOfConvert, 0);
                                }
                                else
                                {
                                    cvFlip(IplImageOfConvert, IplImageOfConvert, 1);
                                }
                                iplBuffer.put(new IplImageWithInfo(IplImageOfConvert, currTimeStamp, tFrame));
                                // Only the intermediate is freed here; the queued copy is freed by
                                // the consumer or by releaseQueue.
                                IplImageOfGrab.release();
                            }
                            // The scaled copy is no longer needed once the transposed copy exists;
                            // it stays null when no resize happens.
                            if (IplImageFinal != null)
                            {
                                try
                                {
                                    IplImageFinal.release();
                                }
                                catch (Exception e)
                                {

                                }
                            }
                        }
                        else
                        {
                            // A frame that converts to no image still queues a null entry, so the
                            // consumer's count of consecutive null entries matches this one, and
                            // both stop at 10.
                            ++nullFrameCounter;
                            iplBuffer.put(new IplImageWithInfo(null, 0L, tFrame));
                            if (nullFrameCounter >= 10)
                            {
                                break;
                            }
                        }
                    }
                    else if (grabbedFrame == null)
                    {
                        // A null grab, as at the end of the stream, is counted the same way and
                        // also queues a null entry.
                        ++nullFrameCounter;
                        iplBuffer.put(new IplImageWithInfo(null, 0L, tFrame));
                        if (nullFrameCounter >= 10)
                        {
                            break;
                        }
                    }
                }
                catch (InterruptedException ie)
                {
                    ie.printStackTrace();
                }
                catch (FrameGrabber.Exception e)
                {
                    e.printStackTrace();
                    // An entry at max ends the encoding loop, which then releases the recorder on
                    // its own thread.
                    try
                    {
                        iplBuffer.put(new IplImageWithInfo(null, 0L, max));
                    }
                    catch (InterruptedException ie)
                    {
                    }
                    break;
                }
            }
            try
            {
                // Reached on every exit from the loop, including cancel, null runs and read
                // errors.
                imageGrabber.stop();
                imageGrabber.release();
            }
            catch (FrameGrabber.Exception e)
            {
                e.printStackTrace();
            }
            System.gc();

        }
    }

    Thread grabberThread;
    /**
     * Set by the constructor to the newest instance, so the static serviceClose can reach it.
     */
    public static ServiceVideoResize servceobj = null;
    IPLBuffer iplBuffer;
    File dir;
    /**
     * Trim bounds, converted to microseconds in onHandleIntent before the producer thread starts
     * and then read by it.
     */
    long min, max;
    int musicPosition = 0;
    /**
     * Source size from the probe and target size after scaling; the producer and prepareRecorder
     * resize only when the pairs differ.
     */
    int oldH = 0, oldW = 0, newH = 0, newW = 0;

    String inputVideoFile, inputAudioFile, outputVideoFile, orignalaudioFile;
    boolean isOrignalSound = false;
    /**
     * Whole-number progress percent, also tested in the finally block of the encoding loop.
     */
    static int inc = 0;
    int progressTemp = 0;
    int prevProgress = 0;
    /**
     * Scale code from the intent: 5, 4, 3, 2 and 1.5 multiply both sides; -1.5, -2, -3, -4 and -5
     * divide them; 1.0 or any other value keeps the source size.
     */
    double selectedSize = 1.0;

    PowerManager.WakeLock wakeLock;

    /**
     * Resets the static progress fields and registers the instance in servceobj; this runs once
     * per service instance, not once per job.
     */
    public ServiceVideoResize()
    {
        super("ServiceVideoProcessing");

        processingFrame = 0;
        totalVideoTime = 0;
        totalTime = 0;
        servceobj = this;
        inc = 0;
        AppFlags.vidProcess = 0;
    }

    /**
     * Posts the ongoing export notification under id 51016 before the intent is queued; the result
     * notification in onHandleIntent reuses the same id and channel.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        CharSequence name = getString(R.string.app_name);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, ActivityProgressShow.class), 0);

        Notification.Builder notificationBuilder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            notificationBuilder = new Notification.Builder(this, "my_channel_01");
        }
        else
        {
            notificationBuilder = new Notification.Builder(this);
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // On Android 8 and later a notification needs a channel, so my_channel_01 is created
            // before the notification is posted.
            NotificationChannel mChannel = new NotificationChannel("my_channel_01", name,
                    NotificationManager.IMPORTANCE_HIGH);

            mNotificationManager.createNotificationChannel(mChannel);

            notificationBuilder.setContentIntent(contentIntent).setSmallIcon(R.mipmap.ic_launcher)
                    .setChannelId("my_channel_01").setContentTitle("Video Editor")
                    .setContentText("Exporting Video...");

        }
        else
        {
            notificationBuilder.setContentIntent(contentIntent).setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Video Editor").setContentText("Exporting Video...");
        }

        mNotificationManager.notify(51016, notificationBuilder.getNotification());
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    // End onStartCommand

    @Override
    protected void onHandleIntent(Intent intent)
    {

        // A screen-dim wake lock keeps the device awake through the export; releaseResource lets
        // it go.
        PowerManager powermanager = (PowerManager) this.getSystemService(POWER_SERVICE);
        wakeLock = powermanager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "ResizeVideoApp");

        if (!wakeLock.isHeld())
        {
            wakeLock.acquire();
        }
        // Clearing the cancel flag here starts each job uncancelled; the loops below poll it to
        // stop early.
        AppFlags.isVideoConversionProgress = true;
        AppFlags.isVideoDeleteConversionProgress = false;
        inputVideoFile = intent.getStringExtra("videoUri");
        inputAudioFile = intent.getStringExtra("audioUri");
        musicPosition = intent.getIntExtra("musicPosition", 0);
        isOrignalSound = intent.getBooleanExtra("isOrignalSound", false);
        selectedSize = intent.getDoubleExtra("selectedSize", 1.0);

        OpenCVFrameConverter.ToIplImage converterObj = new OpenCVFrameConverter.ToIplImage();
        IplImage iplimg = null;

        AppFlags.strVidPath = inputVideoFile;

        min = intent.getLongExtra("min", 0);
        max = intent.getLongExtra("max", 0);
        // Scaled by 1000 to match the microsecond timestamps of grabber and recorder, so 5000
        // becomes 5,000,000.
        min = min * 1000;
        max = max * 1000;

        try
        {
            // A throwaway grabber reads only up to the first video frame to learn the source size,
            // and is closed before the real decoding starts.
            FFmpegFrameGrabber crGrabber = new FFmpegFrameGrabber(inputVideoFile);
            crGrabber.start();
            int i = 0;

            do
            {
                Frame grabbed = crGrabber.grab();
                iplimg = converterObj.convert(grabbed);
                // Audio frames convert to null, so grabbing repeats until the first video frame
                // gives the source size, or up to the end of the stream, where grab returns null.
                // A grab that throws is tried again by the outer loop, at most 10 times.
                while (iplimg == null && grabbed != null)
                {
                    try
                    {
                        iplimg = converterObj.convert(grabbed = crGrabber.grab());
                    }
                    catch (Exception e)
                    {
                        break;
                    }
                }
                if (iplimg != null)
                {
                    oldH = iplimg.height();
                    oldW = iplimg.width();
                    break;
                }
                i++;
            }
            while (i <= 10);

            try
            {
                crGrabber.stop();
                crGrabber.release();
            }
            catch (FrameGrabber.Exception e)
            {
                e.printStackTrace();
            }
            System.gc();
        }
        catch (FrameGrabber.Exception e)
        {
            e.printStackTrace();
        }
        System.gc();
        // If no frame was found, oldH and oldW keep their earlier values (0 on a new instance).
        newH = oldH;
        newW = oldW;

        // Example: a 1280x720 source gives 1920x1080 at 1.5, 960x540 at -1.5 and 426x240 at -3,
        // since the divisions truncate.
        if (selectedSize == 5)
        {
            newH = newH * 5;
            newW = newW * 5;
        }
        else if (selectedSize == 4)
        {
            newH = newH * 4;
            newW = newW * 4;
        }
        else if (selectedSize == 3)
        {
            newH = newH * 3;
            newW = newW * 3;
        }
        else if (selectedSize == 2)
        {
            newH = newH * 2;
            newW = newW * 2;
        }
        else if (selectedSize == 1.5)
        {
            newH = (int) (newH * 1.5);
            newW = (int) (newW * 1.5);
        }
        else if (selectedSize == 1.0)
        {

        }
        else if (selectedSize == -1.5)
        {
            newH = (newH * 3) / 4;
            newW = (newW * 3) / 4;
        }
        else if (selectedSize == -2)
        {
            newH = newH / 2;
            newW = newW / 2;
        }
        else if (selectedSize == -3)
        {
            newH = newH / 3;
            newW = newW / 3;
        }
        else if (selectedSize == -4)
        {
            newH = newH / 4;
            newW = newW / 4;
        }
        else if (selectedSize == -5)
        {
            newH = newH / 5;
            newW = newW / 5;
        }

        // The music grabber must be open before prepareRecorder, which takes its channel count.
        if (inputAudioFile != null)
        {
            prepareSoundGrabber();
        }

        // prepareRecorder sets AppFlags.strname and sets the cancel flag if the recorder cannot
        // start, in which case the encoding loops below are skipped.
        prepareRecorder();

        // totalTime holds this job's trimmed length in microseconds and is the denominator for
        // progress. A job queued to the same instance starts from 0 again.
        totalTime = max - min;
        totalVideoTime = totalTime;
        prevProgress = 0;

        // rotation detection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            try
            {
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                metaRetriever.setDataSource(inputVideoFile);
                String rotation = metaRetriever.
                        extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                metaRetriever.release();
                // orientation must hold its value before grabberThread.start, since the producer
                // reads it without other synchronisation; Thread.start orders this write before
                // the thread's reads.
                orientation = Short.parseShort(rotation);
            }
            catch (Exception e)
            {
            }
        }

        iplBuffer = new IPLBuffer();

        // From here two threads run: the producer decodes into iplBuffer, and this thread encodes
        // what it takes off.
        grabberThread = new Thread(new ImageGrabber(iplBuffer));
        grabberThread.start();
        try
        {
            Thread.sleep(30);
        }
        catch (InterruptedException e1)
        {
        }
        IplImageWithInfo iplImageWithInfo = null;
        // nowTime follows the producer's tFrame through incCounter, so this loop ends once an
        // entry at or past max arrives.
        long nowTime = min;
        int nullFrameCounter = 0;

        while (nowTime < max && AppFlags.isVideoDeleteConversionProgress == false)
        {
            try
            {

                try
                {
                    Thread.sleep(20);
                }
                catch (InterruptedException e)
                {
                }
                // take blocks until the producer queues an entry.
                iplImageWithInfo = iplBuffer.get();

                // Null entries are counted so that this loop stops in step with the producer after
                // 10 in a row.
                if (iplImageWithInfo.iplImages == null)
                {
                    ++nullFrameCounter;
                    if (nullFrameCounter >= 10)
                    {
                        break;
                    }
                    nowTime = iplImageWithInfo.incCounter;
                }
                else
                {
                    nullFrameCounter = 0;
                    nowTime = iplImageWithInfo.incCounter;
                    // The source-relative timestamp makes the trimmed output start at 0.
                    recorder.setTimestamp(iplImageWithInfo.timeStamp);

                    recorder.record(converterObj.convert(iplImageWithInfo.iplImages));
                    // The consumer owns each queued image and frees it right after encoding.
                    iplImageWithInfo.iplImages.release();
                    processingFrame = iplImageWithInfo.timeStamp;
                }
                // Example: a frame at 4,500,000 µs of a 10,000,000 µs job gives 45.0.
                double progressVal = processingFrame * 100.0d;
                double progress = progressVal / totalVideoTime;
                try
                {
                    // Rounds to one decimal; where the default locale writes a decimal comma,
                    // parseDouble fails and the value is truncated instead.
                    progress = Double.parseDouble(String.format("%.1f", progress));
                }
                catch (Exception e)
                {
                    progress = (int) progress;
                }

                AppFlags.vidProcess = 0;
                inc = (int) progress;
                // AppFlags.progressVal never decreases within a job, because only values at or
                // above prevProgress are written.
                if (prevProgress <= inc)
                {
                    AppFlags.progressVal = inc;
                    prevProgress = inc;
                }
                progressTemp++;
                // Every 50 entries, while the real value is under 8, prevProgress creeps up by
                // one; this raises the threshold later values must reach but does not itself write
                // AppFlags.progressVal.
                if (progressTemp == 50)
                {
                    if (prevProgress < 8 && inc < 8)
                    {
                        prevProgress++;
                        inc = prevProgress;
                    }
                    progressTemp = 0;
                }
            }
            catch (InterruptedException ie)
            {
                ie.printStackTrace();
                try
                {
                    System.gc();
                }
                catch (Throwable t)
                {

                }
            }
            catch (FrameRecorder.Exception e)
            {
                // A failed encode drops the frame, frees its image and carries on with the next
                // entry.
                if (iplImageWithInfo.iplImages != null)
                {
                    iplImageWithInfo.iplImages.release();
                }
                e.printStackTrace();
                try
                {
                    System.gc();
                }
                catch (Throwable t)
                {

                }
            }
            finally
            {
                try
                {
                    if (inc % 10 == 0)
                    {
                        System.gc();
                    }
                }
                catch (Throwable t)
                {

                }

            }
        }
        try
        {
            System.gc();
        }
        catch (Throwable t)
        {

        }

        try
        {
            // Source-audio pass: a new grabber is seeked to min, and its audio frames are written
            // after the video, covering the same span.
            if (isOrignalSound == true && AppFlags.isVideoDeleteConversionProgress == false)
            {
                FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(inputVideoFile);
                try
                {
                    grabber.start();
                }
                catch (FrameGrabber.Exception e)
                {
                    e.printStackTrace();
                }

                try
                {
                    if (min > 0)
                    {
                        grabber.setTimestamp(min);
                    }
                }
                catch (FrameGrabber.Exception ex)
                {

                }

                // End point in source time, the recorded length plus the start position; for
                // example a 5 s start and 10 s of video copy the audio from 5 s to 15 s.
                long timeVideo = recorder.getTimestamp() + grabber.getTimestamp();
                long timeAudio = grabber.getLengthInTime();

                Frame frame = null;

                try
                {
                    // Also stops at the end of the source; there grabFrame returns null,
                    // frame.image throws, and the catch below ends the loop.
                    while (grabber.getTimestamp() <= timeVideo && grabber.getTimestamp() < timeAudio
                            && AppFlags.isVideoDeleteConversionProgress == false)
                    {
                        try
                        {
                            frame = grabber.grabFrame();
                            // Only frames without an image are audio and get recorded; vidProcess
                            // 1 signals that the audio stage has begun.
                            if (frame.image == null)
                            {
                                recorder.record(frame);
                                AppFlags.vidProcess = 1;
                            }

                        }
                        catch (Exception e)
                        {
                            break;
                        }
                    }
                    try
                    {
                        grabber.stop();
                        grabber.release();

                    }
                    catch (FrameGrabber.Exception e1)
                    {
                        e1.printStackTrace();
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
        catch (Exception e1)
        {

        }

        // Music pass: the music file is reopened and played from musicPosition again and again
        // until the audio written covers the recorded video length.
        if (inputAudioFile != null)
        {
            try
            {
                long timeVideo = 0;
                long timeTotal = 0;
                boolean isFirst = true;
                long timeAudio = 0, timeAudioStart = 0;
                int exp = 0;

                while (true)
                {

                    if (inputAudioFile != null)
                    {
                        try
                        {
                            // Each pass closes the previous music grabber and opens a new one, so
                            // playback restarts from the top.
                            if (soundGrabber != null)
                            {
                                soundGrabber.stop();
                                soundGrabber.release();
                                soundGrabber = null;
                                System.gc();
                            }
                        }
                        catch (FrameGrabber.Exception e)
                        {

                        }
                        prepareSoundGrabber();
                    }

                    // musicPosition is in milliseconds and is compared against microsecond
                    // timestamps after scaling by 1000.
                    if (musicPosition > 0)
                    {
                        // skip audio up to the selected music start position
                        timeAudioStart = 0;
                        seekLoop:
                        while (true)
                        {
                            // Each non-null frame restarts this count through continue seekLoop,
                            // so the skip ends once the timestamp reaches the start or after 11
                            // null grabs in a row.
                            int count = 0;
                            do
                            {
                                if (! ((musicPosition * 1000) > timeAudioStart))
                                {
                                    break;
                                }
                                Frame fr = soundGrabber.grabFrame();
                                timeAudioStart = soundGrabber.getTimestamp();
                                if (fr != null)
                                {
                                    continue seekLoop;
                                }
                                count++;
                            }
                            while (count <= 10);
                            break;
                        }
                    }

                    // The music length and the video length are fixed on the first pass, and later
                    // passes compare against the same values.
                    if (isFirst)
                    {
                        timeAudio = soundGrabber.getLengthInTime();
                        timeVideo = recorder.getTimestamp();
                        isFirst = false;
                    }

                    exp = 0;
                    while (true)
                    {
                        try
                        {
                            // timeTotal holds the audio written in earlier passes; for example,
                            // with 30 s of video, 20 s of music and a 5 s start, each pass adds 15
                            // s and the second pass stops at 30 s.
                            if (timeTotal + (soundGrabber.getTimestamp() - timeAudioStart) <= timeVideo
                                    && soundGrabber.getTimestamp() < timeAudio
                                    && AppFlags.isVideoDeleteConversionProgress == false)
                            {
                                Frame audioFrame = soundGrabber.grabFrame();
                                if (audioFrame.image == null)
                                {
                                    recorder.record(audioFrame);
                                    AppFlags.vidProcess = 1;
                                }
                            }
                            else
                            {
                                break;
                            }
                        }
                        catch (FrameRecorder.Exception e)
                        {
                            e.printStackTrace();
                            releaseResource();
                            break;
                        }
                        catch (FrameGrabber.Exception e)
                        {
                            e.printStackTrace();
                            releaseResource();
                            break;
                        }
                        catch (Exception e)
                        {
                            // Other exceptions, such as a null frame at the end of the music, are
                            // retried up to two times; the third ends the pass.
                            exp++;
                            if (exp > 2)
                            {
                                break;
                            }
                        }
                    }

                    // Adds this pass's playing time; the check below decides whether another pass
                    // from musicPosition is needed.
                    timeTotal = timeTotal + (soundGrabber.getTimestamp() - timeAudioStart);
                    // A pass that added nothing (the music not opened, or its start at or past its
                    // end) would add nothing again.
                    if (timeTotal > timeVideo || AppFlags.isVideoDeleteConversionProgress
                            || soundGrabber.getTimestamp() <= timeAudioStart)
                    {
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            // On cancel, the partial output named in AppFlags.strname is removed from the media
            // store and from disk.
            if (AppFlags.isVideoDeleteConversionProgress == true)
            {
                deleteFileFromSDCard(AppFlags.strname);
            }
        }
        catch (Exception e)
        {

        }

        if (AppFlags.isVideoDeleteConversionProgress == true)
        {

            // Frames still queued when the encoding loop stopped are freed here.
            iplBuffer.releaseQueue();
        }

        AppFlags.isVideoConversionProgress = false;

        CharSequence name = getString(R.string.app_name);
        int mNotificationId = 51016;
        NotificationCompat.Builder mBuilder = null;
        CharSequence contentText = "Export Successful";
        if (AppFlags.isVideoDeleteConversionProgress == true)
        {

            contentText = "Exporting video Cancel";
            mBuilder = new NotificationCompat.Builder(this, "my_channel_01")
                    .setSmallIcon(R.drawable.ic_launcher).setContentTitle("Video Editor")
                    .setContentText(contentText);
        }
        else
        {
            contentText = "Export Successful";
            mBuilder = new NotificationCompat.Builder(this, "my_channel_01")
                    .setSmallIcon(R.drawable.ic_launcher).setContentTitle("Video Editor")
                    .setContentText(contentText);
        }

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel("my_channel_01", name,
                    importance);

            // Configure the notification channel.
            mNotifyMgr.createNotificationChannel(mChannel);
        }

        // Any progress bar is cleared, and auto-cancel removes the notification when it is tapped.
        mBuilder.setContentText(contentText)

                // Removes the progress bar
                .setProgress(0, 0, false);
        mBuilder.setAutoCancel(true);
        // Tapping the result opens the resize creations screen, with MainActivity as its parent in
        // the back stack.
        Intent resultIntent = new Intent(this, ActivityResizeSquareCreations.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        // The "Exporting Video..." notification posted in onStartCommand is removed, and the
        // result takes its id.
        mNotifyMgr.cancel(mNotificationId);
        mNotifyMgr.notify(mNotificationId, mBuilder.build());

        // Stopping the recorder finishes the file before it is handed to the media scanner.
        releaseResource();
        try
        {
            scanMediaCard();
        }
        catch (Exception e)
        {

        }
    }

    public FFmpegFrameGrabber imageGrabber, soundGrabber;
    public FFmpegFrameRecorder recorder;
    int orientation, imageWidth, imageHeight;

    /**
     * Creates the output folders and file name, reads the rotation, probes the first video frame
     * at the target size, and starts an MP4 recorder whose frame size and audio channels match
     * what onHandleIntent will feed it; any failure sets the cancel flag.
     */
    private void prepareRecorder()
    {
        String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/CE_VideoEditor";
        dir = new File(folderPath);
        if (!dir.exists())
        {
            dir.mkdirs();
        }

        folderPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/CE_VideoEditor/MyResizeVideo";
        dir = new File(folderPath);
        if (!dir.exists())
        {
            dir.mkdirs();
        }

        // The millisecond clock gives each export its own file name; strname lets the cancel path
        // delete it.
        outputVideoFile = dir.getAbsolutePath() + "/CE_Video_" + System.currentTimeMillis() + ".mp4";
        AppFlags.strname = outputVideoFile;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            try
            {
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                metaRetriever.setDataSource(inputVideoFile);
                String rotation = metaRetriever.
                        extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                metaRetriever.release();
                orientation = Short.parseShort(rotation);
            }
            catch (Exception e)
            {
            }
        }

        FFmpegFrameGrabber grabber = null;
        try
        {
            OpenCVFrameConverter.ToIplImage converterObj = new OpenCVFrameConverter.ToIplImage();
            IplImage iplImages = null;

            grabber = new FFmpegFrameGrabber(inputVideoFile);

            grabber.start();
            Frame grabbed = grabber.grab();
            iplImages = converterObj.convert(grabbed);
            // Skips leading audio frames, which convert to null, up to the first video frame.
            while (iplImages == null && grabbed != null)
            {
                iplImages = converterObj.convert(grabbed = grabber.grab());
            }
            // Resizing here makes imageWidth and imageHeight the target size, the same size the
            // producer makes.
            if (iplImages != null && (oldH != newH || oldW != newW))
            {
                IplImage temp = iplImages;
                iplImages = IplImage.create(newW, newH, temp.depth(), temp.nChannels());
                cvResize(temp, iplImages);

            }

            imageWidth = iplImages.width();
            imageHeight = iplImages.height();

            // For quarter-turn orientations the frame size is swapped, so 1280x720 at 90 records
            // as 720x1280; the channel count comes from the music file, or from the source when
            // its audio is kept, and is left out for a silent output.
            if (orientation != 0 && orientation != 180)
            {
                if (inputAudioFile == null)
                {
                    if (isOrignalSound)
                    {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight,
                                imageWidth, grabber.getAudioChannels());
                    }
                    else
                    {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight,
                                imageWidth);
                    }
                }
                else
                {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth,
                            soundGrabber.getAudioChannels());
                }
            }
            else
            {
                if (inputAudioFile == null)
                {
                    if (isOrignalSound)
                    {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth,
                                imageHeight, grabber.getAudioChannels());
                    }
                    else
                    {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth,
                                imageHeight);
                    }
                }
                else
                {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight,
                            soundGrabber.getAudioChannels());
                }
            }

            // Routes FFmpeg's own log output to JavaCV's logger.
            FFmpegLogCallback.set();
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(3000000);
            // The rate is truncated to whole frames per second, so 29.97 becomes 29;
            // releaseResource resets frameValue to 24.0 after each job.
            recorder.setFrameRate((int) AppFlags.frameValue);
            recorder.start();
        }
        catch (FrameRecorder.Exception ex)
        {
            ex.printStackTrace();
            // Without a recorder nothing can be exported: the job ends as a cancelled one.
            AppFlags.isVideoDeleteConversionProgress = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AppFlags.isVideoDeleteConversionProgress = true;
        }
        finally
        {
            // The probe grabber is closed whether or not the recorder started.
            try
            {
                grabber.stop();
                grabber.release();
            }
            catch (FrameGrabber.Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens imageGrabber on the producer thread; a failure is only logged.
     */
    private void prepareImageGrabber()
    {
        try
        {
            imageGrabber = new FFmpegFrameGrabber(inputVideoFile);
            imageGrabber.start();
        }
        catch (FrameGrabber.Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Frees the job's resources in order: the wake lock, the music grabber, then the recorder,
     * whose stop writes out the file; the finally block then resets the shared AppFlags state.
     */
    private void releaseResource()
    {
        try
        {
            // The held check lets this method run more than once per job, since the music pass can
            // call it before the final call.
            if (wakeLock.isHeld())
            {
                wakeLock.release();
            }

            if (inputAudioFile != null && soundGrabber != null)
            {

                soundGrabber.stop();
                soundGrabber.release();
            }

            System.gc();

            try
            {
                if (recorder != null)
                {
                    recorder.stop();
                    recorder.release();
                }
            }
            catch (FrameRecorder.Exception e)
            {

            }
        }
        catch (FrameGrabber.Exception ee)
        {

        }

        finally
        {
            // Runs even if a stop throws, and clears the cancel flag so the next job starts
            // unflagged.
            AppFlags.isVideoConversionProgress = false;
            AppFlags.isVideoDeleteConversionProgress = false;
            AppFlags.frameValue = 24.0;
            AppFlags.vidProcess = 0;
        }
    }

    /**
     * Hands the finished file to the media scanner so that it appears in the MediaStore.
     */
    private void scanMediaCard()
    {
        try
        {
            // Scan card for video

            MediaScannerConnection.scanFile(getApplicationContext(), new String[]
            {
                    outputVideoFile
            }, null, new MediaScannerConnection.OnScanCompletedListener()
            {
                public void onScanCompleted(String path, Uri uri)
                {
                    AppFlags.isVideoConversionProgress = false;
                }
            });
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Opens the music file; failures are only logged.
     */
    private void prepareSoundGrabber()
    {
        try
        {
            soundGrabber = new FFmpegFrameGrabber(inputAudioFile);
            soundGrabber.start();
        }
        catch (FrameGrabber.Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stops the instance last registered by the constructor; servceobj must be non-null, so this
     * is only valid after the service has been created.
     */
    public static void serviceClose()
    {
        servceobj.stopSelf();
    }

    /**
     * Removes the MediaStore row whose DATA column equals the path, deletes the file, then asks
     * the media scanner to rescan the path on a new thread.
     */
    private void deleteFileFromSDCard(final String filePath)
    {
        getContentResolver()
                .delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA +
                        "=?", new String[]
                {
                    filePath
                });
        File file = new File(filePath);
        if (file != null && file.exists())
        {
            file.delete();

        }

        new Thread(new Runnable()
        {
            public void run()
            {
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]
                {
                    filePath
                }, null, new MediaScannerConnection.OnScanCompletedListener()
                {
                    public void onScanCompleted(String path, Uri uri)
                    {
                    }
                });
            }
        }).start();
    }

}
