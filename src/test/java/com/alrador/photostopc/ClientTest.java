/*
 * Runs Client.run over loopback against a PhotoDrop server started fresh for each test from a
 * temporary photo_drop.cfg, then checks the returned summary, the progress texts and the files
 * PhotoDrop wrote. The cfg lists another phone before my_phone, so the lookup by id must pick the
 * right section. Items are built in memory. An item with no bytes throws on open, which gives a
 * file the phone cannot read. Every progress text passed to the callback lands in shown, in call
 * order.
 */
package com.alrador.photostopc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pc.PhotoDrop;

/** Client.run against the PC stand-in in stubs/pc, on loopback. */
public class ClientTest {

  /**
   * These match the my_phone section written in startPc. The run helper always sends ID, so only
   * the key varies through it.
   */
  private static final String ID = "0123abcd";
  private static final String KEY = "abcdefghjkmnpqrs";

  /**
   * A new folder for each test, so neither the cfg nor received files carry over between tests.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private PhotoDrop pc;
  /**
   * PhotoDrop saves into FOLDER/NAME, where NAME is the cfg section name. It creates this folder
   * only when it first receives a file.
   */
  private File saved;
  /**
   * This list is never cleared. The first test therefore checks it before its second run, which
   * would add more texts.
   */
  private final List<String> shown = new ArrayList<>();

  @Before
  public void startPc() throws IOException {
    // The sockets are bound in the PhotoDrop constructor. A connection made before the accept
    // thread runs just waits in the backlog. Port 0 lets the OS choose, and tests read the port
    // back with pc.port().
    File cfg = tmp.newFile("photo_drop.cfg");
    Files.writeString(cfg.toPath(), "[phone other]\nid  = 99999999\nkey = zzzzzzzzzzzzzzzz\n\n"
        + "[phone my_phone]\nid  = " + ID + "\nkey = " + KEY + "\n");
    saved = new File(tmp.newFolder("pc"), "my_phone");
    pc = new PhotoDrop(cfg, saved.getParentFile(), 0);
    pc.serve();
  }

  @After
  public void stopPc() throws IOException {
    // Closing both sockets makes the blocked receive and accept throw, which ends the two server
    // threads.
    pc.close();
  }

  /**
   * The same n and seed always give the same bytes, so sent and saved data can be compared byte
   * for byte. Different seeds keep files different.
   */
  private static byte[] bytes(int n, int seed) {
    byte[] b = new byte[n];
    new Random(seed).nextBytes(b);
    return b;
  }

  private static Client.Item item(String name, byte[] data) {
    return new Client.Item() {
      public String name() {
        return name;
      }

      public long size() {
        return data.length;
      }

      public long mtime() {
        // The time is in seconds. PhotoDrop multiplies it by 1000 for lastModified, which gives
        // the 1700000000000L checked in the first test.
        return 1700000000L;
      }

      public InputStream open() throws IOException {
        // With no bytes, size() is 0 and open fails. Client then reports the item as "cannot read
        // it on the phone".
        if (data.length == 0) {
          throw new IOException("gone");
        }
        return new ByteArrayInputStream(data);
      }
    };
  }

  private String run(String key, Client.Item... files) throws IOException {
    return Client.run("127.0.0.1", pc.port(), ID, key, Arrays.asList(files), shown::add);
  }

  @Test
  public void sendsMissingFilesThenNothingNew() throws IOException {
    // 300000 bytes is more than PhotoDrop's 65536-byte buffer, so the receive loop needs several
    // reads.
    byte[] a = bytes(300000, 1);
    byte[] b = bytes(1234, 2);
    assertEquals("Done, 2 files sent", run(KEY, item("a.jpg", a), item("b c.mp4", b)));
    assertArrayEquals(a, Files.readAllBytes(new File(saved, "a.jpg").toPath()));
    assertArrayEquals(b, Files.readAllBytes(new File(saved, "b c.mp4").toPath()));
    assertEquals(1700000000000L, new File(saved, "a.jpg").lastModified());
    assertEquals(Arrays.asList("Checking 1 of 2...", "Sending 1 of 2...\n\na.jpg",
        "Sending 2 of 2...\n\nb c.mp4"), shown);

    // Each file is now on the PC with the same length, so PhotoDrop answers HAVE for both and
    // nothing is sent.
    assertEquals("Nothing new.\nThe PC already has all 2 files.",
        run(KEY, item("a.jpg", a), item("b c.mp4", b)));
  }

  @Test
  public void resumesAndReportsFilesNotSent() throws IOException {
    byte[] c = bytes(400000, 3);
    // The folder must exist before the .part and d.jpg files are written, because PhotoDrop has
    // not created it yet.
    saved.mkdirs();
    // A transfer broken after 300000 bytes; only the rest is sent, or the stream falls apart.
    Files.write(new File(saved, "c.jpg.part").toPath(), Arrays.copyOf(c, 300000));
    // The PC has another file under this name and answers ERR.
    Files.write(new File(saved, "d.jpg").toPath(), bytes(10, 4));

    // c.jpg.part holds 300000 bytes, no more than 400000, so PhotoDrop answers SEND 300000 and
    // appends the last 100000 bytes. d.jpg exists with length 10, not 20, so it is neither HAVE
    // nor new, which gives ERR. The NOT sent lines follow the item order.
    assertEquals("1 sent, 2 NOT sent:\n\nu.jpg: cannot read it on the phone\n"
        + "d.jpg: another file with this name is already on the PC",
        run(KEY, item("u.jpg", new byte[0]), item("c.jpg", c), item("d.jpg", bytes(20, 5))));
    // PhotoDrop renames the part only after the MAC over all 400000 bytes matches. Full equality
    // therefore shows the right tail was appended at the right offset.
    assertArrayEquals(c, Files.readAllBytes(new File(saved, "c.jpg").toPath()));
  }

  @Test
  public void refusals() throws Exception {
    Client.Item a = item("a.jpg", bytes(10, 6));
    // The id is known, but the AUTH HMAC made with the wrong key differs, so PhotoDrop answers NO.
    // Its text becomes the Refused message.
    assertEquals("Wrong key for phone my_phone in photo_drop.cfg.",
        assertThrows(Client.Refused.class, () -> run("wrongwrongwrong2", a)).getMessage());
    // The id lookup fails before any key is checked.
    assertEquals("This PC doesn't know phone id 77777777. Add it to photo_drop.cfg.",
        assertThrows(Client.Refused.class, () -> Client.run("127.0.0.1", pc.port(), "77777777",
            KEY, Arrays.asList(a), shown::add)).getMessage());

    // A peer that says OK without knowing the key.
    try (ServerSocket fake = new ServerSocket(0)) {
      // This peer sends NONCE and a 64-digit OK signature (the length of a hex HMAC-SHA256)
      // without waiting for HELLO or AUTH. The signature cannot match, so Client must refuse
      // before sending. readAllBytes drains until Client closes.
      new Thread(() -> {
        try (Socket s = fake.accept()) {
          s.getOutputStream().write(("NONCE 00\nOK " + "0".repeat(64) + "\n")
              .getBytes(StandardCharsets.UTF_8));
          s.getInputStream().readAllBytes();
        } catch (IOException ignored) {
          // the test fails on its own side
        }
      }).start();
      assertEquals("The computer that answered doesn't know this phone's key. Nothing was sent.",
          assertThrows(Client.Refused.class, () -> Client.run("127.0.0.1", fake.getLocalPort(),
              ID, KEY, Arrays.asList(a), shown::add)).getMessage());
    }
    // None of the three refusals stored the file on the real PC.
    assertFalse(new File(saved, "a.jpg").exists());
  }
}
