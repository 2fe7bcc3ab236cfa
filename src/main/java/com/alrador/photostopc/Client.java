/*
 * Sends the phone's media files to a PC over TCP using a line-based protocol signed with
 * HMAC-SHA256, and finds the PC by UDP broadcast. run connects and does a two-way
 * challenge-response login from the shared key, then derives a session key. It asks with HAS about
 * every item, then uses FILE to send only those reported missing, streaming bytes from the offset
 * the server names while computing a MAC over the whole file. One counter numbers every HAS and
 * FILE request in order, and each signed reply must carry that number. discover runs on its own
 * and returns an address for run.
 */
package com.alrador.photostopc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Client {

  /** A file as seen by the phone. Taken from MediaStore, so no filesystem paths are needed. */
  public interface Item {
    String name();
    long size();
    long mtime();
    InputStream open() throws IOException;
  }

  public interface Progress {
    void show(String line);
  }

  /** The server answered, but said no. */
  public static class Refused extends IOException {
    Refused(String why) {
      super(why);
    }
  }

  // ------------------------------------------------------------------
  //   The protocol
  // ------------------------------------------------------------------

  private static String hex(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte x : b) {
      sb.append(String.format(Locale.ROOT, "%02x", x));
    }
    return sb.toString();
  }

  /**
   * Builds a fresh HMAC-SHA256 instance keyed with the given bytes; algorithm or key errors are
   * rethrown as IOException so callers handle a single exception type.
   */
  private static Mac mac(byte[] key) throws IOException {
    try {
      Mac m = Mac.getInstance("HmacSHA256");
      m.init(new SecretKeySpec(key, "HmacSHA256"));
      return m;
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
  }

  private static byte[] utf8(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  private static String sign(byte[] key, String text) throws IOException {
    // Result is always 64 hex characters (32 MAC bytes).
    return hex(mac(key).doFinal(utf8(text)));
  }

  private static String readLine(InputStream in) throws IOException {
    // Reads one byte at a time so nothing past the newline is taken from the shared stream; the
    // newline is dropped, and end of stream in mid-line throws.
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    for (;;) {
      int b = in.read();
      if (b < 0) {
        throw new EOFException("connection closed");
      }
      if (b == '\n') {
        return buf.toString("UTF-8");
      }
      // The size is checked before writing, so a line of up to 2001 bytes is still accepted.
      if (buf.size() > 2000) {
        throw new IOException("answer too long");
      }
      buf.write(b);
    }
  }

  // ------------------------------------------------------------------
  //   The session
  // ------------------------------------------------------------------

  /** Sends everything that the PC does not have yet. Blocks; call this on a background thread. */
  public static String run(String addr, int port, String id, String key,
                           List<Item> files, Progress p) throws IOException {
    // The socket is closed on every exit from this block, including a thrown Refused.
    try (Socket s = new Socket()) {
      s.connect(new InetSocketAddress(addr, port), 5000);
      // Any read waiting longer than 120 s throws SocketTimeoutException, an IOException, so a
      // stalled PC ends the session.
      s.setSoTimeout(120000);
      InputStream in = new BufferedInputStream(s.getInputStream());
      OutputStream out = new BufferedOutputStream(s.getOutputStream(), 65536);

      // ---- 1. Login ----

      byte[] nb = new byte[16];
      // Fresh client nonce of 16 random bytes (32 hex characters), so the server's proof must
      // cover a value chosen for this session.
      new SecureRandom().nextBytes(nb);
      String nc = hex(nb);
      say(out, "HELLO " + id + " " + nc);
      String line = readLine(in);
      if (!line.startsWith("NONCE ")) {
        throw new IOException("this is not photo_drop");
      }
      // Shared transcript "|id|servernonce|clientnonce"; the prefixes "client", "server" and
      // "session" make the three MACs over it differ.
      String t = "|" + id + "|" + line.substring(6) + "|" + nc;
      byte[] keyBytes = utf8(key);
      say(out, "AUTH " + sign(keyBytes, "client" + t));
      line = readLine(in);
      if (line.startsWith("NO ")) {
        throw new Refused(line.substring(3));
      }
      // Any other reply, including OK with a wrong value, means the peer did not prove it holds
      // the key.
      if (!line.equals("OK " + sign(keyBytes, "server" + t))) {
        throw new Refused("The computer that answered doesn't know this "
            + "phone's key. Nothing was sent.");
      }

      // Both sides now know this, and nobody else does.
      byte[] sess = mac(keyBytes).doFinal(utf8("session" + t));
      // Sequence number shared by the HAS and FILE phases; it is incremented before each request,
      // so the first request is 1.
      int seq = 0;

      // ---- 2. What does it already have? ----

      List<Item> missing = new ArrayList<>();
      for (int i = 0; i < files.size(); i++) {
        // Progress is shown every 25 items: i = 0, 25, 50 show "Checking 1", "Checking 26",
        // "Checking 51".
        if (i % 25 == 0) {
          p.show("Checking " + (i + 1) + " of " + files.size() + "...");
        }
        seq++;
        say(out, "HAS " + header(sess, seq, files.get(i)));
        line = readLine(in);
        if (line.equals("MISSING")) {
          missing.add(files.get(i));
        } else if (!line.equals("HAVE " + sign(sess, "have|" + seq))) {
          throw new IOException("unexpected answer: " + line);
        }
      }

      // ---- 3. Send it ----

      List<String> problems = new ArrayList<>();
      // One 256 KiB buffer is reused for every file.
      byte[] buf = new byte[262144];
      int sent = 0;

      for (int i = 0; i < missing.size(); i++) {
        Item it = missing.get(i);
        p.show("Sending " + (i + 1) + " of " + missing.size() + "...\n\n" + it.name());
        InputStream opened;
        try {
          opened = it.open();
        } catch (IOException | RuntimeException e) {
          // An unreadable item is skipped before seq is incremented, so no sequence number is
          // spent on it.
          problems.add(it.name() + ": cannot read it on the phone");
          continue;
        }
        seq++;
        // Closes the file stream on continue and on throw as well.
        try (InputStream fin = opened) {
          say(out, "FILE " + header(sess, seq, it));
          line = readLine(in);
          // ERR here means no data is sent for this file; the loop goes on with the next one.
          if (line.startsWith("ERR ")) {
            problems.add(it.name() + ": " + line.substring(4));
            continue;
          }
          if (line.equals("HAVE " + sign(sess, "have|" + seq))) {
            // It turned out to have arrived already, in the meantime.
            continue;
          }
          if (!line.startsWith("SEND ")) {
            throw new IOException("unexpected answer: " + line);
          }
          long resume = Long.parseLong(line.substring(5));

          // The same mix as the server has, in the same order.
          Mac m = mac(sess);
          m.update(utf8("data|" + seq + "|" + it.size() + "|" + it.mtime()
              + "|" + hex(utf8(it.name())) + "|"));
          long pos = 0;
          int oldPercent = -1;
          while (pos < it.size()) {
            // Never asks for more than the remaining expected size, so a file that has grown is
            // cut at it.size(); a file that is too short reaches end of stream and throws.
            int n = fin.read(buf, 0, (int) Math.min(buf.length, it.size() - pos));
            if (n < 0) {
              throw new IOException(it.name() + " is shorter than Android said");
            }
            m.update(buf, 0, n);
            pos += n;
            if (pos > resume) {
              // Example with resume 300000: chunk one ends at pos 262144 and nothing is written;
              // chunk two ends at 524288, from = 300000 - 262144 = 37856, so 224288 bytes go out,
              // i.e. offsets 300000 to 524287; later chunks clamp from to 0.
              int from = (int) Math.max(0, resume - (pos - n));
              out.write(buf, from, n - from);
            }
            // Long arithmetic keeps 100*pos from overflowing; inside the loop size is above pos,
            // so it is positive.
            int percent = (int) (100 * pos / it.size());
            // Show the percentage for big files only.
            if (it.size() > 20000000 && percent != oldPercent) {
              p.show("Sending " + (i + 1) + " of " + missing.size() + "...\n\n"
                  + it.name() + "\n" + percent + "%");
            }
            oldPercent = percent;
          }
          // The MAC trailer line follows the raw bytes; this flush also pushes out any file data
          // still in the buffer.
          say(out, hex(m.doFinal()));

          line = readLine(in);
          if (line.equals("SAVED " + sign(sess, "saved|" + seq))) {
            sent++;
          } else if (line.startsWith("ERR ")) {
            // The PC reports a problem with this file.
            problems.add(it.name() + ": " + line.substring(4));
          } else {
            throw new IOException("unexpected answer: " + line);
          }
        }
      }

      // No reply to BYE is read.
      say(out, "BYE");

      if (!problems.isEmpty()) {
        StringBuilder msg = new StringBuilder(sent + " sent, " + problems.size()
            + " NOT sent:\n");
        // At most 8 problems are listed, while the count in the first line stays complete.
        for (int i = 0; i < Math.min(8, problems.size()); i++) {
          msg.append("\n").append(problems.get(i));
        }
        return msg.toString();
      }
      // Reached with no problems and nothing sent, so every file was already on the PC.
      if (sent == 0) {
        return "Nothing new.\nThe PC already has all " + files.size() + " files.";
      }
      return "Done, " + sent + (sent == 1 ? " file sent" : " files sent");
    }
  }

  /** The HAS/FILE header line, shared by both. */
  private static String header(byte[] sess, int seq, Item it) throws IOException {
    // The line reads "seq size mtime hexname mac", with the MAC over the pipe-joined form; the
    // name is hex-encoded so spaces or pipes in it cannot break fields, e.g. seq 3, size 1200,
    // mtime 42, "a.jpg" gives "3 1200 42 612e6a7067 " plus 64 hex characters.
    String s = it.size() + "|" + it.mtime() + "|" + hex(utf8(it.name()));
    return seq + " " + s.replace('|', ' ') + " " + sign(sess, "file|" + seq + "|" + s);
  }

  private static void say(OutputStream out, String line) throws IOException {
    // Flushes every line so the server sees it at once.
    out.write(utf8(line + "\n"));
    out.flush();
  }

  // ------------------------------------------------------------------
  //   Finding the PC
  // ------------------------------------------------------------------

  /** Returns the IP address of the PC, or null. Three tries. */
  public static String discover(int port) {
    try (DatagramSocket ds = new DatagramSocket()) {
      ds.setBroadcast(true);
      // Each round waits 800 ms for an answer.
      ds.setSoTimeout(800);
      // Deduplicates targets while keeping order: the global broadcast first, then each active
      // non-loopback interface's broadcast address.
      Set<InetAddress> to = new LinkedHashSet<>();
      to.add(InetAddress.getByName("255.255.255.255"));
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!ni.isUp() || ni.isLoopback()) {
          continue;
        }
        for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
          if (ia.getBroadcast() != null) {
            to.add(ia.getBroadcast());
          }
        }
      }
      byte[] ask = utf8("PHOTO_DROP?");
      // Three rounds, each sending to all targets and then waiting for one datagram; a reply that
      // does not match ends that round's wait early.
      for (int i = 0; i < 3; i++) {
        for (InetAddress a : to) {
          try {
            ds.send(new DatagramPacket(ask, ask.length, a, port));
          } catch (IOException ignored) {
            // this network interface is just dead
          }
        }
        try {
          // Datagrams longer than 64 bytes are cut and then cannot match.
          DatagramPacket dp = new DatagramPacket(new byte[64], 64);
          ds.receive(dp);
          if (new String(dp.getData(), 0, dp.getLength(), StandardCharsets.UTF_8)
              .equals("PHOTO_DROP!")) {
            // The address comes from the packet's sender, not from its payload.
            return dp.getAddress().getHostAddress();
          }
        } catch (SocketTimeoutException ignored) {
          // again from the top
        }
      }
      return null;
    } catch (IOException e) {
      // Failure to open the socket or list interfaces gives null, the same result as no answer.
      return null;
    }
  }
}
