/*
 * A list dialog shows the transport options stored for one accommodation id, each with an icon,
 * title, duration and price range. showDialog passes the id in the arguments, and onCreate reads
 * it. loadData fetches the default and USD currencies and a matching price format, then loads the
 * options. createAdapter and onLoadFinished treat the loaded object as an ArrayList of
 * TransportOption. Each TransportOptionViewHolder formats prices with the currency fields that
 * loadData set, and the dialog title comes from the first option's label.
 */
package com.velbevik.view.fragment.travel;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.TransportOption;
import com.velbevik.poi.CurrencyInfo;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.fragment.dialog.RecyclerListDialog;
import com.velbevik.view.fragment.recycler.adapter.BaseListAdapter;
import com.velbevik.view.fragment.recycler.adapter.BaseViewHolder;
import com.velbevik.view.fragment.recycler.adapter.ItemSelectedCallback;
import com.tahiti.R;

import java.text.NumberFormat;
import java.util.ArrayList;

public class TransportOptionDialog extends RecyclerListDialog {

    private TextView titleView;
    /**
     * Read from the accommodationIdMtrip argument; it stays 0 when there are no arguments.
     */
    private int accommodationId;
    /**
     * The default currency from SuggestionDao, set by loadData. When it is null, priceFormat is
     * null too.
     */
    private CurrencyInfo accommodation;
    /**
     * The USD currency, also set by loadData and passed as the second currency to
     * formatPriceRange.
     */
    private CurrencyInfo accommodationExtra;
    private NumberFormat priceFormat;

    @Override
    public final RecyclerView.Adapter createAdapter(Object ob) {
        // Unchecked cast: the loaded object must be an ArrayList of TransportOption. The adapter
        // and each holder get null in place of a callback.
        final ArrayList<TransportOption> dbRes = (ArrayList<TransportOption>) ob;
        return new BaseListAdapter(dbRes, null) {
            @Override
            public final BaseViewHolder createViewHolder(ViewGroup parent, int viewType, ItemSelectedCallback selectedCallback) {
                return new TransportOptionViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(
                                R.layout.transport_option_items,
                                parent, false));
            }

        };
    }

    @Override
    public final void onLoadFinished(Loader adapter, Object ob) {
        ArrayList<TransportOption> dbRes = (ArrayList<TransportOption>) ob;
        super.onLoadFinished(adapter, dbRes);
        // The title is set only while the activity exists and from a non-empty list. A null or
        // empty result leaves the layout's title unchanged, and a null labelText sets an empty
        // title.
        if (!isActivityGone()) {
            if (dbRes != null && !dbRes.isEmpty())
                titleView.setText(TextUtils2.emptyIfNull(dbRes.get(0).labelText));
        }
    }

    public static void showDialog(FragmentManager fm, int accommodationId) {
        // Calls presentFragment with the tag used for show, then shows a new instance carrying the
        // accommodation id.
        presentFragment(fm, TransportOptionDialog.class.toString());
        TransportOptionDialog customDialog = new TransportOptionDialog();
        Bundle b = new Bundle();
        b.putInt("accommodationIdMtrip", accommodationId);
        customDialog.setArguments(b);
        customDialog.show(fm, TransportOptionDialog.class.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            accommodationId = args.getInt("accommodationIdMtrip");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = (TextView) view.findViewById(R.id.titleTV);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the view, currency and format references held between loadData and binding.
        titleView = null;
        accommodation = null;
        accommodationExtra = null;
        priceFormat = null;
    }

    @Override
    public final Object loadData() {
        // The price format depends on the default currency's name, so it is built only when that
        // currency exists.
        accommodation = CurrencyInfo.getDefaultCurrency(SuggestionDao.getInstance(getContext()));
        if (accommodation != null) {
            priceFormat = TripHelper.getCurrencyFormat(accommodation.name, SuggestionDao.getInstance(getContext()).context);
        } else {
            priceFormat = null;
        }

        accommodationExtra = CurrencyInfo.getUsdCurrency(SuggestionDao.getInstance(getContext()));

        // Options are fetched for accommodationId; the returned object is what createAdapter and
        // onLoadFinished cast back to an ArrayList.
        return com.velbevik.poi.TransportOption.loadByAccommodation(accommodationId, SuggestionDao.getInstance(getContext()));
    }

    @Override
    public final int getLayoutId() {
        return R.layout.transport_option_dialog;
    }


    public final class TransportOptionViewHolder extends BaseViewHolder {

        private final TextView iconView;
        private final TextView transportView;
        private final TextView durationView;
        private final TextView priceView;

        public TransportOptionViewHolder(View itemView) {
            super(itemView, null);
            iconView = (TextView) itemView.findViewById(R.id.iconITV);
            transportView = (TextView) itemView.findViewById(R.id.transportTileTV);
            durationView = (TextView) itemView.findViewById(R.id.durationTV);
            priceView = (TextView) itemView.findViewById(R.id.priceTV);
        }


        @Override
        public final void setItem(Object object) {
            TransportOption transportOption = (TransportOption) object;
            iconView.setText(transportOption.symbol);
            // extraInfo is handed to parseColorOr with Color.TRANSPARENT as the fallback value.
            iconView.setBackgroundColor(CommonUtils.parseColorOr
                    (transportOption.extraInfo, Color.TRANSPARENT));
            transportView.setText(transportOption.title);
            // totalDuration is cast to int and formatted as minutes; for example, 95 is passed to
            // formatMinutes as 95 minutes.
            durationView.setText(LocalDateFormats.formatMinutes((int) transportOption.totalDuration, false, durationView.getContext()));
            // Reads the dialog's currency fields, so binding depends on loadData having run first.
            // A null priceFormat is passed through when there is no default currency.
            priceView.setText(com.velbevik.poi.TransportOption.formatPriceRange(TransportOptionDialog.this.accommodation, TransportOptionDialog.this.accommodationExtra, TransportOptionDialog.this.priceFormat, transportOption.price, transportOption.priceLow, transportOption.priceHigh));
        }
    }


}
