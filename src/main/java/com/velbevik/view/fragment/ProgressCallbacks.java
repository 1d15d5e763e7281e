/*
 * Contract for a progress host: set its visibility, hide it, and react when a form is ready.
 */
package com.velbevik.view.fragment;

public interface ProgressCallbacks {

  void setVisible(boolean isVisible);

  void hide();

  void onFormReady();
}
