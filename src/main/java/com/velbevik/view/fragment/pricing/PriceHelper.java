/*
 * Gathers the currency state a pricing screen uses: a flag for two named app builds, the default
 * currency with a whole-number format for the app locale, and the user's selected currency. The
 * constructor reads everything once. clear drops the currency state but keeps the final app flag.
 */
package com.velbevik.view.fragment.pricing;

import android.content.Context;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.CurrencyInfo;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.TripHelper;

import java.text.NumberFormat;

public final class PriceHelper
{
	public CurrencyInfo voyage, savedVoyage;
	public NumberFormat currencyFormat;
	public final boolean isBudapestOrPrague;
	
	public PriceHelper(final Context context)
	{
		// The returned instance is discarded, and appName is then read from a static field.
		AppSettings2.getInstance(context);
		final String appName = AppSettings2.appName;
		this.isBudapestOrPrague = 
			   "budapest".equalsIgnoreCase(appName) 
			|| "prague".equalsIgnoreCase(appName);
		
		final SuggestionDao suggDao = SuggestionDao.getInstance(context);
		this.voyage = CurrencyInfo.getDefaultCurrency(suggDao);
		if(this.voyage != null)
		{
				//获取货币的格式，如$ 663，且默认为整数，没有小数点
			this.currencyFormat = NumberFormat.getCurrencyInstance(
					AppSettings.getInstance(context).locale);
			this.currencyFormat.setCurrency(
					TripHelper.parseCurrency(this.voyage.name));
			this.currencyFormat.setMaximumFractionDigits(0);
		}
		else
		{
			// Callers get a null format whenever there is no default currency.
			this.currencyFormat = null;
		}
		// The selected currency is read even when no default currency exists.
		this.savedVoyage = CurrencyInfo.getSelectedCurrency(suggDao);
	}
	
	public final void clear()
	{
		this.voyage = null;
		this.savedVoyage = null;
		this.currencyFormat = null;
	}
}
