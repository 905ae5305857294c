package com.zalsalin.voice.devicemanagement.mode;

import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.NonNull;

import com.zalsalin.voice.devicemanagement.NLog;
import com.zalsalin.voice.devicemanagement.common.Observable;
import com.zalsalin.voice.devicemanagement.common.Observer;
import com.zalsalin.voice.devicemanagement.utils.Task;

import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Polls the system audio mode every 500 ms while at least one observer is registered, and notifies
 * observers only when the mode differs from the last value seen.
 */
public class AudioModeManager extends Observable<AudioMode> {
  private static final String TAG = "AudioModeManager";
  private static final long CHECK_AUDIO_MODE_TASK_INTERVAL_MILLIS = 500L;
  /**
   * The first check runs one interval after start, since start() already reads the baseline
   * synchronously.
   */
  private static final long CHECK_AUDIO_MODE_TASK_INIT_DELAY_MILLIS = CHECK_AUDIO_MODE_TASK_INTERVAL_MILLIS;
  private final NLog mLog;
  private final AudioManager mAudioManager;
  private final ScheduledExecutorService mExecutor;
  private volatile AudioMode mLastAudioMode;
  private volatile Future<?> mMonitorModeChangesTask;

  public AudioModeManager (@NonNull Context context,
                           @NonNull NLog logger,
                           @NonNull ScheduledExecutorService executor) {
    mLog = Objects.requireNonNull(logger);
    mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    mExecutor = Objects.requireNonNull(executor);
  }

  /**
   * Adds the given {@code observer} to this Observable and starts monitoring the audio mode.
   *
   * <p><p>The given {@code observer} is uniquely identified by and registered with the given
   * {@code associatedClient}.</p>
   *
   * @param associatedClient the client Object to uniquely identify a pair
   * @param observer         a {@link Observer} to be subscribe for events
   */
  @Override
  public synchronized void addObserver(@NonNull Object associatedClient, @NonNull Observer<AudioMode> observer) {
    super.addObserver(associatedClient, observer);
    // start() does nothing if polling is already running, so later observers share the one task.
    start();
  }

  /**
   * Removes all prior subscriptions that are associated with the given {@code associatedClient}.
   *
   * @param associatedClient the client Object to uniquely identify a pair
   */
  @Override
  public synchronized void removeObserver(@NonNull Object associatedClient) {
    super.removeObserver(associatedClient);
    // Polling stops only once the last client has been removed.
    if (!super.containsAnyObserver()) {
      stop();
    }
  }

  /**
   * Removes all prior subscriptions.
   */
  @Override
  protected void removeAllObservers() {
    super.removeAllObservers();
    stop();
  }

  private void start() {
    if (mMonitorModeChangesTask == null) {
      // The baseline is read before scheduling, so the first poll reports only changes made after
      // start, not the mode already in effect.
      mLastAudioMode = this.getMode();
      // With a fixed delay, each check begins 500 ms after the previous one ends, so slow checks
      // never overlap.
      mMonitorModeChangesTask = mExecutor.scheduleWithFixedDelay(Task.create("AudioModeManager.monitorModeChanges()", this::monitorModeChanges),
        CHECK_AUDIO_MODE_TASK_INIT_DELAY_MILLIS,
        CHECK_AUDIO_MODE_TASK_INTERVAL_MILLIS,
        TimeUnit.MILLISECONDS);
      mLog.i(TAG, "Start monitoring system audio mode. interval=" + CHECK_AUDIO_MODE_TASK_INTERVAL_MILLIS + "[ms]");
    }
  }

  private void stop() {
    if (mMonitorModeChangesTask != null) {
      // cancel(true) interrupts a check in progress. Clearing the field lets a later start()
      // schedule a new task.
      mMonitorModeChangesTask.cancel(true);
      mMonitorModeChangesTask = null;
      mLog.i(TAG, "Stop monitoring system audio mode");
    }
  }

  /**
   * Returns one of the audio mode constants defined in {@link AudioMode}.
   *
   * @return an {@link AudioMode} instance
   */
  @NonNull
  public AudioMode getMode() {
    AudioMode mode = AudioMode.findById(mAudioManager.getMode());
    // Unknown system values map to INVALID, so callers never receive null.
    return mode != null ? mode : AudioMode.INVALID;
  }

  /**
   * Returns whether or not setting new audio mode succeeded.
   *
   * @param mode one of the audio mode constants defined in {@link AudioMode}
   * @return {@code true} if the specified mode matches the mode as a result of setting it
   */
  public synchronized boolean setMode(@NonNull AudioMode mode) {
    Objects.requireNonNull(mode);

    mAudioManager.setMode(mode.getId());
    // The baseline is updated so the monitor does not report a change that this call made itself.
    mLastAudioMode = this.getMode();
    return mLastAudioMode == mode;
  }

  /**
   * This is synchronized with setMode so a check cannot run between setMode's write and its
   * baseline update.
   */
  private synchronized void monitorModeChanges() {
    final AudioMode currentAudioMode = this.getMode();
    if (mLastAudioMode != currentAudioMode) {
      mLog.i(TAG, "Audio mode change detected. New audio mode " + currentAudioMode);
      mLastAudioMode = currentAudioMode;
      this.notifyOnEvent(currentAudioMode);
    }
  }
}
