/*
 * Reads, imports and clears the travel group record kept in ZGROUPINFO. loadGroup picks one row by
 * matching the main voyage's group or the user's share id and fills this subclass, adding the
 * voyage id. importGroups parses the first group of a server JSON array into the base entity,
 * saves it through IndexImporter and may download its picture into the graphics directory.
 * deleteGroupPictures reads picture URLs from ZGROUPINFO, so it has to run before clearGroups
 * empties that table. hasContactInfo inspects the JSON held in groupContacts.
 */
package com.velbevik.poi;

import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.IndexImporter;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.api.HttpDownloader;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.TextUtils2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public final class GroupInfo extends com.velbevik.dao.entity2.GroupInfo {
  /**
   * ZVOYAGE.ZIDMTRIP of the voyage of this group, the main voyage first; 0 when none is stored.
   */
  public int voyageId;

  /**
   * Only the id is set; the other fields keep their defaults until loadGroup fills them.
   */
  public GroupInfo(int groupId) {
    this.groupId = groupId;
  }

  public static GroupInfo loadCurrentGroup(DatabaseAccess access) {
    // Uses the share id stored in app settings, so a non-positive value limits the match to the
    // group of the main voyage.
    return loadGroup(AppSettings.getShareId(access.context), access);
  }

  /**
   * Returns the first row of a query that matches the group of the voyage with zismain=1, or, when
   * shareId is positive, any group whose zuser equals shareId. AND binds tighter than OR, so the
   * main-voyage group and the share-id groups are alternatives. The ORDER BY ranks the main-voyage
   * group 1 and the others 10, so the main-voyage group wins. Returns null when nothing matches or
   * the query fails.
   */
  public static GroupInfo loadGroup(int shareId, DatabaseAccess access) {
    try (
        Cursor cursor = access.rawQuery(
            "SELECT " +
                "ZGROUPINFO.ZGROUPID as ZGROUPINFO_ZGROUPID," +
                " ZGROUPINFO.ZNAME as ZGROUPINFO_ZNAME," +
                " ZGROUPINFO.zphone as ZGROUPINFO_zphone," +
                " ZGROUPINFO.zemail as ZGROUPINFO_zemail," +
                " ZGROUPINFO.zwebsite as ZGROUPINFO_zwebsite," +
                " ZGROUPINFO.zdescription as ZGROUPINFO_zdescription," +
                " ZGROUPINFO.zfb_page as ZGROUPINFO_zfb_page," +
                " ZGROUPINFO.zpictureurl as ZGROUPINFO_zpictureurl," +
                " ZGROUPINFO.zidshare as ZGROUPINFO_zidshare," +
                " ZGROUPINFO.zaddress1 as ZGROUPINFO_zaddress1," +
                " ZGROUPINFO.zaddress2 as ZGROUPINFO_zaddress2," +
                " ZGROUPINFO.ztwpage as ZGROUPINFO_ztwpage," +
                " ZGROUPINFO.zcity as ZGROUPINFO_zcity," +
                " ZGROUPINFO.zcountry as ZGROUPINFO_zcountry," +
                " ZGROUPINFO.zzip  as ZGROUPINFO_zzip," +
                " ZGROUPINFO.zforward_email  as ZGROUPINFO_zforward_email," +
                " ZGROUPINFO.ZHAS_REVIEW_ACTIVITIES  as ZGROUPINFO_ZHAS_REVIEW_ACTIVITIES," +
                " ZGROUPINFO.ZGROUPCONTACTS  as ZGROUPINFO_ZGROUPCONTACTS," +
                " ZGROUPINFO.ZOFFICEID  as ZGROUPINFO_ZOFFICEID," +
                " ZGROUPINFO.ZCORPORATEID  as ZGROUPINFO_ZCORPORATEID" +
                ", (SELECT zvoyage.ZIDMTRIP FROM zvoyage WHERE zvoyage.ZGROUPID = ZGROUPINFO.ZGROUPID" +
                " ORDER BY zvoyage.zismain DESC LIMIT 1) as ZVOYAGE_ZIDMTRIP" +
                ", (  SELECT zvoyage.ZGROUPID " +
                "             FROM zvoyage " +
                "            WHERE zismain = 1 ) as CURRENT_TRAVEL_GROUP_ID " +
                " FROM ZGROUPINFO " +
                "WHERE " +
                " CURRENT_TRAVEL_GROUP_ID>0 and zgroupinfo.zgroupid=CURRENT_TRAVEL_GROUP_ID " +
                (shareId > 0 ? " or zgroupinfo.zuser=" + shareId : "") +
                " order by " +
                " case when CURRENT_TRAVEL_GROUP_ID>0  AND zgroupinfo.zgroupid = " +
                "CURRENT_TRAVEL_GROUP_ID " +
                " then 1 else 10 end asc ", null)) {
      // Only the first row is read; later share-id matches are ignored.
      if (cursor != null && cursor.moveToFirst()) {
        GroupInfo groupInfo = new GroupInfo(DatabaseAccess.getIntColumn(cursor, "ZGROUPINFO_ZGROUPID"));
        groupInfo.name = CursorReader.readString(cursor, "ZGROUPINFO_ZNAME");
        groupInfo.phone = CursorReader.readString(cursor, "ZGROUPINFO_zphone");
        groupInfo.email = CursorReader.readString(cursor, "ZGROUPINFO_zemail");
        groupInfo.website = CursorReader.readString(cursor, "ZGROUPINFO_zwebsite");
        groupInfo.description = CursorReader.readString(cursor, "ZGROUPINFO_zdescription");
        groupInfo.facebookPage = CursorReader.readString(cursor, "ZGROUPINFO_zfb_page");
        groupInfo.pictureUrl = CursorReader.readString(cursor, "ZGROUPINFO_zpictureurl");
        groupInfo.shareId = DatabaseAccess.getIntColumn(cursor, "ZGROUPINFO_zidshare");
        groupInfo.address1 = CursorReader.readString(cursor, "ZGROUPINFO_zaddress1");
        groupInfo.address2 = CursorReader.readString(cursor, "ZGROUPINFO_zaddress2");
        groupInfo.twitterPage = CursorReader.readString(cursor, "ZGROUPINFO_ztwpage");
        groupInfo.city = CursorReader.readString(cursor, "ZGROUPINFO_zcity");
        groupInfo.country = CursorReader.readString(cursor, "ZGROUPINFO_zcountry");
        groupInfo.zipCode =  CursorReader.readString(cursor, "ZGROUPINFO_zzip");
        groupInfo.forwardEmail = CursorReader.readString(cursor, "ZGROUPINFO_zforward_email");
        // True only for the stored value 1; any other value read gives false.
        groupInfo.hasReviewActivities = DatabaseAccess.getIntColumn(cursor, "ZGROUPINFO_ZHAS_REVIEW_ACTIVITIES") == 1;
        groupInfo.corporateId = CursorReader.readString(cursor, "ZGROUPINFO_ZCORPORATEID");
        groupInfo.officeId = CursorReader.readString(cursor, "ZGROUPINFO_ZOFFICEID");
        groupInfo.groupContacts = DatabaseAccess.getString(cursor, "ZGROUPINFO_ZGROUPCONTACTS");
        // Filled from the correlated subquery, which prefers a main voyage of this group over its
        // other voyages.
        groupInfo.voyageId = DatabaseAccess.getIntColumn(cursor, "ZVOYAGE_ZIDMTRIP");
        return groupInfo;
      }
    } catch (Throwable e) {
      ExceptionReporter.logException(e, false);
    }
    return null;
  }

  /**
   * Only the first element of groups is used; a null array or a first element that is not an
   * object returns without writing. The groupId argument becomes the parsed entity's userId, while
   * the entity's groupId comes from the JSON.
   */
  public static void importGroups(DatabaseAccess access, JSONArray groups, int groupId, boolean fetchPictures, boolean setAnalytics) {
    if(groups == null) {
      return;
    }
    try {
      // Tablets may take the double-resolution picture URL; see parseGroupJson.
      final boolean isTablet = AppSettings.getInstance(access.context).isTablet;
      JSONObject group = groups.optJSONObject(0);
      if(group == null) {
        return;
      }
      com.velbevik.dao.entity2.GroupInfo groupInfo = parseGroupJson(group, groupId, isTablet);
      // Analytics receive the parsed id and name before the save, so they are set even if the save
      // later throws.
      if(setAnalytics) {
        AnalyticsHelper.setAccountGroupId(access.context, groupInfo.groupId);
        AnalyticsHelper.setAccountGroupName(access.context, groupInfo.name);
      }
      IndexImporter importer = IndexImporter.getInstance(access.context);
      importer.saveOptionally(groupInfo, fetchPictures);
      // download picture
      if(!TextUtils2.isBlank(groupInfo.pictureUrl)) {
        String target = StoragePaths.getInstance(access.context).getGraphicsDir() + "/" + FileUtil.fileNameFromUrl(groupInfo.pictureUrl);
        // Downloads only when fetchPictures is set and no file with that name exists yet; the
        // result of the download is not checked.
        if(!new File(target).exists() && fetchPictures) {
          HttpDownloader.isResponseOk(groupInfo.pictureUrl, target, access.context);
        }
      }
    } catch (Throwable e) {
      ExceptionReporter.logException(e, false);
    }
  }

  /**
   * Maps the server keys to entity fields; org.json's optString gives an empty string, optInt
   * gives 0 and optBoolean gives false for missing keys. The language defaults to en when blank.
   * Example: with allowX2Pictures true and picture_big_x2 blank, pictureUrl falls back to
   * picture_big.
   */
  private static com.velbevik.dao.entity2.GroupInfo parseGroupJson(JSONObject jsonObject, int groupId, boolean allowX2Pictures) {
    com.velbevik.dao.entity2.GroupInfo groupInfo = new com.velbevik.dao.entity2.GroupInfo();
    groupInfo.groupContacts = jsonObject.optString("group_contacts");
    groupInfo.userId = groupId;
    groupInfo.address1 = jsonObject.optString("address1");
    groupInfo.address2 = jsonObject.optString("address2");
    groupInfo.groupId = jsonObject.optInt("group_id");
    groupInfo.shareId = jsonObject.optInt("id");
    groupInfo.city = jsonObject.optString("city");
    groupInfo.country = jsonObject.optString("country");
    groupInfo.description = jsonObject.optString("description");
    groupInfo.email = jsonObject.optString("email");
    groupInfo.facebookPage = jsonObject.optString("fb_page");
    groupInfo.website = jsonObject.optString("website");
    groupInfo.forwardEmail = jsonObject.optString("forward_email");
    groupInfo.zipCode = jsonObject.optString("zip");
    groupInfo.name = jsonObject.optString("name");
    groupInfo.phone = jsonObject.optString("phone");
    groupInfo.twitterPage = jsonObject.optString("tw_page");
    groupInfo.officeId = jsonObject.optString("office_id");
    groupInfo.corporateId = jsonObject.optString("corporate_id");
    groupInfo.hasReviewActivities = jsonObject.optBoolean("can_review_activities");
    groupInfo.language = TextUtils2.defaultIfBlank(jsonObject.optString("language_code"), "en");
    groupInfo.pictureUrl = allowX2Pictures && !TextUtils2.isBlank(jsonObject.optString("picture_big_x2")) ? jsonObject.optString("picture_big_x2") : jsonObject.optString("picture_big");
    return groupInfo;
  }

  /**
   * Deletes every group row and the custom ancillaries, and returns true whether or not the
   * deletes succeed; failures are only logged.
   */
  public static boolean clearGroups(DatabaseAccess access) {
    try {
      access.delete("ZGROUPINFO", null);
      access.delete("ZANCILLARY", "ZISCUSTOM=1");
    } catch (Throwable e) {
      ExceptionReporter.logException(e, false);
    }
    return true;
  }

  /**
   * Deletes the cached picture file of every stored group, named from its URL as in importGroups.
   * The result of each File.delete is ignored, and true is always returned.
   */
  public static boolean deleteGroupPictures(DatabaseAccess access) {
    try (Cursor cursor = access.rawQuery("select zpictureurl from ZGROUPINFO ", null)) {
      final String graphicsDir = StoragePaths.getInstance(access.context).getGraphicsDir();
      while (cursor != null && cursor.moveToNext()) {
        new File(graphicsDir + "/" + FileUtil.fileNameFromUrl(cursor.getString(0))).delete();
      }
    } catch (Exception e) {
      ExceptionReporter.logException(e, false);
    }
    return true;
  }

  /**
   * True when groupContacts parses as a JSON object holding at least one of website, email, phone,
   * zendesk_chat or zendesk_chat_account. Blank or malformed JSON gives false, and malformed JSON
   * is also logged.
   */
  public final boolean hasContactInfo() {
    if (!TextUtils2.isBlank(groupContacts)) {
      try {
        final JSONObject jsonObject = new JSONObject(groupContacts);
        return jsonObject.has("website") || jsonObject.has("email") ||
            jsonObject.has("phone") || jsonObject.has("zendesk_chat") || jsonObject.has("zendesk_chat_account");
      } catch (JSONException e) {
        ExceptionReporter.logException(e, false);
      }
    }
    return false;
  }
}
