// Stand-in for Google's Mobile Ads SDK, which no registry here serves.
// load() delivers an ad; show() logs it under the tag "Ads" and reports shown, then dismissed.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class AppOpenAd {
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  private FullScreenContentCallback callback;

  public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback loadCallback) {
    // Never fails here; the SDK can call onAdFailedToLoad.
    MAIN.post(() -> loadCallback.onAdLoaded(new AppOpenAd()));
  }

  public void setFullScreenContentCallback(FullScreenContentCallback callback) {
    this.callback = callback;
  }

  public void show(Activity activity) {
    Log.i("Ads", "App-Open-Anzeige gezeigt");
    MAIN.post(() -> {
      if (callback != null) {
        callback.onAdShowedFullScreenContent();
        // Dismissal follows at once; the SDK waits until the user closes the ad.
        callback.onAdDismissedFullScreenContent();
      }
    });
  }

  public abstract static class AppOpenAdLoadCallback {
    public void onAdLoaded(AppOpenAd ad) {}

    public void onAdFailedToLoad(LoadAdError loadAdError) {}
  }
}
