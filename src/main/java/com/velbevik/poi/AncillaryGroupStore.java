/*
 * Removes rows from ZGROUPANCILLARY, either the rows of one group or all of them, and returns the
 * result of the delete call.
 */
package com.velbevik.poi;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.tools.ExceptionReporter;

public final class AncillaryGroupStore {
  public static boolean hasGroupAncillary(int groupId, DatabaseAccess access) {
    // Deletes rather than queries; a groupId of zero or below matches no row.
    return access.deleteWhere("ZGROUPANCILLARY", "ZGROUPID>0 and ZGROUPID= " + groupId, null);
  }

  public static boolean deleteAllAncillary(DatabaseAccess access) {
    try {
      return access.deleteWhere("ZGROUPANCILLARY", null, null);
    } catch (Throwable e) {
      ExceptionReporter.logException(e, false);
    }
    return false;
  }
}
