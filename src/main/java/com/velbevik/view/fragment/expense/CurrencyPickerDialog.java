/*
 * Shows a list of currencies in a dialog, lets the user pick one and hands the choice to the
 * parent fragment or, failing that, the activity. showForCurrency puts the current currency id
 * into the arguments; loadData reads the currency list and finds that id's index, createAdapter
 * wraps the list, and onLoadFinished scrolls to that index once. Tapping a row resolves its
 * CurrencyInfo through the adapter, notifies the listener and dismisses the dialog.
 * selectedPosition is shared between the load and the scroll, and after the first scroll it holds
 * a sentinel so later loads skip the lookup.
 */
package com.velbevik.view.fragment.expense;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.CurrencyInfo;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.dialog.RecyclerListDialog;
import com.tahiti.R;

import java.util.ArrayList;

public class CurrencyPickerDialog extends RecyclerListDialog {

	// -122 marks that the initial scroll has already been done
	private int selectedPosition = 0;

	/**
	 * Implemented by the parent fragment or the host activity to receive the tapped currency; the
	 * parent fragment is checked first.
	 */
	public interface OnCurrencySelectedListener{
		void onCurrencySelected(CurrencyInfo currencyInfo);
	} 
	
	
	@Override
	public final RecyclerView.Adapter createAdapter(Object data) {
		// The cast matches what loadData returns; a null list gives an adapter with zero rows.
		ArrayList<CurrencyInfo> items = (ArrayList<CurrencyInfo>) data;
		return new CurrencyAdapter(items);
	}
	
	@Override
	public final Object loadData() {
		return loadCurrencies();
	}
	
	@Override
	public final void onLoadFinished(androidx.loader.content.Loader loader, Object items) {
		super.onLoadFinished(loader, items);

		// one-shot scroll to selected item
		if (selectedPosition > 0) {
			RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
			if (layoutManager != null) {
				// Skips an index beyond the loaded rows, e.g. index 40 when only 30 rows are
				// present.
				if (selectedPosition < recyclerView.getLayoutManager().getItemCount()) {
					layoutManager.scrollToPosition(selectedPosition);
				}
			}
			selectedPosition = -122;
		}
	}
	
	/**
	 * The id is read back from "currencyKey1" in loadCurrencies, and an id of zero or less selects
	 * no row.
	 */
	public static void showForCurrency(FragmentManager fm, int currencyId) {
		presentFragment(fm, CurrencyPickerDialog.class.toString());
		CurrencyPickerDialog dialog = new CurrencyPickerDialog();
		dialog.setStyle(STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);

		Bundle bundle = new Bundle();
		bundle.putInt("currencyKey1", currencyId);
		dialog.setArguments(bundle);
		dialog.show(fm, CurrencyPickerDialog.class.toString());
	}


	protected final class CurrencyAdapter extends RecyclerView.Adapter {

        final ArrayList<CurrencyInfo> items;

        private CurrencyAdapter(ArrayList<CurrencyInfo> initialItems) {
            this.items = initialItems;
        }
        
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        	CurrencyViewHolder vh = (CurrencyViewHolder)holder;
        	CurrencyInfo info = items.get(position);

        	// A currency with long name "Euro", name "EUR" and symbol "€" shows "Euro - EUR (€)";
        	// with a blank symbol it shows "Euro - EUR".
        	vh.label.setText(String.format("%s - %s%s",
        			info.longName,
        			info.name,
        			TextUtils2.isBlank(info.symbol) ? "" :" (" + info.symbol + ")"));
        }

		@Override
		public final int getItemCount() {
			// Items are null when loading failed, which shows as an empty list.
			return this.items != null ? this.items.size() : 0;
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_dialog_text_row, parent, false);
			return new CurrencyViewHolder(view);
		}
    }
    
    /**
     * Non-static inner class, so the click handler can reach the dialog's recyclerView and
     * arguments.
     */
    final class CurrencyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView label;

        public CurrencyViewHolder(View frame) {
            super(frame);

            frame.setOnClickListener(this);
            
            this.label = (TextView)frame.findViewById(R.id.itemBtn1);
            this.label.setTextColor(androidx.core.content.ContextCompat.getColor(frame.getContext(), R.color.darkGreyColor));
        }

        @Override
        public final void onClick(View v) {
        	// Clicks are ignored once the activity is gone or the list is not set up.
        	if (!isActivityGone() && recyclerView != null) {
                int position = getAdapterPosition();
                // getAdapterPosition returns a negative value (NO_POSITION) when the row is not
                // bound to an adapter position.
                if (position >= 0) {
                	RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                	if (baseAdapter != null) {
                        CurrencyAdapter adapter = (CurrencyAdapter) baseAdapter;
                        CurrencyInfo item = adapter.items != null && position < adapter.items.size() 
		        				? adapter.items.get(position) : null;
		        		if (item != null) {
		        			CurrencyPickerDialog currencyPickerDialog = CurrencyPickerDialog.this;
	                        
		        			currencyPickerDialog.getArguments().getInt("facebook-session");
		        			// If neither the parent fragment nor the activity implements the
		        			// listener, the choice is dropped, but the dialog still closes.
		        			if (currencyPickerDialog.getParentFragment() instanceof OnCurrencySelectedListener) {
		        				((OnCurrencySelectedListener)currencyPickerDialog.getParentFragment()).onCurrencySelected(item);
		        			} else if (currencyPickerDialog.getActivity() instanceof OnCurrencySelectedListener) {
		        				((OnCurrencySelectedListener)currencyPickerDialog.getActivity()).onCurrencySelected(item);
		        			}
		        			currencyPickerDialog.dismiss();
		                }
                	}
                }
            }
        }
    }

	/**
	 * Returns the currency list and, unless the one-time scroll has already happened, sets
	 * selectedPosition to the index of the currency whose id was passed in.
	 */
	private ArrayList<CurrencyInfo> loadCurrencies() {
        ArrayList<CurrencyInfo> currencies = null;

    	try {
            currencies = CurrencyInfo.listCurrencies(SuggestionDao.getInstance(getContext()));
            if (selectedPosition != -122) {
                int currencyId = getArguments().getInt("currencyKey1");
        		if (currencyId > 0) {
        			// Scans the whole list, so with duplicate ids the last match sets the
        			// position; e.g. id 12 found at index 5 gives selectedPosition 5.
        			for (CurrencyInfo currency : currencies) {
        				if (currency.currencyId == currencyId) {
        					selectedPosition = currencies.indexOf(currency);
        				}
        			}
        		}
            }
        } catch (Exception e) {
            // Any failure is logged without crashing; the method then returns null, or the list if
            // it was read before the failure.
            ExceptionReporter.logException(e, false);
        }
		return currencies;
	}
}
