package de.dorterex.checkliste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.google.android.gms.ads.AdView;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
// Instrumenting the app's package lets its System.currentTimeMillis() follow the main looper's clock.
@Config(shadows = MainActivityTest.RecordingPrintManager.class, instrumentedPackages = "de.dorterex.checkliste")
public class MainActivityTest {
  /**
   * The page the activity must load first; with a query added it also stands for an in-app page
   * the WebView keeps.
   */
  private static final String PAGE = "file:///android_asset/index.html";

  /** Records print calls; Robolectric's own PrintManager does nothing. */
  @Implements(PrintManager.class)
  public static class RecordingPrintManager {
    /**
     * Static, so it outlives each test and is cleared in launch(); each entry holds the job name
     * and the print attributes, the adapter is dropped.
     */
    static final List<Object[]> jobs = new ArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
      jobs.add(new Object[] {name, attributes});
      return null;
    }
  }

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView webView;
  private ViewGroup adContainer;
  private Object bridge;

  @Before
  public void launch() {
    RecordingPrintManager.jobs.clear();
    Context app = RuntimeEnvironment.getApplication();
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // Guards that the manifest's launcher is MainActivity, otherwise every test would run against
    // another screen.
    assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    // Stops after onCreate: the bridge is attached but the lifecycle has not gone on, which tests
    // use to show what is still off before open().
    controller = Robolectric.buildActivity(MainActivity.class, intent).create();
    activity = controller.get();
    ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    webView = (WebView) root.getChildAt(0);
    adContainer = (ViewGroup) root.getChildAt(1);
    bridge = shadowOf(webView).getJavascriptInterface("KilrauNative");
  }

  /**
   * Invokes the first public bridge method with this name, whatever its parameter types, so an
   * overloaded name hits whichever getMethods lists first; an unknown name fails with that name as
   * message.
   */
  private void call(String method, Object... args) throws Exception {
    for (Method m : bridge.getClass().getMethods()) {
      if (m.getName().equals(method)) {
        m.setAccessible(true);
        m.invoke(bridge, args);
        return;
      }
    }
    throw new AssertionError(method);
  }

  /** Lets the launch go on to a visible activity, which runs the main looper. */
  private void open() {
    controller.start().postCreate(null).resume().visible();
  }

  private static void idle() {
    // Runs only tasks already due; delayed ones need idleFor, which moves the clock.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void consentTurnsOnAnalyticsAndAds() throws Exception {
    // Before open() the event is dropped and no banner exists, so the single analytics line at the
    // end must be the later event.
    call("logEvent", "vorher");
    assertEquals(0, adContainer.getChildCount());
    open();
    call("logEvent", "nachher");
    assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
    assertTrue(adContainer.getChildAt(0) instanceof AdView);
    assertEquals(1, ShadowLog.getLogsForTag("Ads").size());
  }

  @Test
  public void startLoadsThePageAndRecoversTheBridgeOnce() {
    open();
    ShadowWebView page = shadowOf(webView);
    assertEquals(PAGE, page.getLastLoadedUrl());
    assertNotNull(bridge);
    WebViewClient client = page.getWebViewClient();
    // Removing the interface and answering the page check with false makes the activity put the
    // bridge back and schedule one reload.
    webView.removeJavascriptInterface("KilrauNative");
    client.onPageFinished(webView, PAGE);
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertNotNull(page.getJavascriptInterface("KilrauNative"));
    // Moves the clock 100 ms so the delayed reload runs; the first recovery shows no toast.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(1, page.getReloadInvocations());
    assertNull(ShadowToast.getTextOfLatestToast());
    // A second failed check brings no second reload; the count stays at 1 and a toast is shown
    // instead.
    client.onPageFinished(webView, PAGE);
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    idle();
    assertEquals(1, page.getReloadInvocations());
    assertEquals("Android-Verbindung der App konnte nicht gestartet werden. Bitte App neu öffnen.",
      ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void homeBannerShowsOnlyOnHomeOnceAdsAreInitialised() throws Exception {
    // Before ads are initialised a home request leaves the container GONE; after open() it follows
    // the flag both ways.
    call("setHomeVisible", true);
    assertEquals(View.GONE, adContainer.getVisibility());
    open();
    call("setHomeVisible", true);
    assertEquals(View.VISIBLE, adContainer.getVisibility());
    call("setHomeVisible", false);
    assertEquals(View.GONE, adContainer.getVisibility());
  }

  @Test
  public void analyticsTakesOnlyValidEventNames() throws Exception {
    open();
    // Empty, space and hyphen names are dropped; only pdf_gespeichert reaches the log, as the size
    // and message checks show.
    for (String name : new String[] {"", "pdf gespeichert", "pdf-gespeichert", "pdf_gespeichert"}) {
      call("logEvent", name);
    }
    assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
    assertEquals("pdf_gespeichert", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
  }

  private ShadowWebView printView() throws Exception {
    // The print page sits in a private field; its content is loaded with the assets folder as base
    // URL, so relative images such as a.png resolve there.
    Field field = MainActivity.class.getDeclaredField("pdfWebView");
    field.setAccessible(true);
    WebView view = (WebView) field.get(activity);
    ShadowWebView shadow = shadowOf(view);
    assertEquals("file:///android_asset/", shadow.getLastLoadDataWithBaseURL().baseUrl);
    // Finishing the load starts the activity's image check, whose callbacks the tests then answer.
    shadow.getWebViewClient().onPageFinished(view, "file:///android_asset/");
    return shadow;
  }

  private void assertPrinted(String name) {
    assertEquals(1, RecordingPrintManager.jobs.size());
    assertEquals(name, RecordingPrintManager.jobs.get(0)[0]);
    PrintAttributes attributes = (PrintAttributes) RecordingPrintManager.jobs.get(0)[1];
    assertEquals(PrintAttributes.MediaSize.ISO_A4, attributes.getMediaSize());
    assertEquals(300, attributes.getResolution().getHorizontalDpi());
    assertEquals(PrintAttributes.Margins.NO_MARGINS, attributes.getMinMargins());
  }

  @Test
  public void savePdfWaitsForImagesThenPrintsUnderASafeName() throws Exception {
    open();
    call("savePdf", "Golf 7 (2019)", "<img src=\"a.png\">");
    ShadowWebView view = printView();
    assertEquals("<img src=\"a.png\">", view.getLastLoadDataWithBaseURL().data);
    ValueCallback<String> first = view.getLastEvaluatedJavascriptCallback();
    // false means images are still loading: within 160 ms a new check is evaluated with a new
    // callback, and nothing prints until a later true.
    first.onReceiveValue("false");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(160));
    assertNotSame(first, view.getLastEvaluatedJavascriptCallback());
    assertTrue(RecordingPrintManager.jobs.isEmpty());
    view.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    // Space and parentheses each become one hyphen: "Golf 7 (2019)" turns into Golf-7--2019-.
    assertPrinted("Golf-7--2019-");
  }

  @Test
  public void printReportGivesUpWaitingForImagesAfterTenSeconds() throws Exception {
    open();
    call("printReport", "Prüfbericht", "<img src=\"fehlt.png\">");
    ShadowWebView view = printView();
    // Always answers false, so only the time limit can print: 70 rounds of 160 ms give 11.2 s,
    // past 10 s, and the loop stops once a job appears.
    for (int i = 0; i < 70 && RecordingPrintManager.jobs.isEmpty(); i++) {
      view.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(160));
    }
    assertPrinted("Prüfbericht");
  }

  /** Picks the file in a new picker and waits for the page to be told. */
  private String pick(Uri file) throws Exception {
    call("importLegacyRecords");
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    String before = shadowOf(webView).getLastEvaluatedJavascript();
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
    // Sleeps in real time between idles, up to 500 × 10 ms = 5 s, because the answer can come from
    // work the looper clock does not drive.
    for (int i = 0; i < 500 && Objects.equals(before, shadowOf(webView).getLastEvaluatedJavascript()); i++) {
      Thread.sleep(10);
      idle();
    }
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  @Test
  public void importHandsTheChosenFileToThePage() throws Exception {
    open();
    call("importLegacyRecords");
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
    assertEquals("application/json", picker.getType());
    Uri file = Uri.parse("content://dateien/alt.json");
    shadowOf(activity.getContentResolver()).registerInputStream(file, new ByteArrayInputStream("[]".getBytes()));
    // The file's bytes reach the page Base64-encoded: "[]" gives W10=.
    assertEquals("window.onKilrauLegacyImportLoaded && window.onKilrauLegacyImportLoaded(\"W10=\");", pick(file));
    // A path that does not exist goes to the error callback with the path, slashes escaped as \/.
    assertTrue(pick(Uri.fromFile(new File("/fehlt/alt.json")))
      .startsWith("window.onKilrauLegacyImportError && window.onKilrauLegacyImportError(\"\\/fehlt\\/alt.json"));
    // From here startActivity throws when no activity can take the intent, so the picker cannot
    // open and a toast reports it.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    call("importLegacyRecords");
    assertEquals("Dateiauswahl konnte nicht geöffnet werden.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void bridgeLinksOpenOutsideTheApp() throws Exception {
    open();
    // Prefixes only, since query values follow; every bridge link must leave the app as
    // ACTION_VIEW.
    String[][] links = {
      {"openInventory", "https://examplemotors.example/fahrzeuge/"},
      {"openCebiaReport", "https://de.cebia.com/?utm_campaign="},
      {"openSellPage", "https://examplemotors.example/auto-verkaufen/"},
      {"openSellWhatsapp", "https://api.whatsapp.com/send/?phone="},
      {"openSellAppointment", "https://examplemotors.example/auto-verkaufen/"},
      {"openDonation", "https://www.paypal.com/donate/?hosted_button_id="}};
    for (String[] link : links) {
      call(link[0]);
      Intent intent = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, intent.getAction());
      assertTrue(link[0], intent.getDataString().startsWith(link[1]));
    }
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    call("openDonation");
    assertEquals("Link konnte nicht geöffnet werden.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void webLinksLeaveTheWebViewAndAppPagesStay() {
    open();
    WebViewClient client = shadowOf(webView).getWebViewClient();
    // A mixed-case host, a lookalike domain and plain http all go to an outside viewer; only the
    // app's asset page stays, starting nothing.
    for (String url : new String[] {"https://www.PayPal.com/donate", "https://examplemotors.example/autos/1",
        "https://notpaypal.com/", "http://example.org/autos"}) {
      assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
      assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
    }
    assertFalse(client.shouldOverrideUrlLoading(webView, PAGE + "?2"));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void backGoesBackInThePageThenLeavesAndDestroyReleasesTheBridge() {
    open();
    // Two history entries make going back possible once: the first back stays in the page, the
    // second finishes the activity.
    shadowOf(webView).pushEntryToHistory(PAGE);
    shadowOf(webView).pushEntryToHistory(PAGE + "?2");
    activity.onBackPressed();
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
    WebView page = webView;
    controller.destroy();
    assertNull(shadowOf(page).getJavascriptInterface("KilrauNative"));
  }
}
