/*
 * Fills the accommodation detail views from record fields and JSON traveler data, and carries out
 * the share, report and menu actions of a point-of-interest screen. bindAccommodationInfo is the
 * main binding entry: it shows or hides each label and value by whether its field is blank, hands
 * tags to fillTags and benefits and cancellation text to bindBaggageInfo, and builds the traveler
 * table through addTravellerHeader and addTravellerInfo. handleShareAction and sendPoiReport do
 * their database work in a BackgroundTask's compute() and act on the outcome in onResult.
 * handleMenuItem reacts to the entries chosen in ReportPoiErrorDialog. Every member is static and
 * the class keeps no state between calls.
 */
package com.velbevik.view.fragment.poi;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.flexbox.FlexboxLayout;
import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.background.ShareTask;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.model.InfoSection;
import com.velbevik.poi.CityQueries;
import com.velbevik.poi.Poi;
import com.velbevik.poi.PoiSuggestion;
import com.velbevik.poi.TravelerInfo;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.share.ShareHelper;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.items.BorderItemCardView;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.dialog.PhotoSourceDialog;
import com.velbevik.view.fragment.dialog.UserMessageDialog;
import com.velbevik.view.item.RecordFields;
import com.velbevik.view.web.HtmlHelper;
import com.tahiti.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class PoiDetailHelper {

    /**
     * Rebuilds the tag chips from one string whose items are joined by the "---###---" separator,
     * sorted alphabetically. For example "Wifi---###---Bar" gives two chips, "Bar" then "Wifi". A
     * blank string or hideView hides the layout instead.
     */
    public static void fillTags(FlexboxLayout tagsLayout, String tags, boolean hideView) {
        // Old chips are removed first so that binding the same layout again does not stack tags.
        if (tagsLayout.getChildCount() > 0) {
            tagsLayout.removeAllViews();
        }
        if (hideView) {
            tagsLayout.setVisibility(View.GONE);
        } else if (!TextUtils2.isBlank(tags)) {
            // Arrays.asList gives a fixed-size list, and Collections.sort can still reorder it in
            // place because sorting does not change its size.
            List<String> items = Arrays.asList(tags.split("---###---"));
            Collections.sort(items);
            for (String itemName : items) {
                // The chip is inflated with attachToRoot false so that the addView below attaches
                // it exactly once.
                TextView newItem = (TextView) LayoutInflater.from(tagsLayout.getContext()).inflate(R.layout.voyage_transport_acco_tag_items, tagsLayout, false);
                newItem.setText(itemName);
                tagsLayout.addView(newItem);
            }
            tagsLayout.setVisibility(View.VISIBLE);
        } else {
            tagsLayout.setVisibility(View.GONE);
        }
    }


    /**
     * For each non-blank text, both its title and its value view become visible and the value gets
     * the text. A blank text leaves its pair as it is. The baggage allowance, benefits and
     * cancellation condition each map to one such pair.
     */
    public static void bindBaggageInfo(String baggageAllowance, String benefits, String cancellationCondition, View contentView) {
        boolean hasInfos = false;

        if (!TextUtils2.isBlank(baggageAllowance)) {
            hasInfos = true;
            View infoTitleItem = contentView.findViewById(R.id.baggageAllowanceTitleTV);
            infoTitleItem.setVisibility(View.VISIBLE);
            TextView infoContentItem = (TextView) contentView.findViewById(R.id.baggageAllowanceTV);
            infoContentItem.setVisibility(View.VISIBLE);
            infoContentItem.setText(baggageAllowance);
        }
        if (!TextUtils2.isBlank(benefits)) {
            hasInfos = true;
            View infoTitleItem = contentView.findViewById(R.id.benefitsTitleTV);
            infoTitleItem.setVisibility(View.VISIBLE);
            TextView infoContentItem = (TextView) contentView.findViewById(R.id.benefitsTV);
            infoContentItem.setVisibility(View.VISIBLE);
            infoContentItem.setText(benefits);

        }
        if (!TextUtils2.isBlank(cancellationCondition)) {
            hasInfos = true;
            View infoTitleItem = contentView.findViewById(R.id.cancellationConditionsTitleTV);
            infoTitleItem.setVisibility(View.VISIBLE);
            TextView infoContentItem = (TextView) contentView.findViewById(R.id.cancellationConditionsTV);
            infoContentItem.setVisibility(View.VISIBLE);
            infoContentItem.setText(cancellationCondition);
        }

        // hasInfos decides the visibility of the whole block. For example, with "", "" and a
        // cancellation text, only the cancellation pair is set and the block stays visible.
        if (!hasInfos) {
            View titleItem = contentView.findViewById(R.id.flighUserInfoLL);
            titleItem.setVisibility(View.GONE);
        } else {
            View titleItem = contentView.findViewById(R.id.flighUserInfoLL);
            titleItem.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Parses details as a JSON object and adds one colored chip per entry of other_user_infos that
     * has a non-blank first_name. The chip color comes from label_color through parseColorOr, with
     * lightGreyColor as the fallback. hideView or blank details hide the layout.
     */
    public static void fillTravelerTags(FlexboxLayout tagsLayout, String details, boolean hideView) {
        if (tagsLayout.getChildCount() > 0) {
            tagsLayout.removeAllViews();
        }
        if (hideView) {
            tagsLayout.setVisibility(View.GONE);
        } else if (!TextUtils2.isBlank(details)) {
            try {
                Context context = tagsLayout.getContext();
                int defaultColor = ContextCompat.getColor(context, R.color.lightGreyColor);
                int allTravelersColor = ContextCompat.getColor(context, R.color.darkGreyColor);
                JSONObject detailJson = new JSONObject(details);
                JSONArray others = detailJson.optJSONArray("other_user_infos");
                // A single "All" tag replaces the per-traveler tags when the booking covers every traveler.
                if (detailJson.optBoolean("active_for_every_traveler") && !TextUtils2.isBlank(others)) {
                    tagsLayout.addView(createTagView(CommonUtils.fromHtmlWithTabs(HtmlHelper.strong(context.getString(R.string.All_tag)), false, null), allTravelersColor,
                            tagsLayout, context));
                } else {
                    // The null check in the loop condition also covers a details object that has
                    // no other_user_infos array.
                    for (int i = 0; others != null && i < others.length(); i++) {
                        // An entry that is not a JSON object comes back as null. The exception
                        // that follows ends the loop and goes to the catch below, which keeps the
                        // chips added so far.
                        JSONObject other = others.optJSONObject(i);
                        String firstName = other.optString("first_name");
                        if (!TextUtils2.isBlank(firstName)) {
                            tagsLayout.addView(createTagView(CommonUtils.fromHtmlWithTabs(HtmlHelper.strong(firstName), false, null),
                                    CommonUtils.parseColorOr(other.optString("label_color"), defaultColor), tagsLayout, context));
                        }
                    }
                }
            } catch (Exception e) {
                // A parse failure is only logged, and the layout is still made visible with
                // whatever chips were added before the failure.
                ExceptionReporter.logException(e, false);
            }
            tagsLayout.setVisibility(View.VISIBLE);
        } else {
            tagsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates one card chip, puts the styled text into its contentTV and uses the given color as
     * the card background. The chip is returned unattached so the caller adds it to the container.
     */
    private static View createTagView(Spanned info, int selectedItemColor, ViewGroup container, Context context) {


        BorderItemCardView view = (BorderItemCardView) LayoutInflater.from(context).inflate(R.layout.trip_list_fragment_other_user_row_items, container, false);
        TextView textView = (TextView) view.findViewById(R.id.contentTV);
        textView.setText(info);
        view.setCardBackgroundColor(selectedItemColor);
        return view;
    }


    /**
     * Inflated without a parent and then added to the table, so the header sits above the rows
     * that are appended after it.
     */
    private static void addTravellerHeader(TableLayout table) {
        View header = View.inflate(table.getContext(), R.layout.guide_html_poi_activity_accomodation_type_traveller_items_header, null);
        table.addView(header);
    }

    /**
     * Adds the main traveler row, which has only a value. A null value shows as empty text.
     */
    private static void addTravellerValueRow(String price, TableLayout table) {
        View view = View.inflate(table.getContext(), R.layout.guide_html_poi_activity_accomodation_type_traveller_items_row_main, null);
        TextView valueTextView = (TextView) view.findViewById(R.id.valueTV);
        valueTextView.setText(TextUtils2.emptyIfNull(price));
        table.addView(view);
    }

    /**
     * Adds a secondary traveler row that pairs an icon glyph with its value. Null icon or value
     * show as empty text.
     */
    private static void addTravellerRow(String price, String icon, TableLayout table) {
        View view = View.inflate(table.getContext(), R.layout.guide_html_poi_activity_accomodation_type_traveller_items_row, null);
        TextView iconTextView = (TextView) view.findViewById(R.id.iconTravelTV);
        iconTextView.setText(TextUtils2.emptyIfNull(icon));
        TextView priceTextView = (TextView) view.findViewById(R.id.valueTV);
        priceTextView.setText(TextUtils2.emptyIfNull(price));
        table.addView(view);
    }


    /**
     * Appends one value row for a traveler, then a room-type row and a reservation row when those
     * are non-blank. With isUser the value comes from the stored user profile; otherwise it comes
     * from userDetail's names, and with neither there is no value row. Room type and reservation
     * code are read from userDetail in both cases, so for the user they are the values that
     * bindAccommodationInfo put into mainDetail.
     */
    private static void addTravellerInfo(boolean isUser, JSONObject userDetail, TableLayout table) {
        Context context = table.getContext();

        if (isUser) {
            TravelerInfo user = AppSettings.getInstance(context).getUserInfo(context);
            String name = context.getString(R.string.Traveler);
            // Date of birth and phone number are joined by a single space into one cell.
            String value = String.format("%s %s", user.getDateOfBirth(context), user.getPhoneNumber(context));
            addTravellerValueRow(value, table);
        } else if (userDetail != null) {
            String name = context.getString(R.string.Traveler);
            // optString gives "" for a missing key, so a traveler with only a first name shows
            // that name followed by one space.
            String value = String.format("%s %s", userDetail.optString("first_name"), userDetail.optString("last_name"));
            addTravellerValueRow(value, table);
        }

        // Starts empty so that a null userDetail skips the room-type row rather than failing.
        String roomType = "";
        if (userDetail != null) {
            roomType = TextUtils2.emptyIfNull(userDetail.optString("type_of_room"));
        }
        if (!TextUtils2.isBlank(roomType)) {
            String name = context.getString(R.string.Room_type);
            String value = roomType;
            String icon = "J";
            addTravellerRow(value, icon, table);
        }
        String reservationCode = "";
        if (userDetail != null) {
            reservationCode = TextUtils2.emptyIfNull(userDetail.optString("reservation_code"));
        }
        if (!TextUtils2.isBlank(reservationCode)) {
            String name = context.getString(R.string.Reservation_number);
            String value = reservationCode;
            String icon = "è";
            addTravellerRow(value, icon, table);
        }
    }

    /**
     * Builds the share body: the POI's description2, then one block per accommodation row from
     * loadAccommodationRows, then the POI address. newlineChar is "\n" for the plain-text share
     * and "<br>" for the HTML email path, so both channels use the same layout. Each row is read
     * by fixed index 0 to 10, so every array must have at least 11 entries in that order.
     */
    static String buildShareText(DatabaseAccess database, String newlineChar, Poi poi,
                                 BaseMtripActivity context) {
        StringBuilder text = new StringBuilder();
        text.append(poi.description2);
        List<String[]> infos = TripVisitDao.loadAccommodationRows(database, poi, false);
        text.append(newlineChar);

        for (String[] descItem : infos) {
            String accommodation = TextUtils2.emptyIfNull(descItem[0]);
            String endDate = TextUtils2.emptyIfNull(descItem[1]);
            String numberOfPerson = TextUtils2.emptyIfNull(descItem[2]);
            String reservation = TextUtils2.emptyIfNull(descItem[3]);
            String roomType = TextUtils2.emptyIfNull(descItem[4]);
            String vacationAllowance = TextUtils2.emptyIfNull(descItem[5]);
            String allergyNote = TextUtils2.emptyIfNull(descItem[6]);
            String currency = TextUtils2.emptyIfNull(descItem[7]);
            String price = TextUtils2.emptyIfNull(descItem[8]);
            String startAddress = TextUtils2.emptyIfNull(descItem[9]);
            String endAddress = TextUtils2.emptyIfNull(descItem[10]);

            // The heading line is accommodation, then ", currency <to>" or " <to>", then the end
            // date. For example, A with currency C and end date D gives "A, C <to> D"; without a
            // currency it gives "A <to> D".
            text.append(accommodation);
            if (!TextUtils2.isBlank(currency)) {
                text.append(", ").append(currency).append(" ").append(context.getString(R.string.to));
            } else {
                text.append(" ");
                text.append(context.getString(R.string.to));
            }
            text.append(" ").append(endDate);
            // The price is appended to the same heading line only when it is present.
            if (!TextUtils2.isBlank(price)) {
                text.append(", ").append(price);
            }
            // Each optional field starts on its own line and ends with a line break. Labelled
            // fields put the label and the value on separate lines.
            if (!TextUtils2.isBlank(reservation)) {
                text.append(newlineChar).append(context.getString(R.string.Reservation___tow_points_)).append(newlineChar).append(reservation).append(newlineChar);
            }
            if (!TextUtils2.isBlank(roomType)) {
                text.append(newlineChar).append(context.getString(R.string.Room_type_tow_points_)).append(newlineChar).append(roomType).append(newlineChar);
            }
            // The allowance, address and end-address blocks are preceded by an extra blank line.
            if (!TextUtils2.isBlank(vacationAllowance)) {
                text.append(newlineChar).append(newlineChar).append(vacationAllowance).append(newlineChar);
            }
            if (!TextUtils2.isBlank(allergyNote)) {
                text.append(newlineChar).append(allergyNote).append(newlineChar);
            }

            if (!TextUtils2.isBlank(startAddress)) {
                text.append(newlineChar).append(newlineChar).append(startAddress).append(newlineChar);
            }
            if (!TextUtils2.isBlank(endAddress)) {
                text.append(newlineChar).append(newlineChar).append(endAddress).append(newlineChar);
            }
            // The closing line break separates this row from the next row, or from the address
            // after the last row.
            text.append(newlineChar);
        }
        text.append(poi.address).append(newlineChar);

        return text.toString();
    }

    /**
     * which selects the channel. 1 opens a plain-text share chooser, 0 runs ShareTask with HTML
     * text, and 2 opens a prefilled calendar event; any other value does nothing. Each branch
     * builds its payload in compute() because it queries the database, and uses the payload in
     * onResult. An exception in compute is logged and yields null.
     */
    public static void handleShareAction(final BaseMtripActivity context,
                                         final MtripBaseFragment fragment,
                                         final Poi poi, int which) {
        switch (which) {
            case 1:
                AsyncRunner.runInBackground(new BackgroundTask<Intent>() {
                    @Override
                    public Intent compute() throws Exception {

                        try {
                            DatabaseAccess database = SuggestionDao.getInstance(context.getApplicationContext());
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            // A plain "\n" is used because the intent is sent as text/plain.
                            String newlineChar = "\n";

                            String text = buildShareText(database, newlineChar, poi, context);



                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                            return shareIntent;
                        } catch (Exception ex) {
                            ExceptionReporter.logException(ex, false);
                        }
                        return null;
                    }

                    @Override
                    public void onResult(Intent shareIntent) {
                        super.onResult(shareIntent);
                        // The chooser is started through the fragment when one was passed, and
                        // through the activity otherwise.
                        if (fragment != null) {
                            ShareHelper.startChooserFromFragment(fragment, shareIntent);
                        } else {
                            ShareHelper.startChooser(shareIntent, context);
                        }
                    }
                });
                break;
            case 0:
                // compute returns [mtripId, city line, text, name, description2, picture].
                // onResult passes these to ShareTask with picture before description2 (indices 5,
                // then 4), so the array positions and ShareTask's parameter order must be kept in
                // step.
                AsyncRunner.runInBackground(new BackgroundTask<Object[]>() {
                    @Override
                    public Object[] compute() throws Exception {

                        try {
                            DatabaseAccess database = SuggestionDao.getInstance(context.getApplicationContext());
                            String text;
                            // "<br>" is used because this text is sent as HTML.
                            String newlineChar = "<br>";

                            text = buildShareText(database, newlineChar, poi, context);

                            // The subtitle reads "city | category", built from the POI's city name
                            // and its categoryName.
                            String city = CityQueries.getPoiCityName(poi.id, database) + " | " + poi.categoryName;
                            return new Object[]{poi.mtripId, city, text, poi.name, poi.description2, poi.picture};

                        } catch (Exception ex) {
                            ExceptionReporter.logException(ex, false);
                        }
                        return null;
                    }

                    @Override
                    public void onResult(Object[] params) {
                        super.onResult(params);
                        // A finishing activity or a null payload from a failed compute skips both
                        // the share and the analytics log.
                        if (!context.isFinishing()) {
                            if (params != null) {
                                ShareTask shareTask = new ShareTask(context);
                                shareTask.execute(params[0], params[1], params[2], params[3], params[5], params[4]);
                                if (poi != null) {
                                    AnalyticsHelper.logShare(context, "poi", "email", poi.mtripId);
                                }
                            }
                        }
                    }
                });

                break;
            // ACTION_EDIT on Events.CONTENT_URI opens the calendar's event editor, prefilled with
            // the extras put below.
            case 2:
                AsyncRunner.runInBackground(new BackgroundTask<Intent>() {
                    @Override
                    public Intent compute() throws Exception {

                        try {
                            if (poi == null) {
                                return null;
                            }
                            DatabaseAccess database = SuggestionDao.getInstance(context.getApplicationContext());
                            Intent intent = new Intent(Intent.ACTION_EDIT);

                            // The slot rows hold begin time, end time, address, reservation, room
                            // type, allowance, allergy note, benefits and cancellation conditions
                            // at indices 0 to 8.
                            List<String[]> infos = TripVisitDao.loadAccommodationSlots(poi, database);
                            Iterator<String[]> iterator = infos.iterator();

                            // Only the first accommodation row fills the event times and description.
                            if (iterator.hasNext()) {
                                String[] descItem = iterator.next();
                                String beginTime = TextUtils2.emptyIfNull(descItem[0]);
                                String endTime = TextUtils2.emptyIfNull(descItem[1]);
                                String address = TextUtils2.emptyIfNull(descItem[2]);
                                String reservation = TextUtils2.emptyIfNull(descItem[3]);
                                String roomType = TextUtils2.emptyIfNull(descItem[4]);
                                String vacationAllowance = TextUtils2.emptyIfNull(descItem[5]);
                                String allergyNote = TextUtils2.emptyIfNull(descItem[6]);
                                String benefits = TextUtils2.emptyIfNull(descItem[7]);
                                String cancellationConditions = TextUtils2.emptyIfNull(descItem[8]);

                                // An empty begin or end value makes Long.valueOf throw. The catch
                                // below logs it and compute returns null, so no calendar screen
                                // opens.
                                long startTime = Long.valueOf(beginTime);
                                long endTimeMs = Long.valueOf(endTime);
                                // The calendar extras are milliseconds since the epoch. Values of
                                // 0 or 1 are left out, so the editor keeps its own default time.
                                if (startTime > 1) {
                                    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
                                }
                                if (endTimeMs > 1) {
                                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTimeMs);
                                }


                                // The description collects the non-blank fields, separated by
                                // blank lines. For example, reservation R and room type T give
                                // "<reservation label>\nR\n\n<room type label>\nT".
                                String description = "";
                                if (!TextUtils2.isBlank(reservation)) {
                                    description += context.getString(R.string.Reservation___tow_points_) + "\n" + reservation;
                                }
                                if (!TextUtils2.isBlank(roomType)) {
                                    description += "\n\n" + context.getString(R.string.Room_type_tow_points_) + "\n" + roomType;
                                }
                                if (!TextUtils2.isBlank(vacationAllowance)) {
                                    description += "\n\n\n" + vacationAllowance;
                                }
                                if (!TextUtils2.isBlank(allergyNote)) {
                                    description += "\n\n\n" + allergyNote;
                                }
                                if (!TextUtils2.isBlank(benefits)) {
                                    description += "\n\n" + context.getString(R.string.Benefits) + ":\n" + benefits;
                                }
                                if (!TextUtils2.isBlank(cancellationConditions)) {
                                    description += "\n\n" + context.getString(TripHelper.getCancellationConditionsStringId()) + ":\n" + cancellationConditions;
                                }
                                intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
                            }

                            // setData is chained onto the returned intent, so the event URI is set
                            // together with the title taken from description2.
                            intent.putExtra(CalendarContract.Events.TITLE, poi.description2)
                                    .setData(CalendarContract.Events.CONTENT_URI);

                            // The event location is the POI address, added even when there are no
                            // accommodation rows.
                            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, poi.address);
                            return intent;

                        } catch (Exception ex) {
                            ExceptionReporter.logException(ex, false);
                        }
                        return null;
                    }

                    @Override
                    public void onResult(Intent intent) {
                        super.onResult(intent);
                        // The intent is started from the fragment when one was passed, otherwise
                        // from the activity, and only while the activity is not finishing.
                        if (!context.isFinishing()) {
                            if (intent != null) {
                                if (fragment != null) {
                                    fragment.startActivity(intent);
                                } else {
                                    context.startActivity(intent);
                                }
                            }
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Acts on an entry chosen in ReportPoiErrorDialog. requestCode must equal that dialog's
     * REQUEST_CODE, and id is the string resource id the dialog used as the item id. Description
     * and Others open a free-text message dialog, and Location on Map and Closed send a fixed
     * message straight to the fragment. Suggest a picture opens a picker, and the info entries
     * open a description screen with the POI's current text.
     */
    public static void handleMenuItem(MtripBaseFragment fragment, Poi poi, int requestCode, int id) {
        if (requestCode == ReportPoiErrorDialog.REQUEST_CODE) {
            switch (id) {
                case R.string.Description:
                    UserMessageDialog.show(R.string.Description, fragment.getString(R.string.Description), "", fragment.getChildFragmentManager());

                    break;
                case R.string.Location_on_Map:
                    // A fragment that does not implement UserMessageListener ignores this choice.
                    if (fragment instanceof UserMessageDialog.UserMessageListener) {
                        ((UserMessageDialog.UserMessageListener) fragment).onMessageSent("location problem", R.string.Location_on_Map);
                    }
                    break;
                case R.string.Closed:
                    if (fragment instanceof UserMessageDialog.UserMessageListener) {
                        ((UserMessageDialog.UserMessageListener) fragment).onMessageSent("poi closed", R.string.Closed);
                    }
                    break;
                case R.string.Suggest_a_picture:
                    // The cast requires the fragment to be hosted by a BaseMtripActivity.
                    BaseMtripActivity activity = (BaseMtripActivity) fragment.getActivity();
                    // Nothing opens unless checkConnected returns true.
                    if (activity.checkConnected()) {
                        // With a camera the user first chooses through the source picker; without
                        // one, the image picker opens directly.
                        if (CommonUtils.hasCamera(fragment.getContext())) {
                            PhotoSourceDialog.showPhotoSourcePicker(fragment.getChildFragmentManager(), false, false);
                        } else {
                            ActivityNavigator.openImagePicker(false, fragment);
                        }

                    }
                    break;
                case R.string.Others:
                    UserMessageDialog.show(R.string.Others, fragment.getString(R.string.Others), "", fragment.getChildFragmentManager());
                    break;
                case R.string.Address___Contact:
                    ActivityNavigator.showPoiDescription(fragment.getString(R.string.Address___Contact), poi.getDescription(), InfoSection.CONTACT_INFOS, fragment.getChildFragmentManager());
                    break;
                case R.string.Opening_Hours:
                    ActivityNavigator.showPoiDescription(fragment.getString(R.string.Opening_Hours),
                            poi.getOpeningHours(SuggestionDao.getInstance(fragment.getContext()), fragment.getContext()),
                            InfoSection.OPENING_HOURS,
                            fragment.getChildFragmentManager());
                    break;
                case R.string.Prices:
                    ActivityNavigator.showPoiDescription(fragment.getString(R.string.Prices), poi.getPriceText(SuggestionDao.getInstance(fragment.getContext()), fragment.getContext()), InfoSection.PRICING_INFOS, fragment.getChildFragmentManager());
                    break;
                case R.string.Transport:
                    ActivityNavigator.showPoiDescription(fragment.getString(R.string.Transport), poi.cachedSummary, InfoSection.TRANSPORT_INFOS, fragment.getChildFragmentManager());
                    break;


                default:
                    break;
            }
        }
    }

    /**
     * Stores the user's text as a suggestion for the POI, and returns at once when the text is
     * blank. Description, Closed, Location on Map and Others map to the kinds "description",
     * "closed", "location" and "other". Any other type is passed as a numeric id, with the text in
     * the second parameter and no kind. On true a default sync starts and a thank-you toast is
     * shown.
     */
    public static void sendPoiReport(final MtripBaseFragment fragment,
                                     final Poi poi, final String text, final int type) {
        if (TextUtils2.isBlank(text)) {
            return;
        }
        AsyncRunner.runInBackground(new BackgroundTask<Boolean>() {

            @Override
            public Boolean compute() throws Exception {
                try {
                    if (type == R.string.Description) {
                        return PoiSuggestion.addSuggestion(poi.mtripId, null, -1, "description", text, SuggestionDao.getInstance(fragment.getContext()));
                    } else if (type == R.string.Closed) {
                        return PoiSuggestion.addSuggestion(poi.mtripId, null, -1, "closed", text, SuggestionDao.getInstance(fragment.getContext()));
                    } else if (type == R.string.Location_on_Map) {
                        return PoiSuggestion.addSuggestion(poi.mtripId, null, -1, "location", text, SuggestionDao.getInstance(fragment.getContext()));
                    } else if (type == R.string.Others) {
                        return PoiSuggestion.addSuggestion(poi.mtripId, null, -1, "other", text, SuggestionDao.getInstance(fragment.getContext()));
                    } else {
                        // This fallback passes the type id through unchanged, so ids outside the
                        // four handled cases reach addSuggestion as they are.
                        return PoiSuggestion.addSuggestion(poi.mtripId, text, type, null, null, SuggestionDao.getInstance(fragment.getContext()));
                    }
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return null;
            }

            @Override
            public void onResult(Boolean result) {
                super.onResult(result);

                // A null result comes from an exception in compute. Both null and false show
                // nothing.
                if (result != null) {
                    // Syncing and showing the toast are skipped once the activity is gone, because
                    // both need it.
                    if (!fragment.isActivityGone()) {
                        if (result) {
                            SyncLauncher.startDefaultSync((BaseMtripActivity) fragment.getActivity());
                            TripHelper.showShortToastRes(R.string.Thank_you_for_your_request___We_will_handle_it_as_soon_as_possible__,
                                    fragment.getActivity());
                        }
                    }

                }


            }
        });

    }

    /**
     * Binds one RecordFields to the accommodation layout and returns the same contentView. field0
     * and field1 fill checkInRefTV and checkOutRefTV, field2 the night count, field5 the comment,
     * field6 the tags, field7 and field8 the check-in and check-out times, and field9 and field10
     * benefits and cancellation. field11 holds the traveler JSON, into which field3 (reservation
     * code) and field4 (room type) are merged for the user's rows.
     */
    public static View bindAccommodationInfo(final RecordFields accomodationItem, View contentView) {

        {
            TextView textView = (TextView) contentView.findViewById(R.id.checkInTV);
            TextView valueView = (TextView) contentView.findViewById(R.id.checkInRefTV);

            // The label and its value are shown or hidden together.
            boolean showCheckInInfo = !TextUtils2.isBlank(accomodationItem.field0);
            if (showCheckInInfo) {
                textView.setVisibility(View.VISIBLE);
                valueView.setVisibility(View.VISIBLE);
                valueView.setText(accomodationItem.field0);
            } else {
                valueView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
            }
        }

        {
            TextView textView = (TextView) contentView.findViewById(R.id.checkOutTV);
            TextView valueView = (TextView) contentView.findViewById(R.id.checkOutRefTV);
            boolean showCheckOutDate = !TextUtils2.isBlank(accomodationItem.field1);

            if (showCheckOutDate) {
                textView.setVisibility(View.VISIBLE);
                valueView.setVisibility(View.VISIBLE);
                valueView.setText(accomodationItem.field1);
            } else {
                valueView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
            }
        }
        {
            // Here the text goes into numberNightRefTV, while numberNightTV is the view shown or
            // hidden. A blank field2 clears the text.
            TextView textView = (TextView) contentView.findViewById(R.id.numberNightRefTV);
            TextView valueView = (TextView) contentView.findViewById(R.id.numberNightTV);
            if (!TextUtils2.isBlank(accomodationItem.field2)) {
                textView.setText(accomodationItem.field2);
                valueView.setVisibility(View.VISIBLE);
            } else {
                textView.setText("");
                valueView.setVisibility(View.GONE);
            }
        }
        {
            TextView commentTV = (TextView) contentView.findViewById(R.id.commentRefTV);

            if (!TextUtils2.isBlank(accomodationItem.field5)) {
                String descriptionText = accomodationItem.field5;
                // Line breaks become "<br/>" so they survive the HTML conversion; for example
                // "a\r\nb" becomes "a<br/>b".
                String descriptionHtml = descriptionText.replaceAll("(\r\n|\n)", "<br/>");
                Spanned descriptionContent = CommonUtils.fromHtmlWithTabs(HtmlHelper.fixImageSources(descriptionHtml), false, null);
                Spanned description = descriptionContent;

                commentTV.setText(description);
                commentTV.setVisibility(View.VISIBLE);
            } else {
                // The view is looked up again by the same id, so this is the same view as
                // commentTV.
                contentView.findViewById(R.id.commentRefTV).setVisibility(View.GONE);
            }

        }
        {
            FlexboxLayout tagsLayout = (FlexboxLayout) contentView.findViewById(R.id.tagFL);
            String tags = accomodationItem.field6;
            fillTags(tagsLayout, tags, false);

        }
        {
            TextView hotelChecInTimeContent = (TextView) contentView.findViewById(R.id.checkInTimeRefTV);

            if (!TextUtils2.isBlank(accomodationItem.field7)) {
                hotelChecInTimeContent.setText(accomodationItem.field7);
                hotelChecInTimeContent.setVisibility(View.VISIBLE);
            } else {
                hotelChecInTimeContent.setVisibility(View.GONE);
            }
        }
        {
            TextView hotelChecOutTimeContent = (TextView) contentView.findViewById(R.id.checkOutTimeRefTV);

            if (!TextUtils2.isBlank(accomodationItem.field8)) {
                hotelChecOutTimeContent.setText(accomodationItem.field8);
                hotelChecOutTimeContent.setVisibility(View.VISIBLE);
            } else {
                hotelChecOutTimeContent.setVisibility(View.GONE);
            }
        }
        {

            // The baggage text is passed empty, so here only the benefits and cancellation pairs
            // can appear.
            String allowanceBaggage = "";
            String benefits = accomodationItem.field9;
            String cancellationConditions = accomodationItem.field10;

            bindBaggageInfo(allowanceBaggage, benefits, cancellationConditions, contentView);
        }

        {
            String details = accomodationItem.field11;

            if (!TextUtils2.isBlank(details)) {
                try {
                    JSONObject inOutDetail = new JSONObject(details);
                    // The user's rows are added only when user_infos exists and flag is false.
                    if (inOutDetail.has("user_infos") && !accomodationItem.flag) {
                        String reservationCode = accomodationItem.field3;
                        String roomType = accomodationItem.field4;
                        final Context context = contentView.getContext();
                        TableLayout travelerTL = (TableLayout) contentView.findViewById(R.id.travelerContainerTableLayout);
                        travelerTL.setVisibility(View.VISIBLE);
                        // Removing old rows keeps a rebind from duplicating the user section.
                        travelerTL.removeAllViews();

                        // If user_infos is not an object, mainDetail is null and the put calls
                        // throw. That is logged, and addTravellerInfo still adds the profile row
                        // but no room or reservation rows.
                        JSONObject mainDetail = inOutDetail.optJSONObject("user_infos");
                        try {
                            if (!TextUtils2.isBlank(roomType)) {
                                // Writing these fields into the JSON lets addTravellerInfo read
                                // them under the same keys it uses for the other travelers.
                                mainDetail.put("type_of_room", roomType);
                            }
                            if (!TextUtils2.isBlank(reservationCode)) {
                                mainDetail.put("reservation_code", reservationCode);
                            }

                        } catch (Exception e) {
                            ExceptionReporter.logException(e, false);
                        }
                        // The header is added before the user's rows so that it heads the table.
                        addTravellerHeader(travelerTL);
                        PoiDetailHelper.addTravellerInfo(true, mainDetail, travelerTL);

                    }
                    // The other travelers are appended after the user's section in the same table,
                    // which is made visible even when there are none.
                    JSONArray others = inOutDetail.optJSONArray("other_user_infos");
                    TableLayout travelerTL = (TableLayout) contentView.findViewById(R.id.travelerContainerTableLayout);
                    travelerTL.setVisibility(View.VISIBLE);
                    for (int i = 0; others != null && i < others.length(); i++) {
                        // The header is added here only when the user section did not add one, so
                        // the table has a single header.
                        if (i == 0 && travelerTL.getChildCount() == 0) {
                            PoiDetailHelper.addTravellerHeader(travelerTL);
                        }
                        JSONObject other = others.optJSONObject(i);
                        PoiDetailHelper.addTravellerInfo(false, other, travelerTL);
                    }
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
            }
        }


        return contentView;
    }


}
