/*
 * Static helpers for tolerant text handling: parsing numbers and booleans with defaults, joining
 * and quoting lists, formatting byte sizes, wrapping words, hashing and stripping accents. A
 * shared rule runs through them: isBlank and defaultIfBlank treat null, empty text and the word
 * "null" in any case as missing. Most converters route through them, so missing or unparsable
 * input yields a default instead of an exception. None of the methods keep state between calls.
 */
package com.velbevik.tools;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

import org.json.JSONArray;

public class TextUtils2 {
  public static <T> ArrayList<T> newArrayList(T... aT) {
    ArrayList<T> arraylist = new ArrayList<T>();
    Collections.addAll(arraylist, aT);
    return arraylist;
  }
  public static int compareInts(int i, int j) {
    return Integer.compare(i, j);
  }

  /**
   * Picks the unit by binary thresholds (1024, 1024², and so on) and divides by that power; 1536
   * gives "1.5 Kb". Negative values fall into the first branch and print as bytes.
   */
  public static String formatByteSize(long bytes) {
    if (bytes < 1024L)
      return (new StringBuilder()).append(formatNumber((double) bytes)).append(" byte").toString();
    if (bytes >= 1024L && bytes < 0x100000L)
      return (new StringBuilder()).append(formatNumber((double) bytes / 1024D)).append(" Kb").toString();
    if (bytes >= 0x100000L && bytes < 0x40000000L)
      return (new StringBuilder()).append(formatNumber((double) bytes / 1048576D)).append(" Mb").toString();
    if (bytes >= 0x40000000L && bytes < 0x10000000000L)
      return (new StringBuilder()).append(formatNumber((double) bytes / 1.073741824E9D)).append(" Gb").toString();
    if (bytes >= 0x10000000000L && bytes < 0x4000000000000L)
      return (new StringBuilder()).append(formatNumber((double) bytes / 1.099511627776E12D)).append(" Tb").toString();
    if (bytes >= 0x4000000000000L && bytes < 0x1000000000000000L)
      return (new StringBuilder()).append(formatNumber((double) bytes / 1.125899906842624E15D)).append(" Pb").toString();
    if (bytes >= 0x1000000000000000L)
      return (new StringBuilder()).append(formatNumber((double) bytes / 1.152921504606847E18D)).append(" Eb").toString();
    else
      return String.valueOf(bytes);
  }

  public static String formatNumber(double value) {
    // At most two fraction digits with trailing zeros dropped, so 1.456 gives "1.46" and 2.0 gives
    // "2"; the decimal separator follows the default locale.
    return (new DecimalFormat("#.##")).format(value);
  }

  public static <T> void removeAll(ArrayList<T> list, ArrayList<T> toRemove) {
    if (toRemove.isEmpty())
      return;
    // Declared as Object so list.remove resolves to remove(Object); each element of toRemove
    // deletes only its first match, so [a, a, b] minus [a] leaves [a, b].
    Object item;
    for (Iterator<T> iterator = toRemove.iterator(); iterator.hasNext(); list.remove(item))
      item = iterator.next();

  }

  public static <T> List<T> distinct(List<T> list) {
    // The LinkedHashSet drops repeats by equals while keeping first-seen order.
    return new ArrayList<T>(new LinkedHashSet<T>(list));
  }

  // Breaks the words into lines of roughly 25 characters.
  public static String wrapText(String text) {
    StringTokenizer stringtokenizer = new StringTokenizer(text, " ");
    int wordCount = stringtokenizer.countTokens();
    String words[] = new String[wordCount];
    int j = 0;
    while (stringtokenizer.hasMoreTokens()) {
      words[j] = stringtokenizer.nextToken();
      j++;
    }
    // Every word carries one trailing space, which counts toward line length and stays in the
    // output.
    for (int k = 0; k < wordCount; k++)
      words[k] = (new StringBuilder()).append(words[k]).append(" ").toString();

    StringBuilder stringbuilder = new StringBuilder();
    int lineCount = 1;
    // The limit is lineCount * 25 measured over the whole text so far, newlines included. Three
    // 10-letter words (11 with the space) reach 11, then 22, then 33, which is not below 25, so
    // the third starts a new line.
    for (int i1 = 0; i1 < wordCount; i1++)
      if (stringbuilder.length() + words[i1].length() < lineCount * 25) {
        stringbuilder.append(words[i1]);
      } else {
        // A first word too long for the line stays on the first line with the break after it, so
        // the text never starts with a newline.
        if (i1 == 0) {
          stringbuilder.append(words[i1]);
          stringbuilder.append("\n");
        } else {
          stringbuilder.append("\n");
          stringbuilder.append(words[i1]);
        }
        lineCount++;
      }

    return stringbuilder.toString();
  }

  public static int toInt(Object value, int defaultValue) {
    return toInt(toStringOrEmpty(value), defaultValue);
  }

  public static int toInt(String text, int defaultValue) {
    try {
      if (isBlank(text))
        return defaultValue;
      // No trimming here, so " 5" fails and yields defaultValue.
      return Integer.parseInt(text);
    } catch (Exception exception) {
      return defaultValue;
    }
  }

  public static String toStringOrEmpty(Object obj) {
    return defaultIfBlank(obj != null ? obj.toString() : "", "");
  }

  public static boolean isBlank(String s) {
    // Whitespace-only text and "null" in any case, with or without surrounding spaces, count as
    // blank.
    return s == null || s.trim().length() == 0 || s.equalsIgnoreCase("null") || s.trim().equalsIgnoreCase("null");
  }

  /**
   * Unlike isBlank, whitespace-only input is kept. Only null, "" and "null" text fall back to defaultValue.
   */
  public static String defaultIfBlank(String value, String defaultValue) {
    return value == null || value.length() == 0 || value.equalsIgnoreCase("null") || value.trim().equalsIgnoreCase("null") ? defaultValue : value;
  }

  /**
   * An out-of-range index, a null element, or an empty or "null" value all yield defaultValue.
   */
  public static String getOrDefault(Object values[], int index, String defaultValue) {
    if (values != null && index >= 0 && index <= values.length - 1) {
      Object value = values[index];
      return defaultIfBlank(value != null ? value.toString() : defaultValue, defaultValue);
    } else {
      return defaultValue;
    }
  }

  public static boolean isBlank(Object obj) {
    return obj == null || isBlank(obj.toString());
  }

  public static String nullToMinusOne(String s) {
    return !isBlank(s) ? s : "-1";
  }

  public static double toDouble(String text, double defaultValue) {
    try {
      if (isBlank(text))
        return defaultValue;
      // Double.valueOf trims surrounding whitespace, so " 2.5" parses here although toInt rejects
      // " 5".
      return Double.valueOf(text).doubleValue();
    } catch (Exception exception) {
      return defaultValue;
    }
  }

  public static long toLong(String s) {
    return parseLong(s);
  }

  private static long parseLong(String s) {
    // Blank and unparsable input both give -1, which cannot be told apart from a real "-1".
    if (isBlank(s))
    	return -1L;
    else {
    	long n = -1L;
    	try {
        return Long.parseLong(s);
       } catch (Exception e) {
    	   n = -1L;
       }
    	return n;
    	}
  }
  public static boolean toBoolean(Object obj) {
    String s = "";
    if (obj != null)
      s = obj.toString();
    // Only text equal to "true", ignoring case, gives true.
    if (isBlank(s))
      return false;
    else
      return Boolean.parseBoolean(s);
  }

  public static int[] toIntArray(List<Integer> list) {
    int[] ai = new int[list.size()];
    Iterator<Integer> iterator = list.iterator();
    // A null element throws NullPointerException on unboxing.
    for (int i = 0; i < ai.length; i++)
      ai[i] = iterator.next().intValue();

    return ai;
  }

  public static int toIntOrMinusOne(Object obj) {
    return toInt(obj != null ? obj.toString() : "", -1);
  }


  public static boolean isEmpty(CharSequence charsequence) {
    if (charsequence == null)     return true;
    else{
    	return isBlank(charsequence.toString());
    }
  }

  public static double parseDoubleStrict(String text, double defaultValue) {
    if (isBlank(text))    	return defaultValue;
    else
      return Double.valueOf(text).doubleValue();
  }

  public static String[] toStringArray(List list) {
    int i = list.size();
    String as[] = new String[i];
    for (int j = 0; j < as.length; j++) {
      Object obj = list.get(j);
      if (obj != null) {
        // Null elements and "null" text become empty strings; whitespace-only text is kept.
        as[j] = defaultIfBlank(obj.toString(), "");
      } else {
        as[j] = "";
      }
    }

    return as;
  }

  public static String emptyIfNull(String s) {
    return defaultIfBlank(s, "");
  }

  public static String join(List list) {
    if (list == null) {
      return "";
    } else {
      StringBuilder stringbuilder = new StringBuilder();
      for (int i = 0; i < list.size(); i++) {
        // Elements go through StringBuilder.append, so a null element appears as "null".
        stringbuilder.append(list.get(i));
        if (i < list.size() - 1)
          stringbuilder.append(",");
      }

      return stringbuilder.toString();
    }
  }

  public static String join(JSONArray jsonarray) {
    if (jsonarray == null || jsonarray.length() <= 0)
     return "";
    StringBuilder stringbuilder = new StringBuilder();
    for (int i = 0; i < jsonarray.length(); i++) {
      // optInt gives 0 for entries that cannot become an int, so ["3", "x"] joins as "3,0".
      stringbuilder.append(jsonarray.optInt(i));
      if (i < jsonarray.length() - 1)
        stringbuilder.append(",");
    }

    return stringbuilder.toString();
  }

  public static String join(int ai[]) {
    StringBuilder stringbuilder = new StringBuilder();
    for (int i = 0; ai != null && i < ai.length; i++) {
      stringbuilder.append(ai[i]);
      if (i < ai.length - 1)
        stringbuilder.append(",");
    }

    return stringbuilder.toString();
  }

  public static String joinSpaces(Object values[]) {
    StringBuilder stringbuilder = new StringBuilder();
    for (int i = 0; values != null && i < values.length; i++) {
      stringbuilder.append(values[i]);
      if (i < values.length - 1)
        stringbuilder.append(" ");
    }

    return stringbuilder.toString();
  }


  public static boolean allBlank(String as[]) {
    if (as != null && as.length > 0)
      for (int i = 0; i < as.length; i++)
        if (!isBlank(as[i]))
          return false;

    // A null or empty array counts as all blank.
    return true;
  }

  public static boolean isEmptyList(List list) {
    return list == null || list.size() <= 0;
  }


  public static ArrayList<Integer> parseIntList(String text, ArrayList<Integer> arraylist) {
    // Null text gives null, while blank text gives an empty list.
    if (text == null)
      return null;
    ArrayList<Integer> values;
    values = new ArrayList<Integer>();
    try {
      values.clear();
      if (!isBlank(text)) {
      	String as[] = text.split(",");
      	// Integer.valueOf does not trim, so "1, 2" stops at the space and returns [1].
      	for (String entry : as)
      		values.add(Integer.valueOf(entry));
      }
    } catch (Exception exception) {
      // keeps the values parsed before the first invalid entry
    }
    return values;
  }

  public static <T> String toQuotedList(List<T> list) {
    try {
      StringBuilder stringbuilder = new StringBuilder();
      for (int i = 0; i < list.size(); i++) {
        stringbuilder.append("'");
        stringbuilder.append(list.get(i).toString());
        stringbuilder.append("'");
        if (i < list.size() - 1)
            stringbuilder.append(",");
      }
      return stringbuilder.toString();
    } catch (Exception exception) {
      // A null list or null element ends up here and returns null instead of partial text.
      return null;
    }
  }

  public static void clearArray(String[] as) {
    if (as != null)
      Arrays.fill(as, null);
  }

  public static String randomUuid() {
    return UUID.randomUUID().toString();
  }

  public static String capitalize(String s) {
    // Single-character and blank strings are returned unchanged: "ab" gives "Ab" but "a" stays
    // "a".
    try {
      if (!isBlank(s) && s.length() >= 2)
        return (new StringBuilder()).append(Character.toUpperCase(s.charAt(0))).append(s.substring(1)).toString();
    } catch (Exception exception) {
    }
    return s;
  }

  public static <E> E getItem(int index, List<E> list) {
    if (index >= 0 && list != null && index < list.size())
      return list.get(index);
    else
      return null;
  }

  public static int md5HashCode(String s) {
    try {
      MessageDigest messagedigest = MessageDigest.getInstance("MD5");
      messagedigest.update(s.getBytes(StandardCharsets.UTF_8));
      // Signum 1 makes the 128-bit digest a positive number; intValue then keeps only its low 32
      // bits, which may be negative.
      BigInteger biginteger = new BigInteger(1, messagedigest.digest());
      return biginteger.intValue();
    } catch (Exception exception) {
      // Any failure, such as MD5 being unavailable, falls back to String.hashCode.
      return s.hashCode();
    }
  }

  public static String stripAccents(String s) {
    if (isBlank(s)) {
      return "";
    } else {
      // NFD splits a letter such as é into e plus a combining accent, which the next line removes,
      // so "café" becomes "cafe".
      s = Normalizer.normalize(s, Normalizer.Form.NFD);
      s = s.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
      return s;
    }
  }

  public static String stripTrailingSlash(String s) {
    // Removes one slash only: "a//" becomes "a/".
    return s != null && s.length() > 0 && s.charAt(s.length() - 1) == '/' ? s.substring(0, s.length() - 1) : s;
  }

  public static <T> int sizeOf(List<T> list) {
    if (list != null)
      return list.size();
    else
      return 0;
  }

  public static String toQuotedJoin(ArrayList<String> arraylist) {
    StringBuilder stringbuilder = new StringBuilder();
    for (Iterator<String> iterator = arraylist.iterator(); iterator.hasNext();) {
      String s = iterator.next();
      stringbuilder.append("'");
      stringbuilder.append(s);
      stringbuilder.append("',");
    }

    // Each value is written as 'value', and the final comma is cut: ["a", "b"] gives "'a','b'",
    // and an empty list gives an empty string.
    return substringBeforeLast(",", stringbuilder.toString());
  }

  public static String substringBeforeLast(String separator, String text) {
    if (text != null && text.length() > 0 && separator.length() > 0 && text.length() > 1) {
      int index = text.lastIndexOf(separator);
      // The separator must sit past index 0; text without it, or starting with it, is returned
      // unchanged, while (",", "a,b,") gives "a,b".
      if (index > 0 && index < text.length())
        return text.substring(0, index);
    }
    return text;
  }

  public static String toQuotedJoin(String[] asString) {
	    StringBuilder stringbuilder = new StringBuilder();
	    
	    // A null array gives an empty string.
	    if(null != asString) {
		    for (String s : asString) {
		        stringbuilder.append("'");
		        stringbuilder.append(s);
		        stringbuilder.append("',");
		    }
	    }
	    return substringBeforeLast(",", stringbuilder.toString()); 
  }

  public static boolean isEmptyList(JSONArray jsonarray) {
    return jsonarray == null || jsonarray.length() == 0;
  }


  /**
   * Returns the smallest power of two not below value: 5 gives 8, 8 gives 8, and anything up to 1
   * gives 1.
   */
  public static int nextPowerOfTwo(int value) {
    int power;
    for (power = 1; power < value; power <<= 1);
    return power;
  }

  public static <T> int compareNullable(T first, T second) {
    if (first == null && second == null)
      return 0;
    // Only nullness is compared: null sorts before non-null, and two non-null values always
    // compare equal.
    return second == null ? 1 : (first == null ? -1 : 0);
  }

  public static String generateId() {
    return randomUuid();
  }
}
