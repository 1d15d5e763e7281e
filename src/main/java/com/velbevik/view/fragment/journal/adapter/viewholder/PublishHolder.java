/*
 * Holder for the publish row; it has no bind, so its label text and click handler are set once,
 * when the holder is created.
 */
package com.velbevik.view.fragment.journal.adapter.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.view.fragment.journal.list.adapter.RowActionListener;
import com.tahiti.R;

public final class PublishHolder extends RecyclerView.ViewHolder {
    public PublishHolder(View view, RowActionListener rowActionListener) {
        super(view);
        ((TextView) view.findViewById(R.id.publishTripTV)).setText(R.string.Publish);
        view.findViewById(R.id.publishTripBtn).setOnClickListener(new PublishClickListener(rowActionListener));
    }
}
