/*
 * Runs the whole path: files in a temporary phone storage folder are served through
 * MediaStoreStub, MainActivity sends them, and PhotoDrop receives them. The cfg is written from
 * the activity's own Setup text, so PhotoDrop knows the id and key this phone generated.
 * DCIM/Camera holds a text file, a hidden file and an empty file beside a.jpg and b.mp4, and
 * Pictures holds one more photo. The tests assert that only a.jpg and b.mp4 arrive. Each send
 * waits through Phone.untilDone and returns the final status.
 */
package com.alrador.photostopc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pc.PhotoDrop;
import phone.MediaStoreStub;
import phone.Phone;

/** Jobs 5 to 8 through the screen, the phone's storage and the PC from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SendTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private File camera;
  private File cfg;
  /**
   * PhotoDrop's FOLDER, under which each phone gets a subfolder named after its cfg section.
   */
  private File received;
  /**
   * This is null until startPc, which is why stopPc checks it. The broadcast test closes it itself
   * and sets it back to null.
   */
  private PhotoDrop pc;
  private MainActivity a;

  @Before
  public void phoneAndPc() throws IOException {
    File storage = tmp.newFolder("phone");
    camera = new File(storage, "DCIM/Camera");
    camera.mkdirs();
    new File(storage, "Pictures").mkdirs();
    Files.write(new File(camera, "a.jpg").toPath(), new byte[] {1, 2, 3});
    Files.write(new File(camera, "b.mp4").toPath(), new byte[] {4, 5});
    Files.write(new File(camera, "notes.txt").toPath(), new byte[] {6});
    Files.write(new File(camera, ".hidden.jpg").toPath(), new byte[] {7});
    Files.write(new File(camera, "empty.jpg").toPath(), new byte[0]);
    Files.write(new File(storage, "Pictures/c.jpg").toPath(), new byte[] {8});
    // Installed before the activity is built, so its media queries read this folder.
    MediaStoreStub.install(storage);
    a = Robolectric.buildActivity(MainActivity.class).setup().get();
    cfg = tmp.newFile("photo_drop.cfg");
    // PhotoDrop rereads the cfg at each login, so a test may overwrite it before sending, as
    // refusalAndEmptyCameraFolder does.
    Files.writeString(cfg.toPath(), Phone.setupText(a));
    received = tmp.newFolder("pc");
  }

  @After
  public void stopPc() throws IOException {
    if (pc != null) {
      pc.close();
    }
  }

  private void startPc(int port) throws IOException {
    pc = new PhotoDrop(cfg, received, port);
    pc.serve();
  }

  /** Types the address into Setup's field and taps "Save address and send", Android's
   * permissions given in its settings. */
  private String sendTo(String address) throws InterruptedException {
    // Granted up front, as if allowed in Android's settings, so no permission request has to be
    // answered.
    shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.ACCESS_MEDIA_LOCATION);
    TextView save = Phone.find(a, "Save address and send");
    // The address field is the child just before the save button in the Setup panel.
    ViewGroup setup = (ViewGroup) save.getParent();
    ((EditText) setup.getChildAt(setup.indexOfChild(save) - 1)).setText(address);
    save.performClick();
    return Phone.untilDone(a);
  }

  @Test
  public void sendsTheCameraFolderToATypedAddress() throws Exception {
    startPc(0);
    assertEquals("Done, 2 files sent", sendTo("127.0.0.1:" + pc.port()));
    File saved = new File(received, "my_phone");
    // Only the two media files appear, sorted because File.list gives no order. Any leftover .part
    // file would also show up here.
    assertEquals(Arrays.asList("a.jpg", "b.mp4"), Arrays.asList(saved.list()).stream()
        .sorted().toList());
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(saved, "a.jpg").toPath()));

    // Both files are already saved with equal lengths, so PhotoDrop answers HAVE and nothing is
    // sent.
    Phone.find(a, "Send again").performClick();
    assertTrue(Phone.untilDone(a).startsWith("Nothing new."));
  }

  @Test
  public void refusalAndEmptyCameraFolder() throws Exception {
    // This cfg lacks the phone's id, so PhotoDrop refuses at the id lookup.
    Files.writeString(cfg.toPath(), "[phone other]\nid  = 99999999\nkey = zzzzzzzzzzzzzzzz\n");
    startPc(0);
    String shown = sendTo("127.0.0.1:" + pc.port());
    assertTrue(shown, shown.startsWith("This PC doesn't know phone id "));
    assertTrue(shown, shown.endsWith("\n\n(Tap Setup to see this phone's id and key.)"));

    // MediaStoreStub relists the storage on every query, so the next send sees the emptied folder.
    // Pictures/c.jpg is still present.
    for (File f : camera.listFiles()) {
      f.delete();
    }
    assertEquals("No photos or videos found in DCIM/Camera.",
        sendTo("127.0.0.1:" + pc.port()));
  }

  @Test
  public void findsThePcByBroadcast() throws Exception {
    // The test needs a network interface named tap0 and fails at once without it.
    assertNotNull("broadcasts only inside stubs/lan", NetworkInterface.getByName("tap0"));
    // 8737 is also PhotoDrop.main's default port. Discovery answers on UDP at the same port as
    // TCP.
    startPc(8737);
    // No address was saved in this test, so the send depends on PhotoDrop answering the
    // PHOTO_DROP? probe.
    Phone.allow(a);
    assertEquals("Done, 2 files sent", Phone.untilDone(a));

    // Once closed, nothing answers the probe, so the next send cannot find the PC.
    pc.close();
    pc = null;
    Phone.find(a, "Send again").performClick();
    assertTrue(Phone.untilDone(a).startsWith("Can't find the PC."));
  }
}
