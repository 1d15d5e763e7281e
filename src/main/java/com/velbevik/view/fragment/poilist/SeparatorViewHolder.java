/*
 * Holds a section header row in the POI list. The constructor colors its text with the top bar
 * colors. It also gives the row full-span StaggeredGridLayoutManager layout params, so the header
 * stretches across every column instead of filling one cell.
 */
package com.velbevik.view.fragment.poilist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.tahiti.R;

public final class SeparatorViewHolder extends RecyclerView.ViewHolder {

    public final TextView separatorText;

    public SeparatorViewHolder(final View convertView) {
        super(convertView);
        separatorText = (TextView) convertView.findViewById(R.id.separatorLL);
        final Context context = convertView.getContext();
        separatorText.setBackgroundColor(ContextCompat.getColor(context, R.color.topBarBkgColor));
        separatorText.setTextColor(ContextCompat.getColor(context, R.color.topBarTextIconColor));
        // Replacing the layout params ties this holder to a StaggeredGridLayoutManager. The width
        // matches the parent and the height wraps the text.
        final StaggeredGridLayoutManager.LayoutParams p = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    p.setFullSpan(true);
        convertView.setLayoutParams(p);
    }

}
