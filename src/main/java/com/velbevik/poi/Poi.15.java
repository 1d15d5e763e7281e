package com.velbevik.poi;

import android.content.Context;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.model.DateRangeType;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.StringFormatter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.util.UrlUtil;
import com.velbevik.view.fragment.pricing.PriceHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class Poi extends org.mapsforge.a.a.a_2 {
    public int id;
	public int mtripId;
    public String description;
	public String symbol;

    public int pictureId;
    public int distance2;
	
	public int mainColor;
	public int cityId2;
	public String type;
	private String citySku;
	public int subjectId;
	public float rating = 1;
	public int priceRange = 0;
	public boolean featured;
	public boolean usedInTrip;
	public boolean isActive;
	public String yelpFlag, cityArea, municipality;
	
    public String name, phone, homepage, label, categoryName, picture,
			address, country, description2;

	public int creatorId;

	private String cachedDescription;
	public String cachedSummary;
	private String cachedPriceText;
	private String cachedOpeningHours;
	private ArrayList<OperationHours> items;
	private ArrayList<PriceCategory> linkedItems;
	public boolean favorite;

	public final String getDescription() {
		try {
			if (cachedDescription != null)
				return cachedDescription;

			// The description is cached only once something is assigned. If label, municipality
			// and address are all blank, null is returned and recomputed on every call.
			boolean hasLabel = !TextUtils2.isBlank(label), hasMunic = !TextUtils2.isBlank(municipality), hasAddress = !TextUtils2.isBlank(address), hasDescription = hasLabel || hasMunic || hasAddress;
			if (hasDescription) {
				final String arg = TextUtils2.isBlank(address) ? "" : TextUtils2.emptyIfNull(address);
				if(!TextUtils2.isBlank(arg)){
					if (hasLabel && hasMunic) {
						// For example, address "1 Main St", label "Museum" and municipality
						// "Paris" give "1 Main St<br>Museum - Paris".
						cachedDescription = arg + "<br>" + label + " - " + municipality;
					} else if (hasLabel) {
						cachedDescription = arg + "<br>" + label;
					} else if (hasMunic) {
						cachedDescription = arg + ", " + municipality;
					} else {
						cachedDescription = arg;
					}
				}else{
					if (hasLabel && hasMunic) {
						cachedDescription = label + " - " + municipality;
					}else if(hasLabel){
						cachedDescription = label;
					} else if (hasMunic) {
						cachedDescription = municipality;
					}
				}
			}
		} catch (Exception e) {
			cachedDescription = "";
			ExceptionReporter.logException(e, false);
		}
		return cachedDescription;
	}
	public final String getPriceText(DatabaseAccess db, Context context) {
		// Without a db or context nothing is loaded, and whatever is cached, possibly null, is
		// returned.
		if(db == null || context == null)
			return cachedPriceText;
		try {
			if (cachedPriceText != null)
				return cachedPriceText;

			if (db != null && (linkedItems == null || linkedItems.isEmpty()))
				linkedItems = PriceCategory.loadForPoi(mtripId, db);
			
	        CurrencyInfo currency = CurrencyInfo.getSelectedCurrency(db);
			// If no categories load, the loop never runs and the text stays null, so the next call
			// queries again.
			for (PriceCategory item : linkedItems) {
				if(cachedPriceText == null){
					cachedPriceText = "";
				}
				// A negative price shows only the name, with no separator or newline.
				if(item.price < 0){
					cachedPriceText += item.name;
				} else if (item.price == 0) {
					cachedPriceText += item.name;
					cachedPriceText += ": " + context.getString(com.tahiti.R.string.Free);
					cachedPriceText += "\n";
				} else {
					cachedPriceText += item.name;
					cachedPriceText += ": " + TripHelper.formatPriceWithConversion(item.price, currency, db);
					cachedPriceText += "\n";
				}
			}
		
		} catch (Exception e) {
			cachedPriceText = "";
			ExceptionReporter.logException(e, false);
		}

		return cachedPriceText;
	}

	public final CharSequence formatPriceList(PriceHelper priceHelper, DatabaseAccess db){
		return TripHelper.formatPriceCategories(PriceCategory.getMaxPrice(db, this.mtripId), priceHelper);
	}

	/** Short Description */
	public final String getShortDescription(DatabaseAccess db) {
		try {
			final StringBuilder builder = new StringBuilder();
			// Reads db.context, so a null db lands in the catch and the method returns null.
			final String summaryOpeningHours = getOpeningHours(db, db.context);
			if (summaryOpeningHours != null && summaryOpeningHours.length() > 0) {
				builder.append(summaryOpeningHours.trim());
				
				String summary = TextUtils2.isBlank(builder.toString())  ? "" : builder.toString();
				 if(builder.toString().endsWith("\n")) 
					try{
						 summary =  summary.substring(0, summary.lastIndexOf("\n"));
					}catch(Exception e){
						ExceptionReporter.logException(e, false);
					}
					
				return summary;
			}
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
		return null;
	}
	
	/** Short opening */
	public final String getOpeningHours(DatabaseAccess db, Context context) {
		// Runs before the null checks, so loading is attempted even when this method then returns
		// "" for a missing db or context.
		loadOpeningHours(null, null, db);
		if(db == null || context == null ||  items == null || items.isEmpty())
			return "";
		try {
			if (cachedOpeningHours != null)
				return cachedOpeningHours;
			
			StringBuilder builder = new StringBuilder();
			// Sorts the cached list in place, so later readers of items see the sorted order.
			Collections.sort(items);
			DateFormat formatter = LocalDateFormats.monthDayFormat(db.context);
			Calendar c = Calendar.getInstance();
			String locale = AppSettings.getLocale(context).getLanguage();
			String allYear = "";
			String onDates = "";
			String daysClosed2 = "";
			// Output order: open hours, closed free-text and period lines, then all-year lines,
			// then closed dates followed by the "Closed" label, then the remaining closed days.
			for (int i = 0; items != null && i < items.size(); i++) {
				
				OperationHours hour = items.get(i);
				if (hour.isOpen()) {
					// Coupon hours get no trailing newline, unlike the other open hours.
					if ("coupon".equalsIgnoreCase(type))
						builder.append(StringFormatter.formatCouponHours(context, hour, locale));
					else
						builder.append(StringFormatter.formatOperationHour(context, hour, locale)+"\n");
				} else {
					if(hour.isFreeText()) {
						if (TextUtils2.isBlank(hour.freeText) == false){
							builder.append(hour.freeText);
							builder.append("\n");
						}
					} else{
						if (hour.rangeType == DateRangeType.FOR_PERIOD) {
							builder.append(StringFormatter.formatOperationHour(context, hour, locale));
							builder.append("\n");
						} else if(hour.rangeType == DateRangeType.ON_DATE) {
							c.setTime(hour.onDate);
							String grandDay = StringFormatter.formatOpeningDay(db.context, hour);
							if (TextUtils2.isBlank(grandDay))
								onDates += formatter.format(hour.onDate) + ", ";
							else 
								daysClosed2 += StringFormatter.formatOperationHour(context, hour, locale) + ", ";
						} else if(hour.rangeType == DateRangeType.ALL_YEAR) {
							allYear += StringFormatter.formatOperationHour(context, hour, locale);
						}
					}
				}

			}
			String opSt = builder.toString();
			// Drops one trailing newline so the sections added below begin on their own line
			// without leaving a blank one.
			if(opSt.lastIndexOf("\n")!=-1&&opSt.lastIndexOf("\n")==(opSt.length()-1)){
				builder = new StringBuilder(builder.substring(0, opSt.lastIndexOf("\n")));
			}
			if (allYear.length() > 0) {
				if (builder.length() > 0)
					builder.append("\n");
				builder.append(allYear);
				builder.append("\n");
			}
			
			// Removes the last ", ", for example "Jan 1, Dec 25, " becomes "Jan 1, Dec 25".
			if (onDates.length() > 2) {
				onDates = onDates.substring(0, onDates.length() - 2);
			}
			if (onDates.length() > 0) {
				builder.append("\n");
				builder.append(onDates);
				builder.append(": ");
				builder.append(db.context.getString(com.tahiti.R.string.Closed));
			}
			
			if (daysClosed2.length() > 2) 
				daysClosed2 = daysClosed2.substring(0, daysClosed2.length() - 2);
			if (daysClosed2.length() > 0) 
				builder.append(daysClosed2);
			cachedOpeningHours = builder.toString();
			
		} catch (Exception e) {
			cachedOpeningHours = "";
			ExceptionReporter.logException(e, false);
		}
		return cachedOpeningHours;
	}
	
	/**
	 * Nulling the lists forces the next price or opening-hours call to reload from the database.
	 * The public description field is cleared too.
	 */
	public final void clearCache(){
		if(items != null){
			items.clear();
			items = null;
		}
		if(linkedItems != null){
			linkedItems.clear();
			linkedItems = null;
		}
		description = null;
		cachedDescription = null;
		cachedSummary = null;
		cachedPriceText = null;
		cachedOpeningHours = null;
	}
	
	public final String getFormattedCode() {
		return UrlUtil.extractHost(homepage, true);
	}
	
	public final String getTelUri(){
		return "tel:" + phone;
	}
	
	public final boolean isAvailableFor(int userId){
		// A non-positive creator or user id makes the entry available to everyone. Otherwise the
		// ids must match, so creator 5 and user 7 gives false.
		return creatorId <= 0 || userId <= 0 || (creatorId == userId);
	}
	
	/**
	 * The values are positional. Booleans go in as 1 or 0, except isActive, which stays a Boolean.
	 */
	public final Object[] getValues() {
		return new Object[]  {
			    id,
			    name,
			    rating,
			    picture,
			    priceRange,
			    categoryName,
			    country,
				usedInTrip ? 1 : 0,
			    subjectId,
			    mtripId,
                favorite ? 1 : 0,
			    cityArea,
			    municipality,
				featured ? 1 : 0,
				symbol,
				isActive,
			    yelpFlag,
			    type,
			    pictureId,
			    distance2,
			    mainColor,
			    citySku};
	}

	public final MarkerOptions toMarkerOptions(BitmapDescriptor bitmap, boolean usePicture)  {
		// Snippet fields are comma separated and read by position, with -1 fixed in the sixth
		// slot. A comma inside the picture or name adds an extra field.
		return new com.google.android.gms.maps.model.MarkerOptions().
				position(new LatLng(this.getLatitude(), this.getLongitude())).
				icon(bitmap).
				snippet(id + "," + rating + "," + subjectId + "," + mainColor + "," + symbol + ",-1," + (usePicture ? picture : name) + "," + mtripId).
				title(name);
	}

	public static String getSelectColumns() {
		return " ZSUBJECT.ZIDMTRIP AS  ZSUBJECT_ZIDMTRIP";
	}

	public static final class DateFlag {
		final boolean flag;
		final Date date;
	
		public DateFlag(boolean flag, Date date){
			this.flag = flag;
			this.date = date;
		}
	}
	
	public final HashMap<Date, Boolean> dateFlags = new HashMap<Date, Boolean>();
	
}
