/*
 * Declares a keyed source of list data that can be told to reload.
 */
package com.velbevik.view.fragment.travel;

public interface ListDataSource {
    String getKey();
    void reload();
}
