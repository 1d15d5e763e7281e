/*
 * Maps each expense table column to its string resource id. fromResId looks a column up by that
 * id.
 */
package com.velbevik.expense;

import com.tahiti.R;

public enum ExpenseColumn {
    DATE(R.string.Date),
    PAYMENT_METHOD(R.string.Payment_method),
    CURRENCY(R.string.Currency),
    TYPE(R.string.Type);

    public final int textResId;

    ExpenseColumn(int textResId) {
        this.textResId = textResId;
    }

    public static ExpenseColumn fromResId(int resid) {
        for (ExpenseColumn type : values()) {
            if (type.textResId == resid) {
                return type;
            }
        }
        // Any id that matches no constant, such as 0, falls back to DATE.
        return DATE;
    }
}
