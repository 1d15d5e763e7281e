/*
 * Copies a positional string array into twelve string fields and a boolean flag, passing each
 * string through TextUtils2.emptyIfNull.
 */
package com.velbevik.view.item;

import com.velbevik.tools.TextUtils2;

public final class RecordFields {
  public String field0;
  public String field1;
  public String field2;
  public String field3;
  public String field4;
  public String field5;
  public String field6;
  public String field7;
  public String field8;
  public String field9;
  public String field10;
  public String field11;
  public boolean flag;

  /**
   * ids needs at least 13 entries: indexes 0 to 11 fill the fields in order and index 12 goes to
   * TextUtils2.toBoolean for the flag, so a shorter array throws ArrayIndexOutOfBoundsException.
   */
  public RecordFields(String[] ids) {
    field0 = TextUtils2.emptyIfNull(ids[0]);
    field1 = TextUtils2.emptyIfNull(ids[1]);
    field2 = TextUtils2.emptyIfNull(ids[2]);
    field3 = TextUtils2.emptyIfNull(ids[3]);
    field4 = TextUtils2.emptyIfNull(ids[4]);
    field5 = TextUtils2.emptyIfNull(ids[5]);
    field6 = TextUtils2.emptyIfNull(ids[6]);
    field7 = TextUtils2.emptyIfNull(ids[7]);
    field8 = TextUtils2.emptyIfNull(ids[8]);
    field9 = TextUtils2.emptyIfNull(ids[9]);
    field10 = TextUtils2.emptyIfNull(ids[10]);
    field11 = TextUtils2.emptyIfNull(ids[11]);
    flag = TextUtils2.toBoolean((Object) ids[12]);
  }
}
