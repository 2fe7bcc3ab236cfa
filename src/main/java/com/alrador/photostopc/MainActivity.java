/*
 * Android screen that, on every start, sends camera photos and videos to a PC through Client. On
 * first launch it creates a random id and key in private preferences and shows them as config
 * lines for the PC. start checks the media permissions and then runs discovery and upload on a
 * background thread. Static busy, current and lastText outlive a single activity instance, so only
 * one transfer starts and its progress reaches whichever instance is on screen. cameraFiles lists
 * DCIM/Camera through MediaStore as Client.Items that open the original files.
 */
package com.alrador.photostopc;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

  /**
   * Used for UDP discovery and as the TCP port unless a manual address gives ":port".
   */
  private static final int PORT = 8737;
  // Whether a thread is already sending.
  private static boolean busy;
  // The last seen object, so the thread doesn't use the old, dead activity.
  private static MainActivity current;
  // Remember it in case the activity was redone (rotation, etc.).
  private static String lastText = "";

  private SharedPreferences prefs;
  private TextView status;
  private LinearLayout setup;
  /**
   * Per instance, so the permission dialog appears at most once per activity; later attempts show
   * a message instead.
   */
  private boolean asked;

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    prefs = getSharedPreferences("photos_to_pc", MODE_PRIVATE);
    // The id and key are made once and never replaced, since the PC's config must match them.
    if (!prefs.contains("id")) {
      // Those are easy to read and type.
      SecureRandom r = new SecureRandom();
      // The id is 8 hex characters; the key is 16 characters from a 31-symbol alphabet without i,
      // l, o, 0 and 1.
      String id = random(r, "0123456789abcdef", 8);
      String key = random(r, "abcdefghjkmnpqrstuvwxyz23456789", 16);
      prefs.edit().putString("id", id).putString("key", key).commit();
    }

    // 20 dp converted to pixels.
    int px = (int) (getResources().getDisplayMetrics().density * 20);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER_HORIZONTAL);
    root.setPadding(px, px * 3, px, px);

    status = new TextView(this);
    status.setTextSize(24);
    status.setGravity(Gravity.CENTER);
    // Shows the last status again after the activity is recreated.
    status.setText(lastText);
    root.addView(status);

    // Does nothing while a transfer runs, since start returns early when busy.
    root.addView(button("Send again", v -> start()));
    root.addView(button("Setup", v -> {
      setup.setVisibility(setup.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }));

    setup = new LinearLayout(this);
    setup.setOrientation(LinearLayout.VERTICAL);
    setup.setVisibility(View.GONE);

    TextView cfg = new TextView(this);
    cfg.setTextSize(17);
    cfg.setTextIsSelectable(true);
    cfg.setText("\nAdd this to photo_drop.cfg on the PC "
        + "(change my_phone to a name you like):\n\n" + cfgText() + "\n");
    setup.addView(cfg);

    setup.addView(button("Share these lines", v -> {
      startActivity(Intent.createChooser(
          new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, cfgText()),
          "Share"));
    }));

    TextView ipLabel = new TextView(this);
    ipLabel.setText("\nPC address. Leave empty to find it automatically:");
    setup.addView(ipLabel);

    EditText ip = new EditText(this);
    ip.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    ip.setHint("192.168.1.93");
    ip.setText(prefs.getString("manual_ip", ""));
    setup.addView(ip);

    setup.addView(button("Save address and send", v -> {
      // A blank entry is stored as empty, which means discovery in work.
      prefs.edit().putString("manual_ip", ip.getText().toString().trim()).commit();
      start();
    }));

    setup.addView(button("Android permissions", v -> {
      startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:" + getPackageName())));
    }));

    root.addView(setup);

    ScrollView sv = new ScrollView(this);
    sv.addView(root);
    setContentView(sv);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Registers this instance before start so progress reaches it; each return to the screen
    // triggers a send attempt.
    current = this;
    status.setText(lastText);
    // A new window lacks the keep-screen-on flag, so it is restored from busy.
    keepScreenOn(busy);
    start();
  }

  private Button button(String text, OnClickListener on) {
    Button b = new Button(this);
    b.setText(text);
    b.setAllCaps(false);
    b.setOnClickListener(on);
    return b;
  }

  private String cfgText() {
    // Reads the same preference values that Client.run later uses as id and key.
    return "[phone my_phone]\nid  = " + prefs.getString("id", "")
        + "\nkey = " + prefs.getString("key", "");
  }

  private static String random(SecureRandom r, String chars, int n) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < n; i++) {
      // Each character is drawn with nextInt(bound) over the whole alphabet, so every symbol is
      // equally likely.
      sb.append(chars.charAt(r.nextInt(chars.length())));
    }
    return sb.toString();
  }

  private void keepScreenOn(boolean on) {
    if (on) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  // ------------------------------------------------------------------
  //   The work
  // ------------------------------------------------------------------

  private static void show(String text) {
    // Reads current once into a local so a concurrent change cannot affect the null check;
    // lastText is saved even with no activity, so the next onStart shows it.
    MainActivity a = current;
    lastText = text;
    if (a != null) {
      // Called from the worker thread too, so the view update is posted to the UI thread.
      a.runOnUiThread(() -> a.status.setText(text));
    }
  }

  private boolean granted(String perm) {
    return checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
  }

  private void start() {
    if (busy) {
      return;
    }
    List<String> perms = new ArrayList<>();
    // From API 33 media access uses separate image and video permissions; older versions use
    // READ_EXTERNAL_STORAGE.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      perms.add(Manifest.permission.READ_MEDIA_IMAGES);
      perms.add(Manifest.permission.READ_MEDIA_VIDEO);
    } else {
      perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
    }
    // ACCESS_MEDIA_LOCATION is only for the GPS coordinates in the photo file.
    perms.add(Manifest.permission.ACCESS_MEDIA_LOCATION);

    boolean all = true;
    for (String p : perms) {
      all &= granted(p);
    }
    if (!all) {
      if (!asked) {
        asked = true;
        // The result callback calls start again; with asked set, a repeated denial shows the
        // message instead of asking in a loop.
        requestPermissions(perms.toArray(new String[0]), 1);
      } else {
        show("I need access to ALL photos and videos, and to photo locations.\n\n"
            + "Tap Setup, then Android permissions.");
      }
      return;
    }

    // Set on the UI thread before the thread starts, so a second tap cannot start a second
    // transfer.
    busy = true;
    keepScreenOn(true); // Keep the phone awake while sending.
    show("Looking for the PC...");
    new Thread(() -> {
      String result;
      try {
        result = work();
      } catch (Client.Refused e) {
        result = e.getMessage() + "\n\n(Tap Setup to see this phone's id and key.)";
      } catch (Exception e) {
        result = "Stopped: " + e.getMessage() + "\n\nTap Send again to continue.";
      }
      show(result);
      busy = false;
      // The activity may have been recreated during the transfer, so the flag is cleared on
      // whichever instance is current.
      MainActivity a = current;
      if (a != null) {
        a.runOnUiThread(() -> a.keepScreenOn(false));
      }
    }).start();
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
    // The result arrays are ignored; start checks the permissions again itself.
    start();
  }

  private String work() throws IOException {
    // The PC address: typed in by hand if you want, otherwise from the broadcast.
    String addr = prefs.getString("manual_ip", "");
    int port = PORT;
    if (addr.isEmpty()) {
      addr = Client.discover(PORT);
      if (addr == null) {
        return "Can't find the PC.\n\nIs it on, and is this phone on the home wifi?";
      }
    } else if (addr.matches("[^:]+:\\d+")) {
      // A port too large for an int throws NumberFormatException, which is reported as "Stopped".
      port = Integer.parseInt(addr.substring(addr.indexOf(':') + 1));
      addr = addr.substring(0, addr.indexOf(':'));
    }

    // The files are listed only after an address is known.
    List<Client.Item> files = cameraFiles();
    if (files.isEmpty()) {
      return "No photos or videos found in DCIM/Camera.";
    }
    // show serves as the Progress callback, so progress lines also go into lastText.
    return Client.run(addr, port,
        prefs.getString("id", ""), prefs.getString("key", ""),
        files, MainActivity::show);
  }

  /** The contents of the default camera folder, oldest first. */
  private List<Client.Item> cameraFiles() throws IOException {
    List<Client.Item> out = new ArrayList<>();
    // Queries each external volume in turn and appends its results, so the oldest-first order
    // holds within one volume only.
    for (String volume : MediaStore.getExternalVolumeNames(this)) {
      String[] cols = {
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.DISPLAY_NAME,
        MediaStore.Files.FileColumns.SIZE,
        MediaStore.Files.FileColumns.DATE_MODIFIED,
        MediaStore.Files.FileColumns.MEDIA_TYPE,
      };
      // Only photos and videos in the camera folder, in any letter case.
      String where = MediaStore.Files.FileColumns.RELATIVE_PATH
          + " = ? COLLATE NOCASE AND " + MediaStore.Files.FileColumns.MEDIA_TYPE
          + " IN (" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ","
          + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";
      // DATE_MODIFIED with no direction sorts ascending.
      String order = MediaStore.Files.FileColumns.DATE_MODIFIED; // oldest first, see above
      try (Cursor c = getContentResolver().query(
          MediaStore.Files.getContentUri(volume), cols, where,
          new String[] {"DCIM/Camera/"}, order)) {
        // A null cursor becomes an IOException, reported as "Stopped".
        if (c == null) {
          throw new IOException("Android didn't return the list of photos");
        }
        while (c.moveToNext()) {
          String name = c.getString(1);
          long size = c.getLong(2);
          long mtime = c.getLong(3);
          // Skips rows with no name, hidden dot-files, and non-positive sizes, since size drives
          // Client's send loop.
          if (name == null || size <= 0 || name.startsWith(".")) {
            continue;
          }
          boolean image = c.getInt(4) == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
          // Uses a per-type content URI, and setRequireOriginal asks for the unredacted file,
          // which needs ACCESS_MEDIA_LOCATION.
          Uri base = image ? MediaStore.Images.Media.getContentUri(volume)
              : MediaStore.Video.Media.getContentUri(volume);
          Uri u = MediaStore.setRequireOriginal(
              ContentUris.withAppendedId(base, c.getLong(0)));
          // The Item keeps the row's name, size and time; the URI is opened only when the file is
          // sent, so the real length can differ from size.
          out.add(new Client.Item() {
            @Override
            public String name() {
              return name;
            }

            @Override
            public long size() {
              return size;
            }

            @Override
            public long mtime() {
              return mtime;
            }

            @Override
            public InputStream open() throws IOException {
              InputStream in = getContentResolver().openInputStream(u);
              // openInputStream can return null; turning that into IOException makes Client record
              // the file as unreadable.
              if (in == null) {
                throw new IOException("cannot open");
              }
              return in;
            }
          });
        }
      }
    }
    return out;
  }
}
