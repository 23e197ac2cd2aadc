// Stand-in for Google Analytics for Android (com.google.android.gms.analytics, play-services-analytics),
// whose implementation is not obtainable here: hits are built as the library builds them and
// logged instead of sent.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * An uncaught exception handler that sends a fatal exception hit to the tracker and then hands the
 * exception on to the handler it replaced.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
  private final Tracker tracker;
  private final Thread.UncaughtExceptionHandler originalHandler;

  public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
    this.tracker = tracker;
    this.originalHandler = originalHandler;
  }

  @Override public void uncaughtException(Thread thread, Throwable throwable) {
    try {
      tracker.send(new HitBuilders.ExceptionBuilder().setDescription(describe(thread, throwable)).setFatal(true).build());
    } finally {
      if (originalHandler != null) {
        originalHandler.uncaughtException(thread, throwable);
      }
    }
  }

  /** As the library describes it: "NullPointerException (@MainActivity:onCreate:12) {main}". */
  private static String describe(Thread thread, Throwable throwable) {
    Throwable cause = throwable;
    while (cause.getCause() != null) {
      cause = cause.getCause();
    }
    StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
    StackTraceElement[] trace = cause.getStackTrace();
    if (trace.length > 0) {
      // Always the top frame here; the library prefers the first frame from the app's own
      // packages, which it finds through the context.
      String className = trace[0].getClassName();
      description.append(" (@").append(className.substring(className.lastIndexOf('.') + 1))
          .append(':').append(trace[0].getMethodName()).append(':').append(trace[0].getLineNumber()).append(')');
    }
    if (thread != null) {
      description.append(" {").append(thread.getName()).append('}');
    }
    return description.toString();
  }
}
