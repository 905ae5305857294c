package com.zalsalin.voice.devicemanagement;

import android.support.annotation.NonNull;

import java.util.Objects;

/**
 * Forwards log messages with their level to a listener.
 */
public final class NLog {

    /** Described level is higher than 'LOG_DEBUG1', when verbose information are valid. */
   public static final int LOG_DEBUG2 = 2048;
   /** Described level is higher than 'LOG_DEBUG', but lower than 'LOG_DEBUG2'. */
   public static final int LOG_DEBUG1 = 1024;
   /** Fine-grained informational events mostly useful to developers for debugging. */
   public static final int LOG_DEBUG = 512;
   /** Informational events highlighting the progress of the application at coarse-grained level. */
   public static final int LOG_INFO = 128;
   /**
     Indicates some error might occur if the issue is not handled.
     This level is appropriate for recoverable errors.
   */
   public static final int LOG_WARNING = 32;
   /** Indicates the occurrence of a recoverable but serious error that can lead to malfunction or data loss */
   public static final int LOG_ERROR = 16;
   /** Indicates a serious problem leading to subsequent malfunction or termination of the application */
   public static final int LOG_CRITICAL = 8;

   /** Returns corresponding string for logLevel */
   static public String logLevelToString(int logLevel) {
      switch (logLevel) {
         case LOG_DEBUG2:
            return "LOG_DEBUG2";
         case LOG_DEBUG1:
            return "LOG_DEBUG1";
         case LOG_DEBUG:
            return "LOG_DEBUG";
         case LOG_INFO:
            return "LOG_INFO";
         case LOG_WARNING:
            return "LOG_WARNING";
         case LOG_ERROR:
            return "LOG_ERROR";
         case LOG_CRITICAL:
            return "LOG_CRITICAL";
      }
      return "UndefinedLogLevel(" + logLevel + ")";
   }

   /**  Function interface which is called each time when some log has to be written */
   public interface OnLogListener {

      void onLog(int level, String messageId, String message);
   }

   /**
    * Constructs new NLog instance
    *
    * @param listener which is called each time when log is written
    */
   public NLog(@NonNull OnLogListener listener) {
      mListener = Objects.requireNonNull(listener);
   }

   /**
    * Log detailed information for developers.
    * @param message Text message.
    * @param messageId Message identifier passed to the listener.
    */
   public void d2(String messageId, String message) {
      mListener.onLog(LOG_DEBUG2, messageId, message);
   }

   /**
    * Log detailed information for developers
    * @param message Text message.
    * @param messageId Message identifier passed to the listener.
    */
   public void d1(String messageId, String message) {
      mListener.onLog(LOG_DEBUG1, messageId, message);
   }

   /**
    * Log fine-grained informational events mostly useful developers for debugging an application.
    * @param message Text message.
    * @param messageId Message identifier passed to the listener.
    */
   public void d(String messageId, String message) {
      mListener.onLog(LOG_DEBUG, messageId, message);
   }

   /**
    * Log major milestones or lifecycle method calls from your application code
    * @param message Text message.
    * @param messageId Message identifier passed to the listener.
    */
   public void i(String messageId, String message) {
      mListener.onLog(LOG_INFO, messageId, message);
   }

   /**
    * Log recoverable errors
    * @param message Text message.
    * @param messageId Message identifier passed to the listener.
    */
   public void w(String messageId, String message) {
      mListener.onLog(LOG_WARNING, messageId, message);
   }

   /**
    * Log recoverable but serious errors
    * @param message Text message.
    * @param messageId Message identifier passed to the listener.
    */
   public void e(String messageId, String message) {
      mListener.onLog(LOG_ERROR, messageId, message);
   }

   /**
    * Log very serious errors
    * @param message Text message.
    * @param messageId Message identifier passed to the listener.
    */
   public void c(String messageId, String message) {
      mListener.onLog(LOG_CRITICAL, messageId, message);
   }

   private final OnLogListener mListener;

   private static final String TAG = "NLog";
}
