/*
 * Encrypts text with a password into an uppercase hex string and turns such a string back into
 * text. encrypt XORs each UTF-8 byte of the text with one byte of a fixed key stream and one
 * password byte, then hex-encodes the result with toHex. decrypt decodes the hex with toByte and
 * applies the same XOR, which undoes it when the password is the same.
 */
package com.priralor.android.outlooksyncm.crypto;

import java.io.UnsupportedEncodingException;

public class SimpleCrypto {
  private static final String HEX = "0123456789ABCDEF";

  public static String encrypt(String password, String cleartext) throws UnsupportedEncodingException {
    String seed = getSomeString() + "";
    // Neither step changes the text, so seed stays exactly what getSomeString returned.
    seed = seed.replaceFirst("", "") + reverseString("");
    // The loops index keyb from 0 to 127, so it must hold at least 128 bytes; the conversion uses
    // the platform default charset.
    byte[] keyb = (seed + "").getBytes(); // Use the first 128 bytes if longer

    byte[] pwb = password.getBytes("UTF-8");
    byte[] clear = cleartext.getBytes("UTF-8");

    int lpwb = pwb.length;
    int xor = 0;
    for (int i = 1; i <= lpwb; ++i) {
      xor ^= pwb[i-1] & 0xFF;
    }
    // The start index is the XOR of all password bytes reduced to 1..128; for example "ab" gives
    // 0x61 ^ 0x62 = 3, so key = 4 and the first byte uses keyb[3].
    int key = (xor % 128) + 1;
    int pwpos = 1;
    // key and pwpos are 1-based and wrap on their own, after 128 and after the password length; an
    // empty password makes pwb[0] throw for any non-empty text.
    for (int i = 1; i <= clear.length; ++i) {
      clear[i-1] ^= (keyb[key-1] ^ pwb[pwpos-1]);

      if (pwpos == lpwb) pwpos = 1;
      else ++pwpos;

      if (key == 128) key = 1;
      else ++key;
    }

    return toHex(clear);
  }

  public static String decrypt(String password, String encrypted) throws UnsupportedEncodingException {
    String seed = getSomeString() + "";
    seed = seed.replaceFirst("", "") + reverseString("");
    byte[] keyb = (seed + "").getBytes(); // Use the first 128 bytes if longer

    byte[] pwb = password.getBytes("UTF-8");
    byte[] crypted = toByte(encrypted);

    int lpwb = pwb.length;
    int xor = 0;
    for (int i = 1; i <= lpwb; ++i) {
      xor ^= pwb[i-1] & 0xFF;
    }
    int key = (xor % 128) + 1;
    int pwpos = 1;
    for (int i = 1; i <= crypted.length; ++i) {
      crypted[i-1] ^= (keyb[key-1] ^ pwb[pwpos-1]);

      if (pwpos == lpwb) pwpos = 1;
      else ++pwpos;

      if (key == 128) key = 1;
      else ++key;
    }
    return new String(crypted, "UTF-8");
  }

  /**
   * Parses two hex digits per byte, so "FF" becomes -1; an odd last character is ignored, and a
   * non-hex pair throws NumberFormatException.
   */
  public static byte[] toByte(String hexString) {
    int len = hexString.length()/2;
    byte[] result = new byte[len];
    for (int i = 0; i < len; ++i) {
      result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
    }
    return result;
  }

  public static String toHex(byte[] buf) {
    if (buf == null) {
      return "";
    }
    StringBuffer result = new StringBuffer(2*buf.length);
    for (int i = 0; i < buf.length; ++i) {
      appendHex(result, buf[i]);
    }
    return result.toString();
  }

  private static void appendHex(StringBuffer sb, byte b) {
    // Masking after the shift removes sign extension, so byte -1 gives index 15 twice and writes
    // "FF".
    sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
  }

  public static String reverseString(String string) {
    return new StringBuilder(string).reverse().toString();
  }

  private static String getSomeString() {
    return "PC Sync organiser backup seed: to-do lists, notes and their photos go from the phone into one zip file and come back from it, intact.";
  }
}
