/*
 * Callback that receives the adapter position of a tapped gallery thumbnail.
 */
package com.velbevik.view.gallery;

public interface ItemClickListener {
    void onItemClick(final int pos);
}
