/*
 * Describes one ZGROUPANCILLARY row that ties a group id to an ancillary. The constructor copies
 * the ancillary's ids and custom flag, insertSql supplies an insert-or-replace with five
 * placeholders, and bindValues fills them in that statement's column order.
 */
package com.velbevik.dao.entity2;

import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.Ancillary;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.tools.TextUtils2;

public final class GroupAncillary extends DbRecord {
	public int groupId;
	public String affiliateId;
	public String affiliateSubId; 
	public int ancillaryId;
	public boolean isCustom;
		
    public GroupAncillary(int group, Ancillary ancillary) {
		groupId = group;
        affiliateId = ancillary.affiliateId;
        affiliateSubId = ancillary.affiliateSubId;
        ancillaryId = ancillary.id;
        isCustom = ancillary.is_custom;
	}

	@Override public final String insertSql() {
		return "insert or replace into ZGROUPANCILLARY ( " +
			"ZGROUPID" +
			",ZANCILLARY" +
			",ZANCILLARYISCUSTOM" +
			",ZAFFILIATEID" +
			", ZAFFILIATESUBID) " +
			"VALUES (?,?,?,?,?)";
	}

	@Override public final void bindValues(ParamBinder stat, int index, DatabaseDao dao) throws Exception {
		// Positions count from 1 and follow insertSql's column list, not field order. The index
		// argument is unused, the flag is stored as 1 or 0, and only the two affiliate strings
		// pass through emptyIfNull.
		int index2 = 1;
		stat.bindInt(index2++, groupId);
		stat.bindInt(index2++, ancillaryId);
		stat.bindInt(index2++, isCustom ? 1 : 0);
		stat.bindString(index2++, TextUtils2.emptyIfNull(affiliateId));
		stat.bindString(index2++, TextUtils2.emptyIfNull(affiliateSubId));
	}	
}
