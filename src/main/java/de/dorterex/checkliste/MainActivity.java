/*
 * Hosts a local HTML checklist in a full-screen WebView and exposes a JavaScript bridge,
 * registered as KilrauNative, through which the page opens outside links, logs analytics events,
 * imports a JSON file and prints or saves reports. Each report is rendered in a second, off-screen
 * WebView that is sized by hand and waited on until its images have loaded, then handed to the
 * system print service. Ads and analytics start only after the consent flow reports that ads may
 * be requested, and the page decides when the banner below the WebView is shown. Bridge calls
 * arrive off the UI thread, so their view work is posted back to it.
 */
package de.dorterex.checkliste;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class MainActivity extends Activity {
  private static final String APP_ASSET_URL = "file:///android_asset/index.html";
  private static final String INVENTORY_URL = "https://examplemotors.example/fahrzeuge/";
  private static final int PDF_WIDTH_PT = 595;
  private static final int PDF_HEIGHT_PT = 842;
  private static final int PDF_WIDTH_PX = 794;
  private static final int PDF_HEIGHT_PX = 1123;
  /**
   * Ties the file picker opened by importLegacyRecords to onActivityResult; results under any
   * other request code are ignored there.
   */
  private static final int LEGACY_IMPORT_REQUEST = 4205;

  private WebView webView;
  /**
   * Holds at most one off-screen print view at a time: each new print destroys the previous one
   * first, and onDestroy releases the last.
   */
  private WebView pdfWebView;
  private FirebaseAnalytics analytics;
  private LinearLayout rootLayout;
  private LinearLayout adContainer;
  private AdView bannerAd;
  private AppOpenAd appOpenAd;
  private ConsentInformation consentInformation;
  /**
   * Set before MobileAds.initialize runs, so a second consent callback returns early instead of
   * starting ads twice; it also gates banner visibility.
   */
  private boolean adsInitialized = false;
  private boolean appOpenShowing = false;
  /**
   * Limits the app-open ad to one show per activity instance; a recreated activity starts with
   * false again.
   */
  private boolean appOpenShownThisLaunch = false;
  /**
   * Load time in milliseconds, checked against the four-hour limit in showAppOpenAdIfAvailable.
   */
  private long appOpenLoadedAt = 0;
  private final NativeBridge nativeBridge = new NativeBridge();
  private boolean showingInventory = false;
  /**
   * Allows only one reattach-and-reload per failure; cleared again once the page can see the
   * bridge.
   */
  private boolean bridgeRecoveryAttempted = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setStatusBarColor(Color.rgb(243, 246, 243));
    getWindow().setNavigationBarColor(Color.rgb(243, 246, 243));
    analytics = FirebaseAnalytics.getInstance(this);
    // Collection stays off until initializeAds runs, which happens only when consent allows ads.
    analytics.setAnalyticsCollectionEnabled(false);

    rootLayout = new LinearLayout(this);
    rootLayout.setOrientation(LinearLayout.VERTICAL);
    rootLayout.setBackgroundColor(Color.rgb(244, 242, 236));

    webView = new WebView(this);
    webView.setBackgroundColor(Color.rgb(244, 242, 236));

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(true);
    settings.setAllowContentAccess(true);
    settings.setSupportZoom(false);
    settings.setBuiltInZoomControls(false);
    settings.setDisplayZoomControls(false);
    webView.setHorizontalScrollBarEnabled(false);
    webView.setVerticalScrollBarEnabled(false);

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Only the asset page, by its exact URL or with a query string, gets the bridge
        // re-registered at each load start.
        if (isAppAsset(url)) {
          showingInventory = false;
          view.addJavascriptInterface(nativeBridge, "KilrauNative");
        }
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (isAppAsset(url)) {
          // If the page cannot see the bridge, re-attach it once and reload.
          view.evaluateJavascript(
            "(function(){return !!(window.KilrauNative && typeof window.KilrauNative.savePdf === 'function' && typeof window.KilrauNative.printReport === 'function');})()",
            value -> {
              // evaluateJavascript returns the JSON form of the result, so a true boolean arrives
              // as the string "true", and only when both savePdf and printReport are visible.
              if ("true".equals(value)) {
                bridgeRecoveryAttempted = false;
                return;
              }
              // On the first failed check the bridge is added again and the page reloads after 100
              // ms; if the check fails after that reload, the flag is still set and the error
              // toast shows instead of another reload.
              if (!bridgeRecoveryAttempted && webView != null && isAppAsset(webView.getUrl())) {
                bridgeRecoveryAttempted = true;
                view.addJavascriptInterface(nativeBridge, "KilrauNative");
                view.postDelayed(() -> view.reload(), 100L);
              } else if (bridgeRecoveryAttempted) {
                showError("Android-Verbindung der App konnte nicht gestartet werden. Bitte App neu öffnen.");
              }
            }
          );
        }
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleExternalNavigation(request.getUrl());
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleExternalNavigation(Uri.parse(url));
      }
    });

    // Registered before the first loadUrl so the first asset page can already find the bridge.
    webView.addJavascriptInterface(nativeBridge, "KilrauNative");
    // Zero height with weight 1 gives the WebView all vertical space the ad container leaves over.
    rootLayout.addView(webView, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      0,
      1f
    ));

    adContainer = new LinearLayout(this);
    adContainer.setOrientation(LinearLayout.VERTICAL);
    adContainer.setGravity(Gravity.CENTER);
    // Stays hidden until the page asks for the home view and ads have been initialized.
    adContainer.setVisibility(View.GONE);
    rootLayout.addView(adContainer, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT
    ));
    setContentView(rootLayout);

    webView.loadUrl(APP_ASSET_URL);
    // Consent is requested while the page loads, so the checklist is usable before any ad
    // decision.
    startConsentFlow();
  }

  private void startConsentFlow() {
    consentInformation = UserMessagingPlatform.getConsentInformation(this);
    ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
    // The success path shows a form only if one is required; the failure path still checks
    // canRequestAds, which can already be true from earlier consent. In neither path do ads start
    // when it is false.
    consentInformation.requestConsentInfoUpdate(
      this,
      params,
      () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, formError -> {
        if (consentInformation.canRequestAds()) {
          initializeAds();
        }
      }),
      formError -> {
        if (consentInformation.canRequestAds()) {
          initializeAds();
        }
      }
    );
  }

  private void initializeAds() {
    if (adsInitialized) {
      return;
    }
    adsInitialized = true;
    analytics.setAnalyticsCollectionEnabled(true);
    // The completion callback is not guaranteed to run on the UI thread, so view creation is
    // posted to it.
    MobileAds.initialize(this, initializationStatus -> runOnUiThread(() -> {
      loadBannerAd();
      loadAppOpenAd();
    }));
  }

  private void loadBannerAd() {
    if (bannerAd != null || adContainer == null) {
      return;
    }
    bannerAd = new AdView(this);
    bannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
    // Converts screen pixels to dp: for example 1080 px at density 2.625 gives 411.43, which the
    // cast truncates to 411.
    int adWidthDp = (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density);
    bannerAd.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidthDp));
    adContainer.removeAllViews();
    adContainer.addView(bannerAd);
    bannerAd.loadAd(new AdRequest.Builder().build());
  }

  private void loadAppOpenAd() {
    if (!adsInitialized || appOpenAd != null) {
      return;
    }
    AppOpenAd.load(
      this,
      "YOUR_APP_OPEN_AD_UNIT_ID",
      new AdRequest.Builder().build(),
      new AppOpenAd.AppOpenAdLoadCallback() {
        @Override
        public void onAdLoaded(AppOpenAd ad) {
          appOpenAd = ad;
          appOpenLoadedAt = System.currentTimeMillis();
          // The ad is shown as soon as it loads, still subject to the checks in
          // showAppOpenAdIfAvailable.
          showAppOpenAdIfAvailable();
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
          appOpenAd = null;
        }
      }
    );
  }

  private void showAppOpenAdIfAvailable() {
    if (appOpenAd == null || appOpenShowing || appOpenShownThisLaunch || isFinishing() || isDestroyed()) {
      return;
    }
    // 4 × 60 × 60 × 1000 = 14,400,000 ms; an ad loaded longer ago than that is dropped unshown,
    // and no new load is started here.
    if (System.currentTimeMillis() - appOpenLoadedAt > 4L * 60L * 60L * 1000L) {
      appOpenAd = null;
      return;
    }
    // Set before show is called, so a repeated call during the show returns early.
    appOpenShownThisLaunch = true;
    appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
      @Override
      public void onAdShowedFullScreenContent() {
        appOpenShowing = true;
      }

      @Override
      public void onAdDismissedFullScreenContent() {
        appOpenShowing = false;
        // Clearing the reference makes later calls to showAppOpenAdIfAvailable return at the null
        // check.
        appOpenAd = null;
      }

      @Override
      public void onAdFailedToShowFullScreenContent(AdError adError) {
        appOpenShowing = false;
        appOpenAd = null;
      }
    });
    appOpenAd.show(this);
  }

  private void setHomeVisible(boolean visible) {
    runOnUiThread(() -> {
      if (adContainer != null) {
        // If the page asks for the home view before ads are initialized, the container stays
        // hidden until a later call after initialization.
        adContainer.setVisibility(visible && adsInitialized ? View.VISIBLE : View.GONE);
      }
    });
  }

  private boolean isAppAsset(String value) {
    return value != null && (value.equals(APP_ASSET_URL) || value.startsWith(APP_ASSET_URL + "?"));
  }

  private boolean handleExternalNavigation(Uri uri) {
    // Returning true keeps the WebView from loading the URL, and the link opens outside the app
    // instead. Every web page opens outside, since the bridge stays on this WebView; only links of
    // other schemes, such as the app's own asset pages, load inside it.
    if (uri == null || !("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))) {
      return false;
    }
    // The host is lowercased so the host comparisons below ignore case; the leading dot in the
    // suffix check matches subdomains only.
    String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
    String path = uri.getPath() == null ? "" : uri.getPath();
    if (host.equals("paypal.com") || host.endsWith(".paypal.com")) {
      openExternal(uri.toString());
      return true;
    }
    if ((host.equals("examplemotors.example") || host.equals("www.examplemotors.example"))
      && (path.startsWith("/autos") || path.startsWith("/fahrzeuge"))) {
      openExternal(uri.toString());
      return true;
    }
    openExternal(uri.toString());
    return true;
  }

  private void openExternal(String url) {
    runOnUiThread(() -> {
      try {
        // If no installed app handles the URL, startActivity throws and a toast is shown instead.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
      } catch (Exception e) {
        showError("Link konnte nicht geöffnet werden.");
      }
    });
  }

  private void openInventoryExternally() {
    openExternal(INVENTORY_URL);
  }

  private void loadPdfWebView(String html, Runnable then) {
    destroyPdfWebView();
    pdfWebView = new WebView(this);
    WebSettings settings = pdfWebView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setAllowFileAccess(true);
    settings.setSupportZoom(false);
    settings.setBuiltInZoomControls(false);
    settings.setDisplayZoomControls(false);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(false);
    pdfWebView.setInitialScale(100);
    // The view is never attached to a window, so it gets its fixed size only through this explicit
    // measure and layout; without them it would lay out with no size.
    pdfWebView.measure(
      View.MeasureSpec.makeMeasureSpec(PDF_WIDTH_PX, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(PDF_HEIGHT_PX, View.MeasureSpec.EXACTLY)
    );
    pdfWebView.layout(0, 0, PDF_WIDTH_PX, PDF_HEIGHT_PX);
    pdfWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    pdfWebView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The ten-second image limit is counted from this page-finished moment.
        waitForImages(view, System.currentTimeMillis(), then);
      }
    });
    // The asset folder as base URL lets relative image and style paths in the report HTML resolve
    // to the app's bundled files.
    pdfWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
  }

  // Polls until all images are loaded, giving up after 10 seconds.
  private void waitForImages(WebView view, long startedAt, Runnable then) {
    view.evaluateJavascript(
      "(function(){var a=Array.from(document.images);return a.every(function(i){return i.complete && i.naturalWidth>0;});})()",
      value -> {
        // every() on an empty array is true, so a report without images is ready at the first
        // check; an image with naturalWidth 0 counts as not loaded and holds the callback until
        // the limit.
        boolean ready = "true".equals(value);
        if (ready || System.currentTimeMillis() - startedAt > 10000L) {
          then.run();
        } else {
          // The check is repeated every 160 ms with the original start time, so the 10-second
          // limit covers all attempts together. The retry goes through the main looper, since a
          // view that is never attached to a window holds its own posts for ever.
          new Handler(Looper.getMainLooper()).postDelayed(() -> waitForImages(view, startedAt, then), 160L);
        }
      }
    );
  }

  private PrintAttributes createPrintAttributes() {
    // A4 paper at 300 × 300 dpi with no minimum margins.
    return new PrintAttributes.Builder()
      .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
      .setResolution(new PrintAttributes.Resolution("examplemotors", "Example Motors", 300, 300))
      .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
      .build();
  }

  private void startPrint(String title, String html) {
    try {
      PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
      // print is called only once the page and its images are ready, and it reads pdfWebView at
      // that moment.
      loadPdfWebView(html, () -> printManager.print(title, pdfWebView.createPrintDocumentAdapter(title), createPrintAttributes()));
    } catch (Exception e) {
      // Catches failures raised while getting the print service or setting up the off-screen view.
      showError("Druckmenü konnte nicht geöffnet werden.");
      destroyPdfWebView();
    }
  }

  private void requestPdfSave(String requestedName, String html) {
    // Saving goes through the same system print dialog as printing; only the title is cleaned
    // first.
    startPrint(safeFileName(requestedName), html);
  }

  private String safeFileName(String value) {
    // A null name falls back to the default; any other character than letters, digits, underscore
    // or hyphen becomes a hyphen, so "Kombi 3 (rot).pdf" turns into "Kombi-3--rot--pdf".
    String input = value == null ? "ExampleMotors-Fahrzeugcheck" : value;
    return input.replaceAll("[^A-Za-z0-9_-]", "-").replaceAll("\\s+", "-");
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled picks, empty results and other request codes end here without notifying the page.
    if (requestCode != LEGACY_IMPORT_REQUEST || resultCode != RESULT_OK || data == null || data.getData() == null) {
      return;
    }
    Uri uri = data.getData();
    // The file is read on its own thread so the UI is not blocked; it is held fully in memory
    // before encoding.
    new Thread(() -> {
      try (InputStream input = getContentResolver().openInputStream(uri);
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        if (input == null) {
          throw new IOException("Datei konnte nicht geöffnet werden.");
        }
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((count = input.read(buffer)) > 0) {
          output.write(buffer, 0, count);
        }
        // NO_WRAP keeps the Base64 on one line, and JSONObject.quote below escapes it into a valid
        // JavaScript string literal.
        String base64 = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        runOnUiThread(() -> {
          if (webView != null) {
            // The page hook is called only if the page defines it; otherwise the data is dropped.
            webView.evaluateJavascript(
              "window.onKilrauLegacyImportLoaded && window.onKilrauLegacyImportLoaded(" + JSONObject.quote(base64) + ");",
              null
            );
          }
        });
      } catch (Exception e) {
        runOnUiThread(() -> {
          if (webView != null) {
            // Falls back to a generic message when the exception carries none.
            String message = e.getMessage() == null ? "Datei konnte nicht gelesen werden." : e.getMessage();
            webView.evaluateJavascript(
              "window.onKilrauLegacyImportError && window.onKilrauLegacyImportError(" + JSONObject.quote(message) + ");",
              null
            );
          }
        });
      }
    }).start();
  }

  private void destroyPdfWebView() {
    if (pdfWebView != null) {
      // The reference is cleared after destroy so later calls see no print view and skip this
      // block.
      pdfWebView.stopLoading();
      pdfWebView.destroy();
      pdfWebView = null;
    }
  }

  private void showError(String message) {
    runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
  }

  /**
   * Methods are called from JavaScript on a WebView thread, not the UI thread; view and print work
   * is posted to the UI thread either here or inside the helpers they call.
   */
  private class NativeBridge {
    @JavascriptInterface
    public void openInventory() {
      openInventoryExternally();
    }

    @JavascriptInterface
    public void setHomeVisible(boolean visible) {
      MainActivity.this.setHomeVisible(visible);
    }

    @JavascriptInterface
    public void logEvent(String eventName) {
      // Names must be 1 to 40 letters, digits or underscores; for example "report-saved" is
      // rejected because of its hyphen, and nothing is logged.
      if (analytics == null || eventName == null || !eventName.matches("[a-zA-Z0-9_]{1,40}")) {
        return;
      }
      analytics.logEvent(eventName, null);
    }

    @JavascriptInterface
    public void savePdf(String fileName, String bodyHtml) {
      runOnUiThread(() -> requestPdfSave(fileName, bodyHtml));
    }

    @JavascriptInterface
    public void importLegacyRecords() {
      runOnUiThread(() -> {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The picker is limited to JSON documents; the chosen file comes back in onActivityResult
        // under LEGACY_IMPORT_REQUEST.
        intent.setType("application/json");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
          startActivityForResult(intent, LEGACY_IMPORT_REQUEST);
        } catch (Exception e) {
          showError("Dateiauswahl konnte nicht geöffnet werden.");
        }
      });
    }

    @JavascriptInterface
    public void openCebiaReport() {
      openExternal("https://de.cebia.com/?utm_campaign=YOUR_CAMPAIGN_ID");
    }

    @JavascriptInterface
    public void openSellPage() {
      openExternal("https://examplemotors.example/auto-verkaufen/");
    }

    @JavascriptInterface
    public void openSellWhatsapp() {
      openExternal("https://api.whatsapp.com/send/?phone=490000000000&text=Guten%20Tag%20Team%20Example%20Motors.%20Ich%20m%C3%B6chte%20mein%20Auto%20verkaufen.%20Was%20ben%C3%B6tigen%20Sie%20f%C3%BCr%20eine%20kostenlose%20vorab%20Bewertung%3F%0A%0AMit%20freundlichen%20Gr%C3%BC%C3%9Fen&type=phone_number&app_absent=0");
    }

    @JavascriptInterface
    public void openSellAppointment() {
      openExternal("https://examplemotors.example/auto-verkaufen/");
    }

    @JavascriptInterface
    public void openDonation() {
      openExternal("https://www.paypal.com/donate/?hosted_button_id=YOUR_BUTTON_ID");
    }

    @JavascriptInterface
    public void printReport(String title, String bodyHtml) {
      runOnUiThread(() -> startPrint(title, bodyHtml));
    }
  }

  @Override
  public void onBackPressed() {
    // Back walks the WebView history first and closes the activity only when there is none.
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
      return;
    }
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    destroyPdfWebView();
    if (bannerAd != null) {
      bannerAd.destroy();
      bannerAd = null;
    }
    if (webView != null) {
      // The bridge is removed before the WebView is destroyed, and the field is cleared so pending
      // callbacks that check it for null skip their work.
      webView.removeJavascriptInterface("KilrauNative");
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }
}
