/*
 * Stand-in for photo_drop, the PC program that Photos to PC sends to; the real one can't be had.
 * Written from Client.java, the other end of its protocol. It reads photo_drop.cfg ([phone NAME]
 * sections with id and key, read again at each login), answers the UDP "PHOTO_DROP?" with
 * "PHOTO_DROP!", and on TCP (the same port) logs a phone in, checks every signed request and
 * saves the files into FOLDER/NAME/, keeping a broken transfer's part as NAME.part to resume.
 *
 * Start: java stubs/pc/PhotoDrop.java photo_drop.cfg FOLDER [PORT]
 */
package pc;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PhotoDrop {

  private final File cfg;
  private final File folder;
  private final ServerSocket server;
  private final DatagramSocket udp;

  /** Listens on the port (0 picks a free one) for TCP and UDP; serve() answers. */
  public PhotoDrop(File cfg, File folder, int port) throws IOException {
    this.cfg = cfg;
    this.folder = folder;
    server = new ServerSocket(port);
    udp = new DatagramSocket(server.getLocalPort());
  }

  public int port() {
    return server.getLocalPort();
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: java stubs/pc/PhotoDrop.java photo_drop.cfg FOLDER [PORT]");
      System.exit(2);
    }
    PhotoDrop pc = new PhotoDrop(new File(args[0]), new File(args[1]),
        args.length > 2 ? Integer.parseInt(args[2]) : 8737);
    System.out.println("photo_drop stand-in on port " + pc.port() + ", saving into " + args[1]);
    pc.serve();
    Thread.currentThread().join();
  }

  /** Starts the UDP and TCP threads and returns. */
  public void serve() {
    Thread t = new Thread(this::answerDiscovery);
    t.setDaemon(true);
    t.start();
    t = new Thread(this::accept);
    t.setDaemon(true);
    t.start();
  }

  public void close() throws IOException {
    udp.close();
    server.close();
  }

  private void answerDiscovery() {
    byte[] answer = "PHOTO_DROP!".getBytes(StandardCharsets.UTF_8);
    try {
      for (;;) {
        DatagramPacket dp = new DatagramPacket(new byte[64], 64);
        udp.receive(dp);
        if (new String(dp.getData(), 0, dp.getLength(), StandardCharsets.UTF_8)
            .equals("PHOTO_DROP?")) {
          udp.send(new DatagramPacket(answer, answer.length, dp.getSocketAddress()));
        }
      }
    } catch (IOException closed) {
      // close() ends the thread
    }
  }

  private void accept() {
    try {
      for (;;) {
        Socket s = server.accept();
        new Thread(() -> {
          try (s) {
            session(new BufferedInputStream(s.getInputStream()), s.getOutputStream());
          } catch (IOException e) {
            System.out.println("session ended: " + e.getMessage());
          }
        }).start();
      }
    } catch (IOException closed) {
      // close() ends the thread
    }
  }

  /** Phones by id: {name, key}, from the [phone NAME] sections of the cfg. */
  private Map<String, String[]> phones() throws IOException {
    Map<String, String[]> out = new HashMap<>();
    String name = null;
    String id = null;
    String key = null;
    for (String line : Files.readAllLines(cfg.toPath(), StandardCharsets.UTF_8)) {
      line = line.trim();
      if (line.startsWith("[")) {
        if (name != null && id != null && key != null) {
          out.put(id, new String[] {name, key});
        }
        name = line.matches("\\[phone\\s+\\S+]") ? line.substring(6, line.length() - 1).trim()
            : null;
        id = null;
        key = null;
      } else if (line.startsWith("id") && line.contains("=")) {
        id = line.substring(line.indexOf('=') + 1).trim();
      } else if (line.startsWith("key") && line.contains("=")) {
        key = line.substring(line.indexOf('=') + 1).trim();
      }
    }
    if (name != null && id != null && key != null) {
      out.put(id, new String[] {name, key});
    }
    return out;
  }

  private static Mac mac(byte[] key) throws IOException {
    try {
      Mac m = Mac.getInstance("HmacSHA256");
      m.init(new SecretKeySpec(key, "HmacSHA256"));
      return m;
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
  }

  private static byte[] hmac(byte[] key, byte[] text) throws IOException {
    return mac(key).doFinal(text);
  }

  private static String sign(byte[] key, String text) throws IOException {
    return HexFormat.of().formatHex(hmac(key, text.getBytes(StandardCharsets.UTF_8)));
  }

  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    for (int b = in.read(); b != '\n'; b = in.read()) {
      if (b < 0) {
        throw new EOFException("connection closed");
      }
      if (buf.size() > 2000) {
        throw new IOException("line too long");
      }
      buf.write(b);
    }
    return buf.toString(StandardCharsets.UTF_8);
  }

  private static void say(OutputStream out, String line) throws IOException {
    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
    out.flush();
  }

  private void session(InputStream in, OutputStream out) throws IOException {
    String[] hello = readLine(in).split(" ");
    if (hello.length != 3 || !hello[0].equals("HELLO")) {
      return;
    }
    byte[] nb = new byte[16];
    new SecureRandom().nextBytes(nb);
    String ns = HexFormat.of().formatHex(nb);
    say(out, "NONCE " + ns);
    String t = "|" + hello[1] + "|" + ns + "|" + hello[2];
    String auth = readLine(in);
    String[] phone = phones().get(hello[1]);
    if (phone == null) {
      System.out.println("login refused: unknown phone id " + hello[1]);
      say(out, "NO This PC doesn't know phone id " + hello[1] + ". Add it to photo_drop.cfg.");
      return;
    }
    byte[] key = phone[1].getBytes(StandardCharsets.UTF_8);
    if (!auth.equals("AUTH " + sign(key, "client" + t))) {
      System.out.println("login refused: wrong key for phone " + phone[0]);
      say(out, "NO Wrong key for phone " + phone[0] + " in photo_drop.cfg.");
      return;
    }
    say(out, "OK " + sign(key, "server" + t));
    System.out.println("login: phone " + phone[0]);
    byte[] sess = hmac(key, ("session" + t).getBytes(StandardCharsets.UTF_8));
    File dir = new File(folder, phone[0]);
    int seq = 0;

    for (;;) {
      String line = readLine(in);
      if (line.equals("BYE")) {
        return;
      }
      // "HAS|FILE seq size mtime hexname mac", signed over "file|seq|size|mtime|hexname".
      String[] f = line.split(" ");
      seq++;
      if (f.length != 6 || !(f[0].equals("HAS") || f[0].equals("FILE"))
          || !f[1].equals(String.valueOf(seq))
          || !f[5].equals(sign(sess, "file|" + f[1] + "|" + f[2] + "|" + f[3] + "|" + f[4]))) {
        System.out.println("bad request from " + phone[0] + ", session closed");
        return;
      }
      long size = Long.parseLong(f[2]);
      long mtime = Long.parseLong(f[3]);
      String name = new String(HexFormat.of().parseHex(f[4]), StandardCharsets.UTF_8);
      File file = new File(dir, name);
      boolean have = file.isFile() && file.length() == size;
      if (f[0].equals("HAS")) {
        say(out, have ? "HAVE " + sign(sess, "have|" + seq) : "MISSING");
        continue;
      }
      if (name.contains("/") || name.contains("\\") || name.startsWith(".")) {
        System.out.println("refused " + phone[0] + "/" + name + ": bad name");
        say(out, "ERR bad file name");
        continue;
      }
      if (have) {
        say(out, "HAVE " + sign(sess, "have|" + seq));
        continue;
      }
      if (file.exists()) {
        System.out.println("refused " + phone[0] + "/" + name + ": another file has that name");
        say(out, "ERR another file with this name is already on the PC");
        continue;
      }
      dir.mkdirs();
      File part = new File(dir, name + ".part");
      long offset = part.length() <= size ? part.length() : 0;
      say(out, "SEND " + offset);
      byte[] buf = new byte[65536];
      try (OutputStream fout = new FileOutputStream(part, offset > 0)) {
        for (long left = size - offset; left > 0; ) {
          int n = in.read(buf, 0, (int) Math.min(buf.length, left));
          if (n < 0) {
            throw new EOFException("connection closed in " + name);
          }
          fout.write(buf, 0, n);
          left -= n;
        }
      }
      // The MAC covers the whole file, the part kept from before included.
      Mac m = mac(sess);
      m.update(("data|" + seq + "|" + size + "|" + mtime + "|" + f[4] + "|")
          .getBytes(StandardCharsets.UTF_8));
      try (InputStream fin = new FileInputStream(part)) {
        for (int n = fin.read(buf); n > 0; n = fin.read(buf)) {
          m.update(buf, 0, n);
        }
      }
      if (!readLine(in).equals(HexFormat.of().formatHex(m.doFinal()))) {
        part.delete();
        System.out.println("refused " + phone[0] + "/" + name + ": damaged on the way");
        say(out, "ERR damaged on the way, send it again");
        continue;
      }
      Files.move(part.toPath(), file.toPath());
      file.setLastModified(mtime * 1000);
      System.out.println("saved " + phone[0] + "/" + name + " (" + size + " bytes"
          + (offset > 0 ? ", resumed at " + offset : "") + ")");
      say(out, "SAVED " + sign(sess, "saved|" + seq));
    }
  }
}
