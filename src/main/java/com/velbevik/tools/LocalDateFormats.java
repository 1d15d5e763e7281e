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
	      // This uses the platform default locale; only the fallback uses the AppSettings locale.
	      // If the cast fails, format stays null and the fallback applies. If applyPattern throws,
	      // the already-cast format is still returned.
	      format = (SimpleDateFormat) DateFormat.getDateTimeInstance(1, 3);
	      String s = format.toPattern();
	      s = s.replaceAll("([^\\p{Alpha}']|('[\\p{Alpha}]+'))*y+([^\\p{Alpha}']|('[\\p{Alpha}]+'))*", ", ");
	      format.applyPattern(s);
	    } 
	    catch (Exception e) {
	      ExceptionReporter.logException(e, false);
	    } 
	    return (format != null ? format : new SimpleDateFormat("MMM d", AppSettings.getLocale(context)));
	 }

	  /**
	   * The day run and its separators collapse to a space, so "MMM d, y" becomes "MMM y".
	   */
	  public static DateFormat monthYearFormat(Context context) {
	    SimpleDateFormat simpledateformat = null;
	    try {
	      simpledateformat = (SimpleDateFormat) DateFormat.getDateInstance(2, AppSettings.getLocale(context));
	      String s = simpledateformat.toPattern();
	      s = s.replaceAll("([^\\p{Alpha}']|('[\\p{Alpha}]+'))*d+([^\\p{Alpha}']|('[\\p{Alpha}]+'))*", " ").trim();
	      simpledateformat.applyPattern(s);
	    } catch (Exception exception) {
	      ExceptionReporter.logException(exception, false);
	    }
	    if (simpledateformat != null)
	      return simpledateformat;
	    try {
	      return new SimpleDateFormat("MMM yyyy", AppSettings.getLocale(context));
	    } catch (IllegalArgumentException exception) {
	      ExceptionReporter.logException(exception, false);
	      return simpledateformat;
	    }
	  }

	  /**
	   * Uses the LONG style with the year removed, so "MMMM d, y" becomes "MMMM d".
	   */
	  public static DateFormat dayMonthFormat(Context context) {
	    SimpleDateFormat simpledateformat = null;
	    try {
	      simpledateformat = (SimpleDateFormat) DateFormat.getDateInstance(1, AppSettings.getLocale(context));
	      String s = simpledateformat.toPattern();
	      s = s.replaceAll("([^\\p{Alpha}']|('[\\p{Alpha}]+'))*y+([^\\p{Alpha}']|('[\\p{Alpha}]+'))*", "");
	      simpledateformat.applyPattern(s);
	    } catch (Exception exception) {
	      ExceptionReporter.logException(exception, false);
	    }
	    return (simpledateformat != null ? simpledateformat : new SimpleDateFormat("MMM d", AppSettings.getLocale(context)));
	  }

	  public static DateFormat dateFormat(Context context) {
	    try {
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

	  /**
	   * Uses the MEDIUM style with the year removed, so "MMM d, y" becomes "MMM d".
	   */
	  public static DateFormat monthDayFormat(Context context) {
	    SimpleDateFormat format = null;
	    try {
	      format = (SimpleDateFormat) DateFormat.getDateInstance(2, AppSettings.getLocale(context));
	      String s = format.toPattern();
	      s = s.replaceAll("([^\\p{Alpha}']|('[\\p{Alpha}]+'))*y+([^\\p{Alpha}']|('[\\p{Alpha}]+'))*", "");
	      format.applyPattern(s);
	    } 
	    catch (Exception exception) {
	      ExceptionReporter.logException(exception, false);
	    } 
	    return (format != null ? format : new SimpleDateFormat("MMM d", AppSettings.getLocale(context)));
	  }

	  public static SimpleDateFormat  hourMinuteFormat(Context context) {
	    // The quoted colon is a literal, and HH is the 0–23 hour whatever the device's clock
	    // setting.
	    return new SimpleDateFormat("HH':'mm", AppSettings.getLocale(context));
	  }

	  /**
	   * Days are taken modulo 365. A span of a week or more shows only the day count, while
	   * shorter spans use the Joda parts. Joda picks the first suffix when a field equals 1, so 90
	   * minutes prints as "1h30m ".
	   */
	  public static String formatDurationDhms(long l, Context context) {
	    int i = (int)((l / 86400000L) % 365L);
	    
	    if (i > 6) {
	      return context.getString(R.string.decimalValue_d_, new Object[] {
	        Integer.valueOf(i)
	      });
	    } else {
	      return (new PeriodFormatterBuilder()).printZeroNever().appendDays().appendSuffix("d", "d ").printZeroRarelyFirst().appendHours().appendSuffix("h", "h ").printZeroRarelyFirst().appendMinutes().appendSuffix("m", "m ").appendSeconds().appendSuffix("s", "s ").toFormatter().withLocale(AppSettings.getLocale(context)).print((new Period(l)).normalizedStandard());
	    }
	  }

	  /**
	   * Returns "" for 0 minutes, or when flag is set and the value exceeds 90. For example, 45
	   * uses the minute string, 75 gives 1 h and 15 min, and 120 gives "2" followed by the h
	   * string.
	   */
	  public static String formatMinutes(int i, boolean flag, Context context) {
	    String s = "";
	    
	    if ((!flag || i <= 90) && i != 0)
	      if (i < 60) {
	        s = context.getString(R.string.___0f_min, new Object[] {
	          Float.valueOf((float)i)
	        });
	      } else {
	        int j = i % 60;
	        
	        if (j > 0) {
	          s = context.getString(R.string.__decimalValue__h_decimalValue__min, new Object[] {
	            Integer.valueOf(i / 60), Integer.valueOf(j)
	          });
	        } else {
	          s = (new StringBuilder()).append(i / 60).append(context.getString(R.string.h)).toString();
	        } 
	      } 
	    return s;
	  }

	  public static String formatDurationDhm(long l, Context context) {
	    return (new PeriodFormatterBuilder()).printZeroNever().appendDays().appendSuffix("d", "d ").printZeroRarelyFirst().appendHours().appendSuffix("h", "h ").printZeroRarelyFirst().appendMinutes().appendSuffix("m", "m ").toFormatter().withLocale(AppSettings.getLocale(context)).print((new Period(l)).normalizedStandard());
	  }

	  /**
	   * Days are modulo 365, hours modulo 24, and minutes are counted within the hour. Zero parts
	   * are omitted, so 90,000,000 ms gives only the day and hour strings, and under a minute
	   * gives "".
	   */
	  public static String formatElapsed(Context context, long l) {
	    int i = (int)((l / 86400000L) % 365L);
	    int j = (int)((l / 3600000L) % 24L);
	    long k = l % 3600000L / 60000L;
	    
	    return (new StringBuilder()).append(i <= 0 ? "" : (new StringBuilder()).append(context.getString(R.string.decimalValue_d_, new Object[] {
	      Integer.valueOf(i)
	    })).append(" ").toString()).append(j <= 0 ? "" : (new StringBuilder()).append(context.getString(R.string.decimalValue_h_, new Object[] {
	      Integer.valueOf(j)
	    })).append(" ").toString()).append(k <= 0L ? "" : (new StringBuilder()).append(context.getString(R.string.decimalValue__min, new Object[] {
	      Long.valueOf(k)
	    })).toString()).toString();
	  }

	  public static void setReformattedText(String s, SimpleDateFormat simpledateformat, SimpleDateFormat simpledateformat1, TextView textview) {
	    String s1 = reformatDate(s, simpledateformat, simpledateformat1);
	    textview.setText(s1);
	  }

	  /**
	   * When parsing fails, the failure is logged and the input is returned as is, with null or
	   * "null" text becoming "".
	   */
	  public static String reformatDate(String s, SimpleDateFormat simpledateformat, SimpleDateFormat simpledateformat1) {

        try {
          Date date = simpledateformat.parse(s);
          if (date != null) {
            return simpledateformat1.format(date);
          }
        } catch (Exception e1) {
  		   ExceptionReporter.logException(e1, false);
       }
	    return TextUtils2.emptyIfNull(s);
	  }

	  /**
	   * A null pattern or context gives "". dateVal is taken as epoch milliseconds.
	   */
	  public static String formatWithPattern(String pattern, Long dateVal, Context ctx) {
	        SimpleDateFormat dateFormat = null;
			if (pattern != null && ctx != null) {
	            dateFormat = new SimpleDateFormat(pattern, AppSettings.getLocale(ctx));
	        }
	        return (dateFormat == null || pattern == null) ? "" : dateFormat.format(dateVal);
	  }
}
