/*
 * Two-way currency converter row: two edit fields are kept in sync using rates from a RatesSource,
 * and each field's watcher converts its new text into the other field. bindRates loads the rates
 * and restores the last typed amount from AppSettings. Until both rates are present the watchers
 * do nothing and the row stays hidden. Each watcher detaches the opposite watcher while it writes,
 * so its write is not converted back.
 */
package com.velbevik.view.guide.adapter2;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.poi.CurrencyInfo;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.ViewTextSetter;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.setting.CurrencyConverterFragment;
import com.velbevik.view.guide.adapter.GuideListener;
import com.tahiti.R;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;

public final class CurrencyHolder extends RecyclerView.ViewHolder {
	private final NumberFormat numberFormat  = NumberFormat.getInstance();;
	public final TextView titleView;
	public final TextView iconView;

	public final EditText localCurrencyEdit;
	public final EditText guideCurrencyEdit;
	private final int maxLength = Integer.MAX_VALUE - 1;

	// -234 marks a rate that is not loaded
	double localRate = -234, guideRate = -234;

	/**
	 * Attached to guideCurrencyEdit. It converts the guide amount into localCurrencyEdit as amount
	 * * guideRate / localRate, so 10 with guideRate 4 and localRate 2 gives 20. It saves the text
	 * under KEY_GUIDE_RATE and clears KEY_LOCALE_RATE, so only the side edited last is restored.
	 */
	final TextWatcher localWatcher = new TextWatcher() {
		public void afterTextChanged(Editable editable) {
			if (!isRatesLoaded()) {
				return;
			}
			//This protect the reverse conversion
			localCurrencyEdit.removeTextChangedListener(guideWatcher);
			String guide = editable.toString();
			// A lone decimal point becomes "0." so that it parses as zero.
			if (".".equalsIgnoreCase(guide)) {
				guide = "0.";
			}
			// Blank or overlong input leaves the other field unchanged. The watcher is re-added
			// before returning so later edits still convert.
			if (guide.length() >= maxLength || TextUtils2.isBlank(guide)) {
				localCurrencyEdit.addTextChangedListener(guideWatcher);
				return;
			}
			AppSettings settings = AppSettings.getInstance(itemView.getContext());
			settings.putString("KEY_GUIDE_RATE", guide);
			settings.removeKey("KEY_LOCALE_RATE");
			final double rateValue = parseRate(guide);

			final BigDecimal bd2 = new BigDecimal(rateValue * guideRate / localRate);
			final String localFormatted = CurrencyConverterFragment.formatCurrency(bd2, localCurrencyEdit.getContext());
			localCurrencyEdit.setText(localFormatted);
			localCurrencyEdit.addTextChangedListener(guideWatcher);
		}

		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		}
	};


	/**
	 * Attached to localCurrencyEdit and mirrors localWatcher. It writes amount * localRate /
	 * guideRate into guideCurrencyEdit, so 10 with localRate 2 and guideRate 4 gives 5, and it
	 * keeps the text under KEY_LOCALE_RATE.
	 */
	final TextWatcher guideWatcher = new TextWatcher() {
		public void afterTextChanged(Editable editable) {
			if (!isRatesLoaded()) {
				return;
			}
			guideCurrencyEdit.removeTextChangedListener(localWatcher);
			String local = editable.toString();
			if (".".equalsIgnoreCase(local)) {
				local = "0.";
			}
			if (local.length() >= maxLength || TextUtils2.isBlank(local)) {
				guideCurrencyEdit.addTextChangedListener(localWatcher);
				return;
			}
			AppSettings settings = AppSettings.getInstance(itemView.getContext());
			settings.putString("KEY_LOCALE_RATE", local);
			settings.removeKey("KEY_GUIDE_RATE");
			final double rateValue = parseRate(local);
			final Double result = rateValue * localRate / guideRate;
			final String localFormatted = CurrencyConverterFragment.formatCurrency(result, guideCurrencyEdit.getContext());
			guideCurrencyEdit.setText(localFormatted);
			guideCurrencyEdit.addTextChangedListener(localWatcher);
		}

		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		}
	};



	public CurrencyHolder(View parentView, GuideListener dataSource) {
		super(parentView);

		titleView = (TextView) parentView.findViewById(R.id.titleNameTV);
		iconView = (TextView) parentView.findViewById(R.id.iconTV);

		localCurrencyEdit = (EditText) parentView.findViewById(R.id.localeCurrencyEditText);
		guideCurrencyEdit = (EditText) parentView.findViewById(R.id.guideCurrencyEditText);
		// The watchers are attached before bindRates, so the text it restores is converted into
		// the other field at once.
		localCurrencyEdit.addTextChangedListener(guideWatcher);
		guideCurrencyEdit.addTextChangedListener(localWatcher);

		bindRates(parentView, dataSource);
	}

	public interface RatesSource {
		CurrencyInfo getLocalRate();
		CurrencyInfo getGuideRate();
	}


	/**
	 * Hides the row, copies both rates and currency names, and shows the row again only when both
	 * CurrencyInfo values are present. If either is missing, the rates are reset to the unloaded
	 * marker and the row stays hidden. The restored text goes into the field edited last, or 1
	 * goes into the local field, and the watchers fill the other side.
	 */
	public void bindRates(View item, RatesSource dataSource) {
		item.setVisibility(View.GONE);
		CurrencyInfo localeRate = dataSource.getLocalRate();
		CurrencyInfo guideRate = dataSource.getGuideRate();
		if (localeRate == null || guideRate == null) {
			this.localRate = -234;
			this.guideRate = -234;
			return;
		}
		this.localRate = localeRate.rate;
		this.guideRate = guideRate.rate;

		ViewTextSetter.setTextById(localeRate.name, R.id.symbolResultConvTV, item);
		ViewTextSetter.setTextById(guideRate.name, R.id.localSymbolTV, item);
		Context ctx = item.getContext();
		AppSettings settings = AppSettings.getInstance(ctx);
		if (!TextUtils2.isBlank(settings.getString("KEY_LOCALE_RATE", ""))) {
			localCurrencyEdit.setText(settings.getString("KEY_LOCALE_RATE", ""));
		} else if (!TextUtils2.isBlank(settings.getString("KEY_GUIDE_RATE", ""))) {
			guideCurrencyEdit.setText(settings.getString("KEY_GUIDE_RATE", ""));
		} else {
			localCurrencyEdit.setText(ViewUtils.formatNumber(1, ctx));
		}
		itemView.setVisibility(View.VISIBLE);
	}

	public boolean isRatesLoaded() {
		return localRate != -234 && guideRate != -234;
	}

	/**
	 * Reads an amount written in either decimal style. Both ',' and '.' are replaced by the
	 * default locale's separator before NumberFormat parses it, so "1.5" reads as 1.5 in a locale
	 * that uses a comma. If that throws, it retries with Double.parseDouble using dots, and it
	 * returns 0 when both fail, logging each failure.
	 */
	public double parseRate(String rate) {
		try {
			char localeSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
			String localeFormatted = String.valueOf(localeSeparator);
			String localeInput = rate.replace(",", localeFormatted).replace(".", localeFormatted);
			final Number number = numberFormat.parse(localeInput);
			if (number != null) {
				return number.doubleValue();
			}
		} catch (ParseException ignore) {
			ExceptionReporter.logException(ignore, false);
		}

		try {
			return Double.parseDouble(rate.replaceAll(",", ".").trim());
		} catch (Exception ex) {
			ExceptionReporter.logException(ex, false);
			return 0d;
		}
	}
}
