/*
 * Single-method contract; what refresh reloads is up to each implementer.
 */
package com.velbevik.view.fragment.expense;

public interface Refreshable {

    void refresh();
}
