/*
 * Generic listener that receives a typed result and a separate completion call.
 */
package com.velbevik.view.item;

public interface Callback<T> {
  void onResult(T result);

  void onComplete();
}
