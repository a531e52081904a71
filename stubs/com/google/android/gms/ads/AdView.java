// Stand-in for Google's Mobile Ads SDK, which no registry here serves.
// Once loadAd is called it shows a plain placeholder banner: a solid bar with the word "Anzeige".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
  private AdSize adSize;

  public AdView(Context context) {
    super(context);
  }

  /**
   * Ignored here; the SDK needs a unit id set before loadAd.
   */
  public void setAdUnitId(String adUnitId) {}

  public void setAdSize(AdSize adSize) {
    this.adSize = adSize;
  }

  public void loadAd(AdRequest request) {
    setText("Anzeige");
    setGravity(Gravity.CENTER);
    setTextColor(Color.WHITE);
    setBackgroundColor(Color.rgb(69, 90, 100));
    setHeight(Math.round(adSize.heightDp * getResources().getDisplayMetrics().density));
  }

  public void destroy() {
    setText("");
  }
}
