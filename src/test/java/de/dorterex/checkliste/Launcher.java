/*
 * Builds the activity the launch intent names up to a visible state, drains the main looper so
 * posted startup work runs, then prints the activity class, the WebView's last loaded URL, whether
 * the KilrauNative bridge is attached and the banner container's state.
 */
package de.dorterex.checkliste;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app here, where Robolectric is its host: opens the manifest's launcher activity as
 * Android's launcher does, lets the main looper run and prints what the screen holds. Not a test;
 * it runs only when asked (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test
  public void start() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // asSubclass throws if the manifest's launcher class is not an Activity; with no launcher
    // activity the intent is null and this line throws.
    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(type, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    // Assumes the layout's root holds the WebView at index 0 and the banner container at index 1;
    // the casts fail otherwise.
    ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    WebView page = (WebView) root.getChildAt(0);
    ViewGroup banner = (ViewGroup) root.getChildAt(1);
    System.out.println("Gestartet: " + type.getName());
    System.out.println("Seite: " + shadowOf(page).getLastLoadedUrl());
    System.out.println("KilrauNative angebunden: " + (shadowOf(page).getJavascriptInterface("KilrauNative") != null));
    System.out.println("Banner-Container: " + (banner.getVisibility() == View.VISIBLE ? "sichtbar" : "verborgen")
      + ", Banner darin: " + (banner.getChildCount() > 0 ? banner.getChildAt(0).getClass().getName() : "keins"));
  }
}
