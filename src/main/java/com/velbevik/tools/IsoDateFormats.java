/*
 * Supplies SimpleDateFormat objects for fixed date and time patterns, all using the locale held in
 * ImageUrls.locale. The public static fields are built once when the class loads, and every caller
 * shares them. Each new... method instead builds a fresh instance per call. getGmtDateFormat hands
 * out one private shared instance after setting its zone to GMT.
 */
package com.velbevik.tools;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import com.velbevik.cdn.ImageUrls;

public final class IsoDateFormats {
  /**
   * 'Z' is quoted text, not a zone. The zone is set to UTC so the text matches the marker.
   */
  public static final SimpleDateFormat isoUtcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", ImageUrls.locale);
  static {
    isoUtcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }
  public static final SimpleDateFormat dateTimeFormat = newDateTimeFormat();
  public static final SimpleDateFormat dateOnlyFormat = newDateOnlyFormat();
  /**
   * Gets its GMT zone only inside getGmtDateFormat, not when it is created.
   */
  private static final SimpleDateFormat gmtDateFormat = newDateOnlyFormat();

  public static final SimpleDateFormat getGmtDateFormat() {
    SimpleDateFormat simpledateformat = gmtDateFormat;
    // The zone is set on each call, and the same object is returned every time, so all callers
    // share its state.
    simpledateformat.setTimeZone(TimeZone.getTimeZone("GMT"));
    return simpledateformat;
  }

  public static SimpleDateFormat newDefaultDateFormat() {
    return newDateOnlyFormat();
  }

  public static SimpleDateFormat newDateOnlyFormat() {
    return new SimpleDateFormat("yyyy-MM-dd", ImageUrls.locale);
  }

  public static SimpleDateFormat newDateTimeFormat() {
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", ImageUrls.locale);
  }

  public static SimpleDateFormat newIsoUtcFormat() {
    // No zone is set here, so this instance formats in the default zone while still writing the
    // literal Z.
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", ImageUrls.locale);
  }

  public static SimpleDateFormat newIsoMillisFormat() {
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", ImageUrls.locale);
  }

  public static SimpleDateFormat newTime24Format() {
    return new SimpleDateFormat("HH:mm", ImageUrls.locale);
  }

  public static SimpleDateFormat newTime12Format() {
    return new SimpleDateFormat("h:mm a", ImageUrls.locale);
  }

  public static SimpleDateFormat newColonDateTimeFormat() {
    // HH gives the 00–23 hour.
    return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", ImageUrls.locale);
  }

  public static SimpleDateFormat newPlainDateFormat() {
    return new SimpleDateFormat("yyyy-MM-dd", ImageUrls.locale);
  }
}
