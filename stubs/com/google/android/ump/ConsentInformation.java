// Stand-in for Google's User Messaging Platform (consent) SDK, which no registry here serves.
// Consent is unknown until an update succeeds; then no form is required and ads may be requested.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
  private boolean known;

  public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
      OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
    // Never calls onFailure here, unlike the SDK, which reports failed updates.
    new Handler(Looper.getMainLooper()).post(() -> {
      known = true;
      onSuccess.onConsentInfoUpdateSuccess();
    });
  }

  public boolean canRequestAds() {
    return known;
  }

  public interface OnConsentInfoUpdateSuccessListener {
    void onConsentInfoUpdateSuccess();
  }

  public interface OnConsentInfoUpdateFailureListener {
    void onConsentInfoUpdateFailure(FormError formError);
  }
}
