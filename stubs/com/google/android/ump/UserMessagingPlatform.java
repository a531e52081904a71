// Stand-in for Google's User Messaging Platform (consent) SDK, which no registry here serves.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
  private static Context app;
  private static ConsentInformation information;

  private UserMessagingPlatform() {}

  /** One instance per app. */
  public static synchronized ConsentInformation getConsentInformation(Context context) {
    // A new app context resets consent here; the SDK keeps it stored.
    if (information == null || app != context.getApplicationContext()) {
      app = context.getApplicationContext();
      information = new ConsentInformation();
    }
    return information;
  }

  /** No form is required: reports dismissal with no error. */
  public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
    new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
  }
}
