/*
 * Simple list item holding a label, detail text, an enabled flag and two numbers, built either
 * from raw strings or by copying fields from a Subject.
 */
package com.velbevik.view.item;

import com.velbevik.poi.Subject;
import com.velbevik.view.BaseRecyclerAdapterFragment.ItemData;

/**
 * Simple item descrbied by 2 strings+flag.
 */
public class ItemInfo extends ItemData {

  public String label;
  public String detail;
  public boolean enabled;
  public boolean fromServer;
  @SuppressWarnings("UnusedDeclaration")
  public int version;
  public int sequence;

  public ItemInfo(int i, String l, String d) {
    this(i, l, d, true);
  }

  public ItemInfo(int i, String l, String d, boolean e) {
    super(i);
    label = l;
    detail = d;
    enabled = e;
    sequence = -1;
    fromServer = false;
    version = -1;
  }

  /**
   * Delegates for the Subject mapping, then overwrites fromServer, which that constructor always
   * sets to true.
   */
  public ItemInfo(boolean b, Subject subject, boolean e) {
    this(subject, e);
    this.fromServer = b;
  }

  public ItemInfo(Subject subject, boolean e) {
    super(subject.id);
    label = subject.symbol;
    detail = subject.name;
    enabled = e;
    sequence = subject.color;
    fromServer = true;
    version = subject.textColor;
  }
}
