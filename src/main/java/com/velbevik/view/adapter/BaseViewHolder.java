package com.velbevik.view.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the holders of the voyage item list.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
