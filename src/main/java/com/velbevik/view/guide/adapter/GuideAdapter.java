/*
 * Feeds a RecyclerView of guide rows from a list of GuideItem, building one holder class per
 * numeric view type and filling it when a row is bound. Simple rows (types 10–17 and the fallback)
 * hand the item to their holder's bindRow. The country-info rows (20–23) parse the item's
 * countryInfo JSON inline and show or hide sub-views depending on which keys are present. The
 * weather and more-list rows keep per-holder flags so their loading starts once per holder, and
 * the currency row asks for rates until its holder reports them loaded. The single GuideListener
 * given at construction goes to most holders and also supplies the loader manager for type 26.
 */
package com.velbevik.view.guide.adapter;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.travel.notification.model.NotificationMessage;
import com.velbevik.view.guide.adapter2.AncillaryRowHolder;
import com.velbevik.view.guide.adapter2.BaseRowHolder;
import com.velbevik.view.guide.adapter2.ClickableRowHolder;
import com.velbevik.view.guide.adapter2.CurrencyHolder;
import com.velbevik.view.guide.adapter2.EmergencyHolder;
import com.velbevik.view.guide.adapter2.ItemRowHolder;
import com.velbevik.view.guide.adapter2.LastUpdateHolder;
import com.velbevik.view.guide.adapter2.LinkRowHolder;
import com.velbevik.view.guide.adapter2.MoreListHolder;
import com.velbevik.view.guide.adapter2.PremiumHolder;
import com.velbevik.view.guide.adapter2.SwitchRowHolder;
import com.velbevik.view.guide.adapter2.TypefaceRowHolder;
import com.velbevik.view.guide.adapter2.VaccinationHolder;
import com.velbevik.view.guide.adapter2.VoltageHolder;
import com.velbevik.view.guide.adapter2.WaterHolder;
import com.velbevik.view.guide.adapter2.WeatherHolder;
import com.velbevik.view.guide.model.GuideItem;
import com.tahiti.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Adapter for the guide list. Each GuideItem.viewType picks both the holder built in
 * onCreateViewHolder and the cast in onBindViewHolder. The two mappings must stay in step, or a
 * bind will throw ClassCastException.
 */
public final class GuideAdapter extends RecyclerView.Adapter
{
    /**
     * Stored as given rather than copied, so the adapter always reads the caller's list. A null
     * list is treated as empty by getItemCount, getItem and getItemId.
     */
    public ArrayList<GuideItem> items;
    /**
     * Passed into most holders at creation, and used directly while binding as the rates source
     * for the currency row and as the loader manager provider for the more-list row.
     */
    private GuideListener listener;

    public GuideAdapter(ArrayList<GuideItem> arrayList, GuideListener guideListener)
    {
        items = arrayList;
        listener = guideListener;
    }

    /**
     * Types 13–17 and every unmatched type inflate the same guide_activity_row layout and differ
     * only in holder class. Any unlisted type, such as the 18 that getItemViewType returns for a
     * missing item, falls through to AncillaryRowHolder, which lines up with the default branch of
     * onBindViewHolder.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
    {
        final GuideListener listener = this.listener;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (type == 11)
            return new PremiumHolder(inflater.inflate(R.layout.guide_activity_upgrade_row, parent, false), listener);
        if (type == 10)
            return new SwitchRowHolder(inflater.inflate(R.layout.guide_activity_geofence_row, parent, false), listener);
        if (type == 24)
            return new CurrencyHolder(inflater.inflate(R.layout.guide_activity_currency_converter_row, parent, false), listener);
        if (type == 26)
            return new MoreListHolder(inflater.inflate(R.layout.guide_activity_top_ten_tour_activities_row, parent, false), listener);
        // The informational holders for types 20–23 and 25 take no listener; everything they show
        // is set in onBindViewHolder.
        if (type == 21)
            return new WaterHolder(inflater.inflate(R.layout.guide_activity_water_row, parent, false));
        if (type == 20)
            return new VoltageHolder(inflater.inflate(R.layout.guide_activity_electricity_row, parent, false));
        if (type == 22)
            return new EmergencyHolder(inflater.inflate(R.layout.guide_activity_phone_emergencies_row, parent, false));
        if (type == 23)
            return new VaccinationHolder(inflater.inflate(R.layout.guide_activity_vaccination_health_row, parent, false));
        if (type == 25)
            return new WeatherHolder(inflater.inflate(R.layout.guide_activity_weather_row, parent, false));
        if (type == 12)
            return new LastUpdateHolder(inflater.inflate(R.layout.guide_activity_update_row, parent, false), listener);
        if (type == 13)
            return new ClickableRowHolder(inflater.inflate(R.layout.guide_activity_row, parent, false), listener);
        if (type == 14)
            return new BaseRowHolder(inflater.inflate(R.layout.guide_activity_row, parent, false), listener);
        if (type == 17)
            return new LinkRowHolder(inflater.inflate(R.layout.guide_activity_row, parent, false), listener);
        if (type == 15)
            return new TypefaceRowHolder(inflater.inflate(R.layout.guide_activity_row, parent, false), listener);
        if (type == 16)
            return new ItemRowHolder(inflater.inflate(R.layout.guide_activity_row, parent, false), listener);
        return new AncillaryRowHolder(inflater.inflate(R.layout.guide_activity_row, parent, false), listener);
    }

    //holder types 10 - 26
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int pos)
    {
        // A position at or past the list end gives null, and the whole bind is then skipped, so
        // the holder keeps whatever it showed before.
        GuideItem scrollPos = getItem(pos);
        GuideListener listener = this.listener;
        if (scrollPos != null)
        {
            // In case 21 this variable is reused as the water-status code, so after that switch it
            // no longer always holds the view type.
            int guideItemId = scrollPos.viewType;
            switch (guideItemId){
                case 10:
                    ((SwitchRowHolder)holder).bindRow(scrollPos);
                    break;

                case 11:
                    ((PremiumHolder) holder).bindRow(scrollPos);
                    break;

                case 12:
                    ((LastUpdateHolder) holder).bindRow(scrollPos);
                    break;

                case 13:
                    ((ClickableRowHolder) holder).bindRow(scrollPos);
                    break;

                case 14:
                    ((BaseRowHolder) holder).bindRow(scrollPos);
                    break;

                case 15:
                    ((TypefaceRowHolder) holder).bindRow(scrollPos);
                    break;

                case 16:
                    ((ItemRowHolder) holder).bindRow(scrollPos);
                    break;

                case 17:
                    ((LinkRowHolder) holder).bindRow(scrollPos);
                    break;

                case 20:
                    final VoltageHolder voltageHolder = (VoltageHolder) holder;
                    voltageHolder.iconView.setText(scrollPos.iconText);
                    voltageHolder.titleView.setText(scrollPos.lastUpdate);
                    // All detail views are hidden first because holders are recycled between
                    // items; only values actually present in the JSON are made visible again
                    // below.
                    voltageHolder.voltageView.setVisibility(View.GONE);
                    voltageHolder.frequencyView.setVisibility(View.GONE);
                    voltageHolder.plug1View.setVisibility(View.GONE);
                    voltageHolder.plug2View.setVisibility(View.GONE);
                    voltageHolder.plug3View.setVisibility(View.GONE);
                    voltageHolder.plug4View.setVisibility(View.GONE);
                    String voltageAdditions = scrollPos.countryInfo;
                    // A blank countryInfo hides the whole row. A parse failure is logged, and the
                    // row is still shown with just its icon and title, since the details were
                    // hidden above.
                    if (!TextUtils2.isBlank(voltageAdditions))
                    {
                        try
                        {
                            JSONObject atomicModelConfig = new JSONObject(voltageAdditions);
                            JSONObject gatts = atomicModelConfig.optJSONObject("electricity");
                            if (gatts != null)
                            {
                                String characteristic_key = gatts.optString("voltage");
                                if (!TextUtils2.isBlank(characteristic_key))
                                {
                                    // Voltage and frequency get unit suffixes: a voltage of "230"
                                    // displays as "230V", and a frequency of "50" (below) as
                                    // "50Hz". A blank value leaves its view hidden.
                                    voltageHolder.voltageView.setText(String.format("%sV", new Object[]
                                            {
                                                    characteristic_key
                                            }));
                                    voltageHolder.voltageView.setVisibility(View.VISIBLE);
                                }

                                characteristic_key = gatts.optString("frequency");
                                if (!TextUtils2.isBlank(characteristic_key))
                                {
                                    voltageHolder.frequencyView.setText(String.format("%sHz", new Object[]
                                            {
                                                    characteristic_key
                                            }));
                                    voltageHolder.frequencyView.setVisibility(View.VISIBLE);
                                }

                                // At most four plugs are shown, one per fixed view. Entries at
                                // index 4 and above match no case and are ignored, and a missing
                                // plugs array skips the loop.
                                JSONArray plugs = gatts.optJSONArray("plugs");
                                for (int characteristic = 0; plugs != null && characteristic < plugs.length(); characteristic ++)
                                {
                                    switch (characteristic)
                                    {
                                        case 0:
                                            voltageHolder.plug1View.setText(plugs.optString(characteristic, ""));
                                            voltageHolder.plug1View.setVisibility(View.VISIBLE);
                                            break;

                                        case 1:
                                            voltageHolder.plug2View.setText(plugs.optString(characteristic, ""));
                                            voltageHolder.plug2View.setVisibility(View.VISIBLE);
                                            break;

                                        case 2:
                                            voltageHolder.plug3View.setText(plugs.optString(characteristic, ""));
                                            voltageHolder.plug3View.setVisibility(View.VISIBLE);
                                            break;

                                        case 3:
                                            voltageHolder.plug4View.setText(plugs.optString(characteristic, ""));
                                            voltageHolder.plug4View.setVisibility(View.VISIBLE);
                                            break;
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            ExceptionReporter.logException(e, false);
                        }
                        voltageHolder.itemView.setVisibility(View.VISIBLE);
                    } else
                    {
                        voltageHolder.itemView.setVisibility(View.GONE);
                    }
                    break;


                case 21:
                    final WaterHolder waterHolder = (WaterHolder) holder;
                    waterHolder.iconView.setText(scrollPos.iconText);
                    waterHolder.titleView.setText(scrollPos.lastUpdate);
                    String additions = scrollPos.countryInfo;
                    if (!TextUtils2.isBlank(additions))
                    {
                        try
                        {
                            JSONObject atomicModelConfig1 = new JSONObject(additions);
                            // If the JSON has no water object, optJSONObject returns null and
                            // optString throws; the catch then logs and hides the row. A missing
                            // short key gives an empty string instead.
                            String characteristic_key1 = atomicModelConfig1.optJSONObject("water").optString("short");
                            TextView setFor = waterHolder.waterTypeView;
                            Context water = waterHolder.itemView.getContext();
                            // maps the water status to 0 (safe), 1 (not recommended), 2 (not safe); any other value keeps the raw text
                            switch (characteristic_key1.hashCode())
                            {
                                case 3522445:
                                    // Each hash case is confirmed with equals, so a different
                                    // string that happens to share the hash leaves guideItemId
                                    // unchanged.
                                    if (characteristic_key1.equals("safe"))
                                    {
                                        guideItemId = 0;
                                    }
                                    break;

                                case 1518325946:
                                    if (characteristic_key1.equals("not safe"))
                                    {
                                        guideItemId = 2;
                                    }
                                    break;

                                case -356872050:
                                    if (characteristic_key1.equals("not recommended"))
                                    {
                                        guideItemId = 1;
                                    }
                                    break;
                            }
                            // When no status matched, guideItemId still holds the view type 21, so
                            // the raw text is shown. For example, a short value of "boil first"
                            // appears unchanged, while "safe" shows the localized Safe string.
                            setFor.setText(guideItemId != 0 ? (guideItemId != 1 ? (guideItemId != 2 ? characteristic_key1 : water.getString(R.string.Not_safe)) : water.getString(R.string.Not_recommended)) : water.getString(R.string.Safe));
                            TextView status = waterHolder.waterTypeIconView;
                            // Recomputes the same status from the same key, so guideItemId ends up
                            // with the value it already had.
                            switch (characteristic_key1.hashCode())
                            {
                                case -356872050:
                                    if (characteristic_key1.equals("not recommended"))
                                    {
                                        guideItemId = 1;
                                    }
                                    break;

                                case 1518325946:
                                    if (characteristic_key1.equals("not safe"))
                                    {
                                        guideItemId = 2;
                                    }
                                    break;

                                case 3522445:
                                    if (characteristic_key1.equals("safe"))
                                    {
                                        guideItemId = 0;
                                    }
                                    break;

                            }
                            // Status codes 0, 1 and 2 become color codes 1, 2 and 4. An unmatched
                            // value, such as the leftover 21, becomes 0. For example, "not safe"
                            // gives status 2 and color code 4.
                            status.setTextColor(NotificationMessage.getRiskAlertTextColor(guideItemId != 0 ? (guideItemId != 1 ? guideItemId != 2 ? 0 : 4 : 2) : 1, waterHolder.itemView.getContext()));
                            waterHolder.itemView.setVisibility(View.VISIBLE);
                        }
                        catch (Exception e)
                        {
                            ExceptionReporter.logException(e, false);
                            waterHolder.itemView.setVisibility(View.GONE);
                        }
                    } else
                    {
                        waterHolder.itemView.setVisibility(View.GONE);
                    }
                    break;

                case 22:
                    EmergencyHolder emergencyHolder = (EmergencyHolder) holder;
                    emergencyHolder.iconView.setText(scrollPos.iconText);
                    emergencyHolder.titleView.setText(scrollPos.lastUpdate);
                    String atomicModelConfig2 = scrollPos.countryInfo;
                    // Same pattern as the voltage row: blank countryInfo hides the row, while a
                    // parse failure is logged and the row still shows.
                    if (!TextUtils2.isBlank(atomicModelConfig2))
                    {
                        try
                        {
                            JSONObject callingCodeText = new JSONObject(atomicModelConfig2);
                            JSONObject gatts = callingCodeText.optJSONObject("telephone");
                            if (gatts != null)
                            {
                                // Each of the four numbers toggles its own layout. A telephone
                                // object with only a police number therefore shows just the police
                                // line.
                                String characteristic_key = gatts.optString("calling_code");
                                if (!TextUtils2.isBlank(characteristic_key))
                                {
                                    emergencyHolder.countryPhoneView.setText(characteristic_key);
                                    emergencyHolder.countryLayout.setVisibility(View.VISIBLE);
                                } else
                                {
                                    emergencyHolder.countryLayout.setVisibility(View.GONE);
                                }

                                characteristic_key = gatts.optString("police");
                                if (!TextUtils2.isBlank(characteristic_key))
                                {
                                    emergencyHolder.policePhoneView.setText(characteristic_key);
                                    emergencyHolder.policeLayout.setVisibility(View.VISIBLE);
                                } else
                                {
                                    emergencyHolder.policeLayout.setVisibility(View.GONE);
                                }

                                characteristic_key = gatts.optString("ambulance");
                                if (!TextUtils2.isBlank(characteristic_key))
                                {
                                    emergencyHolder.ambulancePhoneView.setText(characteristic_key);
                                    emergencyHolder.ambulanceLayout.setVisibility(View.VISIBLE);
                                } else
                                {
                                    emergencyHolder.ambulanceLayout.setVisibility(View.GONE);
                                }

                                characteristic_key = gatts.optString("fire");
                                if (!TextUtils2.isBlank(characteristic_key))
                                {
                                    emergencyHolder.firePhoneView.setText(characteristic_key);
                                    emergencyHolder.fireLayout.setVisibility(View.VISIBLE);
                                } else
                                {
                                    emergencyHolder.fireLayout.setVisibility(View.GONE);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            ExceptionReporter.logException(e, false);
                        }
                        emergencyHolder.itemView.setVisibility(View.VISIBLE);
                    } else
                    {
                        emergencyHolder.itemView.setVisibility(View.GONE);
                    }
                    break;

                case 23:
                    VaccinationHolder vaccinationHolder = (VaccinationHolder) holder;
                    // Cleared first because a recycled holder may still hold the previous item's
                    // vaccination rows, which would otherwise be appended to.
                    vaccinationHolder.vaccinationLayout.removeAllViews();
                    vaccinationHolder.iconView.setText(scrollPos.iconText);
                    vaccinationHolder.titleView.setText(scrollPos.lastUpdate);
                    String vaccinationAdditions = scrollPos.countryInfo;
                    if (!TextUtils2.isBlank(vaccinationAdditions))
                    {
                        try
                        {
                            JSONObject atomicModelConfig3 = new JSONObject(vaccinationAdditions);
                            JSONArray vaccinations = atomicModelConfig3.optJSONArray("vaccinations");
                            LayoutInflater inflater = LayoutInflater.from(vaccinationHolder.itemView.getContext());
                            // An entry adds a child row when its name or message is non-blank; an
                            // entry with both blank adds nothing. A missing array skips the loop.
                            for (int charList = 0; vaccinations != null && charList < vaccinations.length(); ++charList) {
                                JSONObject str = vaccinations.optJSONObject(charList);
                                String service = TextUtils2.emptyIfNull(str.optString("name"));
                                String idx = TextUtils2.emptyIfNull(str.optString("message"));
                                if (!TextUtils2.isBlank(service) || !TextUtils2.isBlank(idx)) {
                                    View messageTV = inflater.inflate(R.layout.guide_activity_vaccination_health_row_row, vaccinationHolder.vaccinationLayout, false);
                                    ((TextView) messageTV.findViewById(R.id.titleTV)).setText(service);
                                    ((TextView) messageTV.findViewById(R.id.messageTV)).setText(idx);
                                    vaccinationHolder.vaccinationLayout.addView(messageTV);
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            // A parse error leaves the layout empty, and the visibility check
                            // below then hides the row.
                            ExceptionReporter.logException(e, false);
                        }
                    }
                    // Visibility follows the rows actually added, so valid JSON with no usable
                    // vaccinations hides the row just like blank countryInfo does.
                    vaccinationHolder.itemView.setVisibility(vaccinationHolder.vaccinationLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
                    break;

                case 24:
                    final CurrencyHolder currencyHolder = (CurrencyHolder) holder;
                    currencyHolder.iconView.setText(scrollPos.iconText);
                    currencyHolder.titleView.setText(scrollPos.lastUpdate);
                    // Until the holder reports rates loaded, binding only asks it to fetch them,
                    // with the listener acting as its RatesSource; this branch sets no visibility.
                    if (!currencyHolder.isRatesLoaded())
                    {
                        currencyHolder.bindRates(currencyHolder.itemView, listener);
                    } else
                    {
                        Editable text = currencyHolder.localCurrencyEdit.getText();
                        Editable toText = currencyHolder.guideCurrencyEdit.getText();
                        // && binds tighter than ||. So "1" is filled into the local field when
                        // both fields are empty, or when both hold the same text (ignoring case)
                        // and parseRate returns 0.0 for it. For example, two empty fields become
                        // "1" and empty.
                        if (TextUtils2.isEmpty(text) && TextUtils2.isEmpty(toText) || text.toString().equalsIgnoreCase(toText.toString()) && currencyHolder.parseRate(text.toString()) == 0.0D)
                        {
                            currencyHolder.localCurrencyEdit.setText("1");
                        }
                        currencyHolder.itemView.setVisibility(View.VISIBLE);
                    }
                    break;

                case 25:
                    WeatherHolder weatherHolder = (WeatherHolder) holder;
                    // weatherShown works as a one-shot flag. The first bind sets the title and
                    // loads the weather, then clears the flag, so later binds of the same holder
                    // change nothing.
                    if (weatherHolder.weatherShown)
                    {
                        weatherHolder.titleView.setText(scrollPos.lastUpdate);
                        weatherHolder.weatherView.loadWeather(weatherHolder.itemView.getContext());
                        weatherHolder.weatherShown = false;
                    }
                    break;

                case 26:
                    final MoreListHolder moreListHolder = (MoreListHolder) holder;
                    final androidx.loader.app.LoaderManager loaderManager = listener.loaderManager();
                    // Starts loader id 10 with this holder as its callbacks. Clearing autoLoad
                    // keeps later binds of the same holder from calling initLoader again.
                    if (moreListHolder.autoLoad)
                    {
                        loaderManager.initLoader(10, null, moreListHolder);
                        moreListHolder.autoLoad = false;
                    }
                    break;

                // Covers every type not listed above, matching the AncillaryRowHolder that
                // onCreateViewHolder builds for unknown types.
                default:
                    ((AncillaryRowHolder) holder).bindRow(scrollPos);
                    break;
            }
        }
    }

    /**
     * A missing item reports type 18, which has no holder of its own and so becomes an
     * AncillaryRowHolder.
     */
    @Override
    public final int getItemViewType(int position)
    {
        GuideItem guideItem = getItem(position);
        if (guideItem != null)
        {
            return guideItem.viewType;
        }
        return 18;
    }

    /**
     * Uses the item's index as its id, or 0 when the list or the item at that position is null.
     */
    @Override
    public final long getItemId(int position)
    {
        if (items != null)
        {
            GuideItem guideItem = items.get(position);
            if (guideItem != null)
            {
                return guideItem.index;
            }
        }
        return 0L;
    }

    @Override
    public final int getItemCount()
    {
        if (items != null)
        {
            return items.size();
        }

        return 0;
    }

    /**
     * Returns null for a null list or a position at or past the end, letting callers skip the row
     * instead of throwing.
     */
    private GuideItem getItem(int position)
    {
        return ((items != null) && (position < items.size())) ? items.get(position) : null;
    }
}
