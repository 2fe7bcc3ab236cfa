/*
 * Drives MainActivity under Robolectric. Each launch() builds a fresh activity through setup(),
 * while the "photos_to_pc" preferences last across launches within one test. The tests check that
 * the id and key are made once and shown in a Setup panel that toggles. They also check that the
 * share and permission buttons start the expected intents, and that denying the media permissions
 * leaves a status asking for them. Views are found by their visible text through Phone's helpers.
 */
package com.alrador.photostopc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import phone.Phone;

/** Jobs 1 to 4 through the screen; no permission is granted here, so nothing is sent. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private static MainActivity launch() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /**
   * Rebuilds the cfg lines from the stored preferences in the layout PhotoDrop reads. A missing
   * entry gives "", which fails the regex below.
   */
  private static String lines(MainActivity a) {
    SharedPreferences prefs = a.getSharedPreferences("photos_to_pc", 0);
    return "[phone my_phone]\nid  = " + prefs.getString("id", "")
        + "\nkey = " + prefs.getString("key", "");
  }

  @Test
  public void pairingLinesAreMadeOnceAndShownBySetup() {
    MainActivity a = launch();
    String first = lines(a);
    // The id is 8 lowercase hex digits. The key is 16 characters from a to z without i, l and o,
    // plus the digits 2 to 9.
    assertTrue(first, first.matches("\\[phone my_phone]\nid  = [0-9a-f]{8}\nkey = "
        + "[a-hjkmnp-z2-9]{16}"));
    // The second launch must read the stored pair rather than make a new one.
    MainActivity b = launch();
    assertEquals(first, lines(b));

    ViewGroup setup = (ViewGroup) Phone.find(b, "Share these lines").getParent();
    assertTrue(Phone.setupText(b).contains(first));
    // The panel starts hidden, and each Setup click flips it between GONE and VISIBLE.
    assertEquals(View.GONE, setup.getVisibility());
    Phone.find(b, "Setup").performClick();
    assertEquals(View.VISIBLE, setup.getVisibility());
    Phone.find(b, "Setup").performClick();
    assertEquals(View.GONE, setup.getVisibility());
  }

  @Test
  public void shareSendsTheLinesAsPlainText() {
    MainActivity a = launch();
    Phone.find(a, "Share these lines").performClick();
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals(lines(a), send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void androidPermissionsOpensThisAppsSettings() {
    MainActivity a = launch();
    Phone.find(a, "Android permissions").performClick();
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
    // Settings needs a package: URI naming the app to open its details page.
    assertEquals("package:com.alrador.photostopc", i.getDataString());
  }

  @Test
  public void asksForMediaOnceAndSendsWhenAllowed() throws InterruptedException {
    MainActivity a = launch();
    PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
    assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.ACCESS_MEDIA_LOCATION),
        Arrays.asList(asked.requestedPermissions));
    // -1 is PackageManager.PERMISSION_DENIED for all three.
    a.onRequestPermissionsResult(1, asked.requestedPermissions, new int[] {-1, -1, -1});
    // The same request object means the denial did not trigger a second request.
    assertSame(asked, shadowOf(a).getLastRequestedPermission());
    assertTrue(Phone.status(a).getText().toString()
        .startsWith("I need access to ALL photos and videos, and to photo locations."));

    // Loopback: nothing leaves the machine.
    a.getSharedPreferences("photos_to_pc", 0).edit().putString("manual_ip", "127.0.0.1:1")
        .commit();
    // This launch reads the manual address that a committed to the shared preferences.
    MainActivity b = launch();
    // The status changes at once after Allow, before untilDone runs the main looper.
    Phone.allow(b);
    assertEquals("Looking for the PC...", Phone.status(b).getText().toString());
    // This waits until busy is false, so no transfer is still running when the test ends.
    Phone.untilDone(b);
  }
}
