/*
 * The start: runs MainActivity under Robolectric, the phone's stand-in here, with MediaStoreStub
 * serving -Dfolder (default "phone") as the phone's shared storage and the PC at -Daddress (host
 * or host:port; none means find it by broadcast). It taps Allow when the app asks for the media
 * permissions and prints each status text that the screen shows until the transfer ends. The
 * phone's id and key are kept in FOLDER/photos_to_pc.properties, so they stay across starts.
 *
 * mvn -q test -Dtest=Phone -Dfolder=phone -Daddress=127.0.0.1
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrador.photostopc.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Phone {

  @Test
  public void start() throws IOException, InterruptedException {
    File folder = new File(System.getProperty("folder", "phone"));
    File kept = new File(folder, "photos_to_pc.properties");
    Properties p = new Properties();
    if (kept.exists()) {
      try (InputStream in = new FileInputStream(kept)) {
        p.load(in);
      }
    }
    MediaStoreStub.install(folder);
    SharedPreferences prefs =
        RuntimeEnvironment.getApplication().getSharedPreferences("photos_to_pc", 0);
    SharedPreferences.Editor e = prefs.edit()
        .putString("manual_ip", System.getProperty("address", ""));
    for (String k : p.stringPropertyNames()) {
      e.putString(k, p.getProperty(k));
    }
    e.commit();

    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
    MainActivity a = c.get();
    p.setProperty("id", prefs.getString("id", ""));
    p.setProperty("key", prefs.getString("key", ""));
    try (OutputStream out = new FileOutputStream(kept)) {
      p.store(out, "Photos to PC's preferences (id and key) for the start in stubs/phone");
    }
    System.out.println(setupText(a));
    watch(a, text -> System.out.println("--- " + text));
    c.start().resume();
    allow(a);
    untilDone(a);
  }

  /** The first view in the activity with this text. */
  public static TextView find(MainActivity a, String text) {
    return find(a.getWindow().getDecorView(), text);
  }

  private static TextView find(View v, String text) {
    if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
      return (TextView) v;
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        TextView t = find(((ViewGroup) v).getChildAt(i), text);
        if (t != null) {
          return t;
        }
      }
    }
    return null;
  }

  /** The text at the top of Setup, with the lines for the PC's photo_drop.cfg. */
  public static String setupText(MainActivity a) {
    return ((TextView) ((ViewGroup) find(a, "Share these lines").getParent()).getChildAt(0))
        .getText().toString();
  }

  /** The status line, the first view of the screen. */
  public static TextView status(MainActivity a) {
    View v = a.getWindow().getDecorView().findViewById(android.R.id.content);
    while (!(v instanceof TextView)) {
      v = ((ViewGroup) v).getChildAt(0);
    }
    return (TextView) v;
  }

  /** Hands each new status text to the listener. */
  public static void watch(MainActivity a, java.util.function.Consumer<String> listener) {
    status(a).addTextChangedListener(new TextWatcher() {
      private String last = "";

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        if (s.length() > 0 && !s.toString().equals(last)) {
          last = s.toString();
          listener.accept(last);
        }
      }
    });
  }

  /** Taps Allow on the app's permission request, if there is one. */
  public static void allow(MainActivity a) {
    PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
    if (r != null) {
      shadowOf(a.getApplication()).grantPermissions(r.requestedPermissions);
      a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions,
          new int[r.requestedPermissions.length]);
    }
  }

  /** Lets the screen run until no transfer is busy; returns the status then. */
  public static String untilDone(MainActivity a) throws InterruptedException {
    do {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    } while ((Boolean) ReflectionHelpers.getStaticField(MainActivity.class, "busy"));
    shadowOf(Looper.getMainLooper()).idle();
    return status(a).getText().toString();
  }
}
