/*
 * Builds locale-aware date and time formats from the platform's DateFormat styles, using a regular
 * expression to cut the year or day field out of their patterns. Durations are formatted as text
 * with Android string resources and Joda-Time period formatters. Any failure while building a
 * format is logged through ExceptionReporter.logException with false, and a fixed-pattern fallback
 * is used instead. reformatDate and setReformattedText reparse text from one format into another
 * and fall back to the input text.
 */
package com.velbevik.tools;

import android.content.Context;
import android.widget.TextView;

import com.tahiti.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormatterBuilder;

public final class LocalDateFormats {

	// The regular expressions strip the year (or day) field together with its separators from the locale pattern.
	public static DateFormat dateTimeFormatNoYear(Context context) {
	    SimpleDateFormat format = null;
	    try {
	      // Long date with short time in the default locale; the context's locale is only used by
	      // the fallback below.
	      format = (SimpleDateFormat) DateFormat.getDateTimeInstance(1, 3);
	      String s = format.toPattern();
	      // Example: a pattern "d MMMM y HH:mm" loses " y " and becomes "d MMMM, HH:mm". If
	      // applyPattern throws, format keeps the unmodified pattern and is still returned,
	      // because the fallback applies only while format is null.
	      s = s.replaceAll("([^\\p{Alpha}']|('[\\p{Alpha}]+'))*y+([^\\p{Alpha}']|('[\\p{Alpha}]+'))*", ", ");
	      format.applyPattern(s);
	    } 
	    catch (Exception e) {
	      ExceptionReporter.logException(e, false);
	    } 
	    return (format != null ? format : new SimpleDateFormat("MMM d", AppSettings.getLocale(context)));
	 }

	  public static DateFormat monthYearFormat(Context context) {
	    SimpleDateFormat simpledateformat = null;
	    try {
	      simpledateformat = (SimpleDateFormat) DateFormat.getDateInstance(2, AppSettings.getLocale(context));
	      String s = simpledateformat.toPattern();
	      // Medium-style pattern with the day run and its separators replaced by one space, then
	      // trimmed: "MMM d, y" becomes "MMM y".
	      s = s.replaceAll("([^\\p{Alpha}']|('[\\p{Alpha}]+'))*d+([^\\p{Alpha}']|('[\\p{Alpha}]+'))*", " ").trim();
	      simpledateformat.applyPattern(s);
	    } catch (Exception exception) {
	      ExceptionReporter.logException(exception, false);
	    }
	    if (simpledateformat != null)
	      return simpledateformat;
	    // Reached only when the platform format could not be obtained or cast.
	    try {
	      return new SimpleDateFormat("MMM yyyy", AppSettings.getLocale(context));
	    } catch (IllegalArgumentException exception) {
	      ExceptionReporter.logException(exception, false);
	      // simpledateformat is still null here, so the caller receives null.
	      return simpledateformat;
	    }
	  }

	  public static DateFormat dayMonthFormat(Context context) {
	    SimpleDateFormat simpledateformat = null;
	    try {
	      simpledateformat = (SimpleDateFormat) DateFormat.getDateInstance(1, AppSettings.getLocale(context));
	      String s = simpledateformat.toPattern();
	      // Unlike dateTimeFormatNoYear, the year and its separators are removed with nothing put
	      // back: a long pattern "MMMM d, y" becomes "MMMM d".
	      s = s.replaceAll("([^\\p{Alpha}']|('[\\p{Alpha}]+'))*y+([^\\p{Alpha}']|('[\\p{Alpha}]+'))*", "");
	      simpledateformat.applyPattern(s);
	    } catch (Exception exception) {
	      ExceptionReporter.logException(exception, false);
	    }
	    return (simpledateformat != null ? simpledateformat : new SimpleDateFormat("MMM d", AppSettings.getLocale(context)));
	  }

	  public static DateFormat dateFormat(Context context) {
	    try {
	      // The fixed pattern below is used only if this throws or returns null.
	      DateFormat dateformat = DateFormat.getDateInstance(1, AppSettings.getLocale(context));
	      if (dateformat != null)
	        return dateformat;
	    } catch (Exception exception) {
	      ExceptionReporter.logException(exception, false);
	    }
	    return new SimpleDateFormat("MMM d yyyy", AppSettings.getLocale(context));
	  }

	  public static DateFormat timeFormat(Context context) {
	    try {
	      DateFormat dateformat = DateFormat.getTimeInstance(3, AppSettings.getLocale(context));
	      if (dateformat != null)
	        return dateformat;
	    } catch (Exception exception) {
	      ExceptionReporter.logException(exception, false);
	    }
	    return new SimpleDateFormat("h:mm a", AppSettings.getLocale(context));
	  }

	  public static DateFormat monthDayFormat(Context context) {
	    SimpleDateFormat format = null;
	    try {
	      format = (SimpleDateFormat) DateFormat.getDateInstance(2, AppSettings.getLocale(context));
	      String s = format.toPattern();
	      // Same year removal as dayMonthFormat but on the medium style, so "MMM d, y" becomes
	      // "MMM d".
	      s = s.replaceAll("([^\\p{Alpha}']|('[\\p{Alpha}]+'))*y+([^\\p{Alpha}']|('[\\p{Alpha}]+'))*", "");
	      format.applyPattern(s);
	    } 
	    catch (Exception exception) {
	      ExceptionReporter.logException(exception, false);
	    } 
	    return (format != null ? format : new SimpleDateFormat("MMM d", AppSettings.getLocale(context)));
	  }

	  public static SimpleDateFormat  hourMinuteFormat(Context context) {
	    return new SimpleDateFormat("HH':'mm", AppSettings.getLocale(context));
	  }

	  public static String formatDurationDhms(long millis, Context context) {
	    int days = (int)((millis / 86400000L) % 365L);
	    
	    // Seven or more days (after wrapping every 365) show only the day count through the string
	    // resource.
	    if (days > 6) {
	      return context.getString(R.string.decimalValue_d_, new Object[] {
	        Integer.valueOf(days)
	      });
	    } else {
	      // Period(long) fills only time fields, and normalizedStandard moves whole 24-hour blocks
	      // into days. Zero days are never printed, milliseconds are dropped, and a value of 1
	      // takes the suffix without a trailing space. Example: 183,845,000 ms normalizes to 2
	      // days 3 hours 4 minutes 5 seconds and prints "2d 3h 4m 5s ".
	      return (new PeriodFormatterBuilder()).printZeroNever().appendDays().appendSuffix("d", "d ").printZeroRarelyFirst().appendHours().appendSuffix("h", "h ").printZeroRarelyFirst().appendMinutes().appendSuffix("m", "m ").appendSeconds().appendSuffix("s", "s ").toFormatter().withLocale(AppSettings.getLocale(context)).print((new Period(millis)).normalizedStandard());
	    }
	  }

	  /**
	   * Returns "" for 0 minutes, or when hideOverNinety is set and the value exceeds 90. For example, 45
	   * uses the minute string, 75 gives 1 h and 15 min, and 120 gives "2" followed by the h
	   * string.
	   */
	  public static String formatMinutes(int minutes, boolean hideOverNinety, Context context) {
	    String s = "";
	    
	    if ((!hideOverNinety || minutes <= 90) && minutes != 0)
	      if (minutes < 60) {
	        s = context.getString(R.string.___0f_min, new Object[] {
	          Float.valueOf((float)minutes)
	        });
	      } else {
	        int minutesPastHour = minutes % 60;
	        
	        if (minutesPastHour > 0) {
	          s = context.getString(R.string.__decimalValue__h_decimalValue__min, new Object[] {
	            Integer.valueOf(minutes / 60), Integer.valueOf(minutesPastHour)
	          });
	        } else {
	          s = (new StringBuilder()).append(minutes / 60).append(context.getString(R.string.h)).toString();
	        } 
	      } 
	    return s;
	  }

	  /**
	   * Same formatter as formatDurationDhms without the seconds field or the seven-day cut-off,
	   * so seconds and milliseconds are dropped.
	   */
	  public static String formatDurationDhm(long millis, Context context) {
	    return (new PeriodFormatterBuilder()).printZeroNever().appendDays().appendSuffix("d", "d ").printZeroRarelyFirst().appendHours().appendSuffix("h", "h ").printZeroRarelyFirst().appendMinutes().appendSuffix("m", "m ").toFormatter().withLocale(AppSettings.getLocale(context)).print((new Period(millis)).normalizedStandard());
	  }

	  public static String formatElapsed(Context context, long millis) {
	    // Each part is taken modulo the next larger unit, and seconds are ignored.
	    int days = (int)((millis / 86400000L) % 365L);
	    int hours = (int)((millis / 3600000L) % 24L);
	    long minutes = millis % 3600000L / 60000L;
	    
	    // A zero part is left out together with its space; 90,000,000 ms gives days 1, hours 1 and
	    // minutes 0, so only the day and hour strings appear, each followed by a space.
	    return (new StringBuilder()).append(days <= 0 ? "" : (new StringBuilder()).append(context.getString(R.string.decimalValue_d_, new Object[] {
	      Integer.valueOf(days)
	    })).append(" ").toString()).append(hours <= 0 ? "" : (new StringBuilder()).append(context.getString(R.string.decimalValue_h_, new Object[] {
	      Integer.valueOf(hours)
	    })).append(" ").toString()).append(minutes <= 0L ? "" : (new StringBuilder()).append(context.getString(R.string.decimalValue__min, new Object[] {
	      Long.valueOf(minutes)
	    })).toString()).toString();
	  }

	  public static void setReformattedText(String text, SimpleDateFormat fromFormat, SimpleDateFormat toFormat, TextView textview) {
	    textview.setText(reformatDate(text, fromFormat, toFormat));
	  }

	  public static String reformatDate(String text, SimpleDateFormat fromFormat, SimpleDateFormat toFormat) {

        try {
          // Parse failures and null results fall through to returning the original text.
          Date date = fromFormat.parse(text);
          if (date != null) {
            return toFormat.format(date);
          }
        } catch (Exception e) {
  		   ExceptionReporter.logException(e, false);
       }
	    // Null, empty or "null" text becomes an empty string; anything else is returned as given.
	    return TextUtils2.emptyIfNull(text);
	  }

	  public static String formatWithPattern(String pattern, Long dateVal, Context ctx) {
	        SimpleDateFormat dateFormat = null;
			if (pattern != null && ctx != null) {
	            dateFormat = new SimpleDateFormat(pattern, AppSettings.getLocale(ctx));
	        }
	        // A null pattern or context yields an empty string instead of a formatted date.
	        return (dateFormat == null || pattern == null) ? "" : dateFormat.format(dateVal);
	  }
}
