// Stand-in for Google's Mobile Ads SDK, which no registry here serves.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
  final int widthDp;
  final int heightDp;

  AdSize(int widthDp, int heightDp) {
    this.widthDp = widthDp;
    this.heightDp = heightDp;
  }

  /** The asked width with a plain banner height of 50 dp. */
  public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
    // The SDK instead derives an adaptive height from the device.
    return new AdSize(widthDp, 50);
  }
}
