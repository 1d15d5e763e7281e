/*
 * Hands the position of a tapped row, with the activity given at construction, to the static
 * GeneralInfoActivity.openArticleAt; the row's view and id are not passed on.
 */
package com.velbevik.view.settings;

import android.view.View;
import android.widget.AdapterView;

/**
 * Opens the article of the clicked row.
 */
final class GeneralInfoItemClickListener implements AdapterView.OnItemClickListener {
  private final GeneralInfoActivity activity;

  public GeneralInfoItemClickListener(GeneralInfoActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    GeneralInfoActivity.openArticleAt(activity, position);
  }
}
