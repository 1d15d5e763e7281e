/*
 * Click listener for the album's share icon that defers to the fragment's shareCurrentPhoto.
 */
package com.velbevik.view.fragment.note.album;

import android.view.View;

final class AlbumShareListener implements View.OnClickListener {
    private final AlbumFragment album;

    public AlbumShareListener(AlbumFragment album) {
        this.album = album;
    }

    @Override
    public final void onClick(View v) {
        album.shareCurrentPhoto();
    }
}
