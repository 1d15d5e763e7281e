/*
 * Click handler that forwards each click to ToolBarFragment.openMap with the fragment given at
 * construction, ignoring the view.
 */
package com.velbevik.view.fragment;

import android.view.View;

final class ToolBarMapClickListener implements View.OnClickListener {

  private final ToolBarFragment toolBarFragment;

  public ToolBarMapClickListener(ToolBarFragment toolBarFragment) {
    this.toolBarFragment = toolBarFragment;
  }

  @Override
  public final void onClick(View view) {
    ToolBarFragment.openMap(toolBarFragment);
  }
}
