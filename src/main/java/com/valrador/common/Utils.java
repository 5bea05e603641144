/*
 * Gathers small static helpers: SHA-1 digests of UTF-8 text (as raw bytes, folded into a long, or
 * as hex), password hashing built on them, XML and URL escaping, dotted version comparison, and
 * picking a non-loopback IPv4 address for this host. The only shared state is one lazily created
 * MessageDigest, which makeDigest(byte[]) locks for each call.
 */
package com.valrador.common;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Enumeration;
import java.util.Locale;

public class Utils {

  /**
   * Shared by all digest helpers, so callers must synchronize on it while hashing.
   */
  private static MessageDigest messageDigest;
  private static final Charset UTF8 = Charset.forName("utf-8");

  public static MessageDigest getShaMessageDigest() {
    if (messageDigest == null) {
      try {
        messageDigest = MessageDigest.getInstance("SHA");
      } catch (NoSuchAlgorithmException e) {
      }
    }
    return messageDigest;
  }

  public static boolean mkdirs(File f) {
    return f.isDirectory() || f.mkdirs();
  }

  public static boolean isEmpty(String s) {
    return s == null || s.equals("");
  }

  public static boolean isMac() {
    String os = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
    return os.startsWith("mac os x");
  }

  public static byte[] makeDigest(byte[] input) {
    final MessageDigest md = getShaMessageDigest();

    // MessageDigest keeps internal state, so concurrent digests on the shared instance would mix
    // their input.
    synchronized (md) {
      return md.digest(input);
    }
  }

  public static byte[] getBytes(String s) {
    ByteBuffer buf = UTF8.encode(s);
    // The encoder's backing array may be longer than the encoded text, so only limit() bytes are
    // copied.
    byte[] arr = new byte[buf.limit()];
    System.arraycopy(buf.array(), 0, arr, 0, arr.length);
    return arr;
  }

  public static String newString(byte[] bytes) {
    return UTF8.decode(ByteBuffer.wrap(bytes)).toString();
  }

  /**
   * Folds the 20-byte SHA-1 digest into 64 bits: bytes 0-7 and 8-15 are read as big-endian longs
   * and XORed, and bytes 16-19 are not used. A long that the digest is too short to supply stays
   * 0.
   */
  public static long makeDigest(String input) {
    byte[] inputBytes = getBytes(input);
    byte[] outputBytes = makeDigest(inputBytes);

    // add all 128 bit with xor
    long long1 = 0;
    long long2 = 0;
    ByteBuffer longBuffer = ByteBuffer.wrap(outputBytes);

    if (longBuffer.remaining() >= 8) {
      long1 = longBuffer.getLong();
    }

    if (longBuffer.remaining() >= 8) {
      long2 = longBuffer.getLong();
    }

    return long1 ^ long2;
  }

  public static long makeHash(String input) {
    return Murmur3.hash_x64_64(input);
  }

  public static String makeEncodedDigest(String input) {
    byte[] inputBytes = getBytes(input);
    byte[] outputBytes = makeDigest(inputBytes);

    // encode bytes as hex string
    StringBuilder str = new StringBuilder(outputBytes.length * 2);
    for (byte b : outputBytes) {
      // %02x on a byte prints it unsigned, so (byte) -1 gives "ff", and a SHA-1 digest gives 40
      // chars.
      str.append(String.format("%02x", b));
    }

    return str.toString();
  }

  /**
   * Lowercasing the user first makes "Bob" and "bob" hash the same for one password.
   */
  public static String encodePassword(String user, String password) {
    String encodedUser = makeEncodedDigest(user.toLowerCase(Locale.ENGLISH));
    return makeEncodedDigest(encodedUser + password);
  }

  /**
   * Escapes the five XML special characters, e.g. a<b&c becomes a&lt;b&amp;c.
   */
  public static String forXML(String aText) {
    final StringBuilder result = new StringBuilder();
    final StringCharacterIterator iterator = new StringCharacterIterator(aText);
    char character = iterator.current();
    while (character != CharacterIterator.DONE) {
      if (character == '<') {
        result.append("&lt;");
      } else if (character == '>') {
        result.append("&gt;");
      } else if (character == '\"') {
        result.append("&quot;");
      } else if (character == '\'') {
        result.append("&#039;");
      } else if (character == '&') {
        result.append("&amp;");
      } else {
        //the char is not a special one
        //add it to the result as is
        result.append(character);
      }
      character = iterator.next();
    }
    return result.toString();
  }

  public static InetAddress getInternalInetAddress(InetAddress prevAddress) throws UnknownHostException {
    try {
      // Keeping the previous address while its interface still qualifies keeps the result stable
      // between calls.
      if (prevAddress != null && isValidIfc(NetworkInterface.getByInetAddress(prevAddress))) {
        // use previous value
        return prevAddress;
      }

      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      while (interfaces.hasMoreElements()) {
        NetworkInterface ifc = interfaces.nextElement();

        if (!isValidIfc(ifc)) {
          continue;
        }

        // use this network interface
        InetAddress ia = getIfcIp4(ifc);
        if (ia != null) {
          return ia;
        }
      }
    } catch (SocketException e) {
    }

    // Fallback when no interface has an IPv4 address or enumeration throws SocketException.
    return InetAddress.getLocalHost();
  }

  /**
   * Needs an up, non-loopback, non-virtual interface whose lowercased display name contains none
   * of the listed substrings; it is a plain substring test, so any name containing tun is dropped.
   */
  protected static boolean isValidIfc(NetworkInterface ifc) throws SocketException {
    boolean valid = ifc != null && ifc.isUp() && !ifc.isLoopback() && !ifc.isVirtual();
    if (!valid) {
      return false;
    }

    String name = ifc.getDisplayName();
    if (name != null) {
      name = name.toLowerCase(Locale.getDefault());
    }

    // discard known fake names
    valid = name != null &&
        !name.contains("virtual") &&
        !name.contains("docker") &&
        !name.contains("vmnet") &&
        !name.contains("tun") &&
        !name.contains("vpn");

    return valid;
  }

  protected static InetAddress getIfcIp4(NetworkInterface ifc) {
    Enumeration<InetAddress> iaddr = ifc.getInetAddresses();

    while (iaddr.hasMoreElements()) {
      InetAddress ia = iaddr.nextElement();

      // currently only ip4 supported
      if (ia instanceof Inet4Address) {
        return ia;
      }
    }
    return null;
  }

  /**
   * Compares up to four dotted numeric parts; the same reference or two nulls give 0, null sorts
   * first, and "1.10" vs "1.9" gives 10 - 9 = 1.
   */
  public static int compareVersions(String v1, String v2) {
    if (v1 == v2) {
      return 0;
    }

    if (v1 == null) {
      return -1;
    }

    if (v2 == null) {
      return 1;
    }

    String[] p1 = v1.split("\\."); // split on "."
    String[] p2 = v2.split("\\.");
    for (int i = 0; i < 4; i++) {
      // If one version runs out of parts first, the part counts decide: "1.2" vs "1.2.3" gives 2 -
      // 3 = -1.
      if (p1.length == i || p2.length == i) // version cut
        return p1.length - p2.length;
      int d1 = Integer.valueOf(p1[i]);
      int d2 = Integer.valueOf(p2[i]);
      if (d1 != d2)
        return d1 - d2;
    }
    return 0;
  }

  public static String urlEscape(String param) {
    try {
      // URLEncoder writes spaces as '+', while a literal '+' is already encoded as %2B, so only
      // spaces become %20.
      return URLEncoder.encode(param, "UTF-8").replaceAll("\\+", "%20");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

}
