package com.velbevik.expense;

/**
 * Only id is set by the constructor. name, icon and colorHex stay null and isDefault stays false
 * until assigned.
 */
public final class ExpenseCategory {
    public ExpenseCategory(int id_) {
        this.id = id_;
    }
    public int id;
    public String name;
    public String icon;
    public boolean isDefault;
    public String colorHex;
}
