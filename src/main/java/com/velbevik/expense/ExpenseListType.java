/*
 * Names the two server list kinds, each carrying the key string returned by getName.
 */
package com.velbevik.expense;

public enum ExpenseListType {
    PAYMENT_METHOD("payment_modes"),
    EXPENSE_CATEGORIES("expense_categories");

    private final String name;

    ExpenseListType(final String value) {
        name = value;
    }

    public String getName() {
        return name;
    }
}
