/*
 * Writes one ZGROUPINFO row from a group's profile fields through an insert-or-replace statement.
 * bindValues, insertSql and variantKey all branch on whether userId is positive, so the bound
 * values match the statement form that was chosen. The two forms differ only in how ZUSER is
 * filled: directly from userId, or carried over from a row already stored for the same group.
 */
package com.velbevik.dao.entity2;

import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

public class GroupInfo extends DbRecord {
    public int groupId;
    public int userId;
    public int shareId;
    public String address1;
    public String address2;
    public String city;
    public String country;
    public String description;
    public String email;
    public String facebookPage;
    public String name;
    public String phone;
    public String twitterPage;
    public String groupContacts;
    public String corporateId;
    public String officeId;
    public boolean hasReviewActivities;
    public String language;
    public String pictureUrl;
    public String website;
    public String forwardEmail;
	public String zipCode;
	
	@Override public final void bindValues(ParamBinder stat, int index, DatabaseDao dao) throws Exception {
		int i = 1;
		stat.bindString(i++, groupContacts);
		// Position 2 is ZUSER. A positive userId is stored directly; otherwise groupId feeds the
		// subquery, which runs before the replace and copies zuser from the group's existing row,
		// or gives NULL if there is none. For userId 0 and groupId 7, ZUSER keeps whatever row 7
		// already held.
		if (userId > 0) {
			stat.bindInt(i++, userId);			
		} else {
			stat.bindInt(i++, groupId);			
		}
		stat.bindString(i++, address1);
		stat.bindString(i++, address2);
		// groupId is bound a second time here, now as the ZGROUPID value itself.
		stat.bindInt(i++, groupId);
		stat.bindInt(i++, shareId);
		stat.bindString(i++, city);
		stat.bindString(i++, country);
		stat.bindString(i++, description);
		stat.bindString(i++, email);
		stat.bindString(i++, facebookPage);
		stat.bindString(i++, name);
		stat.bindString(i++, phone);
		stat.bindString(i++, twitterPage);
		stat.bindString(i++, officeId);
		stat.bindString(i++, corporateId);
		// The flag is stored as 1 or 0.
		stat.bindInt(i++, hasReviewActivities ? 1 : 0);
        stat.bindString(i++, language);
        stat.bindString(i++, pictureUrl);
        stat.bindString(i++, website);
        stat.bindString(i++, forwardEmail);
        stat.bindString(i++, zipCode);
	}

	@Override public final String insertSql() {
		// The column lists are identical in both branches; only the second value differs, a plain
		// placeholder here and a lookup by ZGROUPID below.
		if (userId > 0) {
			return
				" insert or replace into ZGROUPINFO ( " +
				"ZGROUPCONTACTS , " +
				"ZUSER , " +
				"zaddress1 , " +
				"zaddress2 , " +
				"ZGROUPID  , " +
				"zidshare , " +
				"zcity  , " +
				"zcountry  , " +
				"zdescription  , " +
				"zemail , " +
				"zfb_page , " +
				"zname , " +
				"zphone , " +
				"ztwpage , " +
				"ZOFFICEID , " +
				"ZCORPORATEID , " +
				"ZHAS_REVIEW_ACTIVITIES , " +
			    "zlanguage , " +
			    "zpictureurl , " +
			    "zwebsite , " +
			    "zforward_email , " +
			    "zzip " +
				") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		} else {
			return
				" insert or replace into ZGROUPINFO ( " +
				"ZGROUPCONTACTS , " +
				"ZUSER , " +
				"zaddress1 , " +
				"zaddress2 , " +
				"ZGROUPID  , " +
				"zidshare , " +
				"zcity  , " +
				"zcountry  , " +
				"zdescription  , " +
				"zemail , " +
				"zfb_page , " +
				"zname , " +
				"zphone , " +
				"ztwpage , " +
				"ZOFFICEID , " +
				"ZCORPORATEID , " +
				"ZHAS_REVIEW_ACTIVITIES , " +
			    "zlanguage , " +
			    "zpictureurl , " +
			    "zwebsite , " +
			    "zforward_email , " +
			    "zzip " +
				") VALUES (?,(select zuser from zgroupinfo where ZGROUPID = ? limit 1),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		}
	}	

	/**
	 * Appends 2 for the direct-user form and 1 for the lookup form, so the two statement texts get
	 * distinct keys.
	 */
	@Override public final String variantKey() {
		return getClass().getName() + (userId > 0 ? "2" : "1"); 
	}
}
