/*
 * Holder for a power card that finds the title, icon, voltage and frequency views and four plug
 * text views and exposes them as public fields. It sets no text and no listeners, so all content
 * must be filled in by the code that holds it.
 */
package com.velbevik.view.guide.adapter2;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tahiti.R;

public final class VoltageHolder extends RecyclerView.ViewHolder {
	public final TextView titleView;
	public final TextView iconView;

	public final TextView voltageView;
	public final TextView frequencyView;
	public final TextView plug1View;
	public final TextView plug2View;
	public final TextView plug3View;
	public final TextView plug4View;

	public VoltageHolder(View parentView) {
		super(parentView);

		titleView = (TextView) parentView.findViewById(R.id.titleNameTV);
		iconView = (TextView) parentView.findViewById(R.id.iconTV);

		voltageView = (TextView) parentView.findViewById(R.id.voltageTV);
		frequencyView = (TextView) parentView.findViewById(R.id.frequencyTV);
		plug1View = (TextView) parentView.findViewById(R.id.plug1TV);
		plug2View = (TextView) parentView.findViewById(R.id.plug2TV);
		plug3View = (TextView) parentView.findViewById(R.id.plug3TV);
		plug4View = (TextView) parentView.findViewById(R.id.plug4TV);

	}
}
