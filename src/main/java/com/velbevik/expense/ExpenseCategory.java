package com.velbevik.expense;

/**
 * Only id is set by the constructor. name, icon and displayName stay null and isDefault stays false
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
    public String displayName;
}
