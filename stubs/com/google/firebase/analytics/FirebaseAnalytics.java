// Stand-in for Firebase Analytics, which no registry here serves: while collection is on, logEvent
// writes the event to logcat under the tag "FirebaseAnalytics"; while off, it is dropped.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
  private static FirebaseAnalytics instance;
  private final Context app;
  /**
   * False at start here; the SDK collects by default unless the manifest turns it off.
   */
  private boolean enabled;

  private FirebaseAnalytics(Context app) {
    this.app = app;
  }

  /** One instance per app; collection is off until enabled. */
  public static synchronized FirebaseAnalytics getInstance(Context context) {
    if (instance == null || instance.app != context.getApplicationContext()) {
      instance = new FirebaseAnalytics(context.getApplicationContext());
    }
    return instance;
  }

  public void setAnalyticsCollectionEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void logEvent(String name, Bundle params) {
    if (enabled) {
      Log.i("FirebaseAnalytics", name + (params == null ? "" : " " + params));
    }
  }
}
