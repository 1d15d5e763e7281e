/*
 * Row model for the guide list. select, deselect and insertAfter move the state value between 1,
 * 2, 3 and 4 on the item being left and the item being chosen, then append items to the caller's
 * list. Appending first records the list size as listSize. An item whose listSize or viewType is
 * negative is never added.
 */
package com.velbevik.view.guide.model;

import java.util.ArrayList;

public final class GuideItem {
    public String countryInfo;
    public String description;
    public String iconText;
    public String imageUrl;
    public String lastUpdate;
    public String subjectName;
    public int displayOrder;
    public int groupIndex;
    public int groupId;
    public int index;
    public int position;
    public int state = 4;
    public int textColor;
    public int viewType = 18;
    public int flag = 0;
    public int listSize;

    /**
     * With a negative pos, this item is appended and null is returned. With no current item, this
     * item gets state 1 and is returned without being appended. Otherwise current is appended, and
     * this item gets 3 if it holds current's position, or 1 if it does not. For example, if
     * current is at position 2 with state 3 and pos is 5, current drops to 2 and is appended, and
     * this item gets state 1.
     */
    public final GuideItem select(ArrayList<GuideItem> list, GuideItem current, int pos) {
        if (pos < 0) {
            this.append(list);
            return null;
        }
        this.position = pos;
        if (current == null) {
            this.state = 1;
            return this;
        }
        if (current.position != pos) {
            int prevState = current.state;
            if (prevState == 1) {
                current.state = 4;
            } else if (prevState == 3) {
                current.state = 2;
            }
            current.append(list);
            this.state = 1;
        } else {
            current.append(list);
            this.state = 3;
        }
        return this;
    }

    /**
     * Applies the same 1→4 and 3→2 state change that select applies to the item it leaves, then
     * appends the item. It always returns null.
     */
    public static GuideItem deselect(GuideItem item, ArrayList<GuideItem> list) {
        if (item != null) {
            int prevState = item.state;
            if (prevState == 1) {
                item.state = 4;
            } else if (prevState == 3) {
                item.state = 2;
            }
            item.append(list);
        }
        return null;
    }

    private void append(ArrayList<GuideItem> list) {
        // The size is taken before the add, so listSize equals the index the item will occupy.
        this.listSize = list.size();
        addIfValid(this, list);
    }

    public final GuideItem insertAfter(ArrayList<GuideItem> list, GuideItem item) {
        deselect(item, list);
        this.listSize = list.size();
        addIfValid(this, list);
        return null;
    }

    private static void addIfValid(GuideItem item, ArrayList<GuideItem> list) {
        if (!item.isValid()) {
            new StringBuilder("id ").append(item.listSize).append(" and viewType:").append(item.viewType)
                    .append(" should be positive value ");
            return;
        }
        list.add(item);
    }

    private boolean isValid() {
        return this.listSize >= 0 && this.viewType >= 0;
    }
}
