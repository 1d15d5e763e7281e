/*
 * Limits the date picker range to the main voyage's travel dates, which are loaded in the
 * background once the activity exists; the dates shown on screen are not changed.
 */
package com.velbevik.view.component.calendar;

import android.os.Bundle;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.VoyageQueries;

import java.util.Date;

public class TowDateTravelLimitedFragment extends TowDateFragment
{
	
	public TowDateTravelLimitedFragment()
	{
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{		
		super.onActivityCreated(savedInstanceState);
		
		AsyncRunner.runInBackground(new BackgroundTask<Date[]>()
		{		
			@Override
			public final Date[] compute() throws Exception 
			{
				return loadDates();
			}

			// Any exception while loading yields null, so onResult leaves both limits unbounded.
			private Date[] loadDates()
			{
				try
				{
					return VoyageQueries.loadMainVoyage(false, false, SuggestionDao.getInstance(getContext())).travelDates;
				}
				catch(Exception e)
				{
					return null;
				}
			}
		
			@Override
			public final void onResult(Date[] result)
			{
				super.onResult(result);
				
				// Both limits are reset to -1 first, so a null result or a null end leaves that
				// side unbounded. The array is read at indexes 0 and 1, so it must hold at least
				// two elements.
				if(!isActivityGone())
				{
                    minMillis = -1;
                    maxMillis = -1;

					if(result != null)
					{
						if(result[0] != null)
                            minMillis = result[0].getTime();

						if(result[1] != null)
                            maxMillis = result[1].getTime();
					}
				}			
			}
		});
	}
}
