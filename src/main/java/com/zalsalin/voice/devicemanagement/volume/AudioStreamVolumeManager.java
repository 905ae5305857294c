package com.zalsalin.voice.devicemanagement.volume;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.zalsalin.voice.devicemanagement.NLog;
import com.zalsalin.voice.devicemanagement.common.Observable;
import com.zalsalin.voice.devicemanagement.utils.Task;
import com.zalsalin.voice.devicemanagement.utils.Utils;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Observer of the audio stream volumes changes. Manager observes the changes of the system
 * settings and checks the volumes of the registered streams.
 * <p>
 * Events notificated only for registered stream type. For example, if you want to receive and
 * process changes of the music and ringtone,
 * pass to {@link #incObserverCount(int)} AudioManager.STREAM_MUSIC && AudioManager.STREAM_RING.
 * You can unregister observer by pass the same param to {@link #decObserverCount(int)}.
 */
public class AudioStreamVolumeManager extends Observable<AudioStreamVolume> {
    private static final String TAG = "StreamVolumeManager";

    private final NLog mLog;
    private final ContentResolver mContentResolver;
    private final AudioManager mAudioManager;
    private final Executor mExecutor;
    private final SystemSettingsContentObserver mSystemSettingsContentObserver;

    /**
     * With a null Handler, onChange is called directly on the thread delivering the notification.
     */
    final class SystemSettingsContentObserver extends ContentObserver {
        public SystemSettingsContentObserver() {
            super(null);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            asyncOnChange();
        }

        private void asyncOnChange() {
            // Stream volumes are queried on the executor, not on the observer callback.
            mExecutor.execute(Task.create(TAG + "detectOnStreamVolumeChange",
                    AudioStreamVolumeManager.this::detectOnStreamVolumeChange));
        }
    }

    /**
     * Per-stream state. mLastEvent is the baseline that later queries are compared against, and
     * mObserverCount is how many unmatched increments the stream has.
     */
    static final class StreamData {
        final int mStreamType;
        AudioStreamVolume mLastEvent = null;
        int mObserverCount = 0;

        StreamData(int streamType) {
            mStreamType = streamType;
        }

        @Override
        public String toString() {
            return "StreamData{" +
                    "mStreamType=" + mStreamType +
                    ", mLastEvent=" + mLastEvent +
                    ", mObserverCount=" + mObserverCount +
                    '}';
        }
    }

    // The runners lock the map, while destroy and the settings-change check lock this manager,
    // so the map must stand concurrent use.
    private final Map<Integer, StreamData> mObservedStreams = new ConcurrentHashMap<>();

    /**
     * Create AudioStreamVolumeManager based on the next params:
     * @param context is not keeping inside
     * @param logger is responsible for the logging
     * @param contentResolver is a using for handling system settings changes
     * @param executor is a executor for the Runnables from local package
     */
    public AudioStreamVolumeManager(@NonNull Context context,
                                    @NonNull NLog logger,
                                    @NonNull ContentResolver contentResolver,
                                    @NonNull Executor executor) {
        mLog = Objects.requireNonNull(logger);
        mContentResolver = Objects.requireNonNull(contentResolver);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mExecutor = Objects.requireNonNull(executor);
        mSystemSettingsContentObserver = new SystemSettingsContentObserver();
        mLog.i(TAG, "Start observing system settings changes");
        // Descendants are included, so any change under the system settings URI triggers a
        // re-query of every observed stream. Changes that leave every volume as it was produce no
        // events.
        mContentResolver.registerContentObserver(Settings.System.CONTENT_URI, true,
                mSystemSettingsContentObserver);
    }

    public void destroy() {
        synchronized (this) {
            mLog.i(TAG, "Destroying...");
            mLog.i(TAG, "Stop observing system settings changes");
            mContentResolver.unregisterContentObserver(mSystemSettingsContentObserver);
            // Drops all counts and baselines, so no stream is compared or notified until
            // incremented again.
            mObservedStreams.clear();
        }
    }

    /**
     * Runs on the executor. The count change is therefore not visible when incObserverCount
     * returns.
     */
    public class ObserverIncRunner implements Runnable {
        private final int mStreamType;
        private final Object mSynObject;

        public ObserverIncRunner(@NonNull int streamType, @NonNull Object synObject) {
            mStreamType = streamType;
            mSynObject = synObject;
        }

        @Override
        public void run() {
            synchronized (mSynObject) {
                StreamData streamData = mObservedStreams.get(mStreamType);
                // The first registration stores the current volume as the baseline, so the next
                // settings change is compared against a real value rather than null.
                if (streamData == null) {
                    mLog.i(TAG, "Start observing volume of " + AudioStreamVolume.streamTypeToString(mStreamType));
                    streamData = new StreamData(mStreamType);
                    streamData.mLastEvent = getAudioStreamVolume(mStreamType);
                    mObservedStreams.put(mStreamType, streamData);
                }
                streamData.mObserverCount += 1;
                mLog.d(TAG, "Increased observer count. "
                        + "Stream=" + AudioStreamVolume.streamTypeToString(mStreamType) + ". "
                        + "Count=" + streamData.mObserverCount);
            }
            // An event is sent on every increment, even if the volume is unchanged. It is sent
            // outside the lock, from a fresh query.
            mLog.d(TAG, "Trigger new observer. Stream=" + AudioStreamVolume.streamTypeToString(mStreamType));
            final AudioStreamVolume newEvent = getAudioStreamVolume(mStreamType);
            notifyOnEvent(newEvent);
        }
    }

    /**
     * Increase subscriber count for observable stream changes. Every change of the stream on which
     * somebody subscribed will cause the {@link #notifyOnEvent(AudioStreamVolume)}.
     *
     * @param streamType registered stream type
     */
    public void incObserverCount(int streamType) {
        // The map itself is passed in as the lock object for the runner.
        mExecutor.execute(new ObserverIncRunner(streamType, mObservedStreams));
    }

    public class ObserverDecRunner implements Runnable {
        private final int mStreamType;
        private final Object mSynObject;

        public ObserverDecRunner(@NonNull int streamType, @NonNull Object synObject) {
            mStreamType = streamType;
            mSynObject = synObject;
        }

        @Override
        public void run() {
            synchronized (mSynObject) {
                StreamData streamData = mObservedStreams.get(mStreamType);
                // A decrement for a stream that is not observed does nothing.
                if (streamData != null) {
                    streamData.mObserverCount--;
                    mLog.d(TAG, "Decreased observer count. "
                            + "Stream=" + AudioStreamVolume.streamTypeToString(mStreamType) + ". "
                            + "Count=" + streamData.mObserverCount);
                    // The entry stays while any increments remain unmatched. At zero or below it
                    // is removed, and its baseline goes with it.
                    if (streamData.mObserverCount > 0) {
                        return;
                    }
                    mLog.i(TAG, "Stop observing volume of " + AudioStreamVolume.streamTypeToString(mStreamType));
                    mObservedStreams.remove(mStreamType);
                }
            }
        }
    }

    /**
     * Decrease subscriber count for observable stream changes. Every total unsubscribing from stream
     * will stop observable it events. Do not call it after {@link #destroy()};
     *
     * @param streamType stream type
     */
    public void decObserverCount(int streamType) {
        synchronized (this) {
            mExecutor.execute(new ObserverDecRunner(streamType, mObservedStreams));
        }
    }

    /**
     * Create {@link AudioStreamVolume} and initialize by queried (from platform) parameters.
     * @param streamType see {@link android.media.AudioSystem}
     * @return created {@link AudioStreamVolume}
     */
    @NonNull
    public AudioStreamVolume getAudioStreamVolume(int streamType) {
        // Queried from the platform on every call. Nothing is cached here.
        return new AudioStreamVolume(
                mAudioManager.getStreamVolume(streamType),
                mAudioManager.getStreamMaxVolume(streamType),
                streamType);
    }

    private void detectOnStreamVolumeChange() {
        // Changed volumes are collected while holding the lock and only delivered after it is
        // released.
        List<AudioStreamVolume> events = Utils.emptyList();
        synchronized (this) {
            for (StreamData streamData : mObservedStreams.values()) {
                final AudioStreamVolume newEvent = getAudioStreamVolume(streamData.mStreamType);
                // Updating the baseline here means a repeated settings notification with the same
                // volume produces no second event.
                if (!newEvent.equals(streamData.mLastEvent)) {
                    streamData.mLastEvent = newEvent;
                    events.add(newEvent);
                }
            }
        }
        Utils.forEach(events, this::notifyOnEvent);
    }
}
