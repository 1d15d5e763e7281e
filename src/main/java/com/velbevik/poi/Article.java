/*
 * Reads guide articles from the SQLite tables ZARTICLECATEGORY, ZARTICLE and ZDESCRIPTION, and
 * returns counts, yes/no checks, cursors and lists of lightweight Article objects. Most queries
 * pick a language through two joins. LANGUAGEDEFAULT is the default item of the selected guide's
 * language configuration, or the default of the first 'app' guide when that item has no language.
 * LANGUAGE is the user language when the guide's configuration holds one, and LANGUAGEDEFAULT
 * otherwise. Several public methods retry through a private twin that matches only the default
 * language. Errors are logged and become 0, false, null, "" or an empty list. Returned cursors
 * belong to the caller; all other cursors close in try-with-resources.
 */
package com.velbevik.poi;

import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;

import java.util.ArrayList;

/**
 * Plain holder with public mutable fields; the list methods fill ArticleSummary instances and hand
 * them back typed as Article.
 */
public class Article {
	/**
	 * Both stay 0 after the no-argument constructor; equals looks only at id.
	 */
	public int position, id;
	/**
	 * html stays null unless set; listArticles fills it only when its query returns exactly one
	 * row.
	 */
	public String title, subtitle, html;

	public Article(){}
	/**
	 * Delegates with a null html, so the body is loaded later or never.
	 */
	public Article(int position, String title, String subtitle){this(position,title,subtitle,null);}
	public Article(int position, String title, String subtitle, String html){
		this.position=position;
		this.title=title;
		this.subtitle=subtitle;
		this.html=html;
	}

	/**
	 * Counts cursor rows, one per ZDESCRIPTION row in category 22 in the LANGUAGE code. A row
	 * counts when its HTML is non-empty and is not the literal text 'null'. An article with
	 * several matching description rows therefore counts more than once, since nothing groups by
	 * article.
	 */
	public static int countArticles(DatabaseAccess dba){
		try(Cursor cursor=dba.queryWithOrder(
				"ZARTICLECATEGORY",
				" LEFT JOIN zarticle ON zarticlecategory.zidmtrip=zarticle.zarticlecategory LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle =zarticle.zidmtrip  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ",
				new String[]{"ZDESCRIPTION.Z_PK "},
				new StringBuilder(" ZARTICLECATEGORY.ZIDMTRIP=").append(22)
						.append(" AND ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' AND ZDESCRIPTION.ZTEXTHTML != 'null' AND ZDESCRIPTION.ZLANGUAGE=LANGUAGE.ZCODE")
						.toString(),null,"ZARTICLE.ZPOSITION , ZARTICLE.ZCITY DESC")){
			// A zero count is returned as it is; only a null cursor or a thrown error reaches the
			// fallback below.
			if(cursor!=null)
				return cursor.getCount();
		}catch(Throwable t){
			// The error is logged and swallowed so the caller still gets a number from the
			// fallback.
			ExceptionReporter.logException(t,false);
		}
		// no cursor or query failed: count in the default language instead
		return countArticlesInCategory(22,dba);
	}

	/**
	 * Uses the same filter as countArticles but matches descriptions in LANGUAGEDEFAULT. Here that
	 * join is built straight from the selected guide's default config item, without the 'app'
	 * guide lookup or the user-language switch. Returns 0 when the cursor is null or the query
	 * throws.
	 */
	private static int countArticlesInCategory(int category,DatabaseAccess dba){
		int result=0;
		try(Cursor cursor=dba.queryWithOrder(
				"ZARTICLECATEGORY",
				" left join zguide on zguide.zisselected=1 " +
				" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
				" LEFT JOIN zarticle ON zarticlecategory.zidmtrip=zarticle.zarticlecategory " +
				" LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle =zarticle.zidmtrip ",
				new String[]{"ZDESCRIPTION.Z_PK "},
				new StringBuilder(" ZARTICLECATEGORY.ZIDMTRIP=").append(22)
						.append(" AND ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' AND ZDESCRIPTION.ZTEXTHTML != 'null' AND ZDESCRIPTION.ZLANGUAGE=LANGUAGEDEFAULT.ZCODE")
						.toString(),null,"ZARTICLE.ZPOSITION , ZARTICLE.ZCITY DESC")){
			if(cursor!=null)
				result=cursor.getCount();
		}catch(Throwable t){
			ExceptionReporter.logException(t,false);
		}
		return result;
	}

	/**
	 * categories is comma-separated SQL text of super-article ids, pasted inside IN (...). The
	 * query counts sub-articles that meet all of these: a description in the LANGUAGE code with
	 * HTML or a subject; some article_category translation in that language; the selected guide.
	 * When that guide's ZHASCITYFILTER is 1, the article's city must also be that guide's city.
	 */
	public static boolean hasArticles(String categories, DatabaseAccess dba){
		try(Cursor cursor=dba.queryWithOrder("ZARTICLE",
				" left join zguide on zguide.zisselected=1  left join zcity on zcity.zguide=zguide.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ZARTICLE.ZARTICLECATEGORY left join ZTRANSLATION ARTICLECATEGORYTRANSLATION on  ARTICLECATEGORYTRANSLATION.ZMODELTYPE='article_category'  LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=zarticle.zidmtrip ",
				new String[]{"count(ZARTICLE.zidmtrip)"},
				" ZARTICLE.ZSUPERARTICLE IN ( "+categories+") AND " +
						"ARTICLECATEGORYTRANSLATION.zlanguage=language.zcode AND " +
						"ZDESCRIPTION.ZLANGUAGE=language.zcode AND " +
						"(ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='' ) " +
						"and zarticle.zguide=zguide.zidmtrip  and CASE WHEN ZGUIDE.ZHASCITYFILTER ==1  then   zarticle.zcity=zcity.zidmtrip     else 1=1 end  ",
				null, "ZARTICLE.ZPOSITION asc ")){
			// The count query yields one row, and true needs its value above zero. Zero, a null
			// cursor or an error all fall through to the default-language check, unlike
			// countArticles.
			if(cursor!=null && cursor.moveToFirst() && cursor.getInt(0)>0)
				return true;
		}catch(Throwable t){
			ExceptionReporter.logException(t,false);
		}
		return hasDescribedArticles(categories,dba);
	}

	/**
	 * Repeats the count with LANGUAGEDEFAULT in place of LANGUAGE and drops the guide and city
	 * conditions, so articles of any guide count. Returns false when nothing matches or the query
	 * throws.
	 */
	private static boolean hasDescribedArticles(String categories, DatabaseAccess dba){
		try(Cursor cursor=dba.queryWithOrder("zarticle",
				" left join zguide on zguide.zisselected=1  left join zcity on zcity.zguide=zguide.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ZARTICLE.ZARTICLECATEGORY left join ZTRANSLATION ARTICLECATEGORYTRANSLATION on  ARTICLECATEGORYTRANSLATION.ZMODELTYPE='article_category'  LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=zarticle.zidmtrip ",
				new String[]{"count(ZARTICLE.zidmtrip)"},
				" ZARTICLE.ZSUPERARTICLE IN ( "+categories+") AND " +
						"ARTICLECATEGORYTRANSLATION.zlanguage=LANGUAGEDEFAULT.zcode AND " +
						"ZDESCRIPTION.ZLANGUAGE=LANGUAGEDEFAULT.zcode AND " +
						"(ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='' ) ",
				null, "ZARTICLE.ZPOSITION asc ")){
			if(cursor!=null && cursor.moveToFirst() && cursor.getInt(0)>0)
				return true;
		}catch(Throwable t){
			ExceptionReporter.logException(t,false);
		}
		return false;
	}

	/**
	 * Returns an open cursor that the caller must close, with the article id in column 0 (aliased
	 * _id) and the subject in column 1. It selects top-level articles, meaning ZSUPERARTICLE is
	 * null or below 1, in the listed categories. Each needs no city or the selected guide's city,
	 * and a LANGUAGE description with HTML or a subject.
	 */
	public static Cursor queryArticles(String categories, DatabaseAccess dba){
		Cursor cursor=null;
		try{
			// The selection text ends with GROUP BY _id, which collapses the rows that the zcity
			// and ZDESCRIPTION joins duplicate into one row per article.
			Cursor cursor1=dba.queryWithOrder(
					"ZARTICLECATEGORY",
					" left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "+
							" left join zcity on zcity.zguide=zguide.zidmtrip  "+
							" LEFT JOIN zarticle ON zarticlecategory.zidmtrip=zarticle.zarticlecategory  " +
									"and zarticle.zguide=zguide.zidmtrip " +
									" LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=zarticle.zidmtrip  " +
									"AND ZDESCRIPTION.ZLANGUAGE=LANGUAGE.ZCODE",
					new String[]{"ZARTICLE.zidmtrip AS _id", "ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE"},
					"( ifnull(ZARTICLE.ZSUPERARTICLE,-1) <1 )  AND   ( " +
							"      ZARTICLE.ZCITY = zcity.zidmtrip   or zarticle.zcity is null   or zarticle.zcity <1)     AND " +
							"ZARTICLECATEGORY.ZIDMTRIP IN ( "+categories+") " +
							" AND ZDESCRIPTION.ZLANGUAGE=LANGUAGE.ZCODE " +
							"AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='') " +
							"GROUP BY _id ",
					null, "ZARTICLE.ZPOSITION  , ZARTICLE.ZCITY DESC");
			// The cursor is kept only when it has rows. An empty one is closed here because it is
			// neither returned nor covered by try-with-resources.
			if(cursor1!=null && cursor1.getCount()>0){
				cursor=cursor1;
			}else{
				if(cursor1!=null)
					cursor1.close();
				// The fallback can itself return null, which then goes back to the caller.
				cursor=queryArticleRows(categories,dba);
			}
		}catch(Throwable t){
			// If the first query throws, cursor is still null and null is returned without trying
			// the fallback.
			ExceptionReporter.logException(t,false);
		}
		return cursor;
	}

	/**
	 * Default-language twin of queryArticles, where LANGUAGE joins straight to the selected
	 * guide's default config item. The description join comes from
	 * SqlFragments.articleDescriptionJoin(null). The id column is aliased ZARTICLE_Z_PK, not _id,
	 * but both cursors keep the id in column 0 and the title in column 1. Returns null if the
	 * query throws.
	 */
	private static Cursor queryArticleRows(String categories, DatabaseAccess dba){
		try{
			return dba.rawQuery(
					" SELECT ZARTICLE.zidmtrip AS ZARTICLE_Z_PK ," +
							"ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE "+
					" FROM ZARTICLECATEGORY "+
							" left join zguide on zguide.zisselected=1 " +
							" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "+
							" left join ZLANGUAGE LANGUAGE on LANGUAGE.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "+
							" left join zcity on zcity.zguide=zguide.zidmtrip  LEFT JOIN zarticle ON zarticlecategory.zidmtrip=zarticle.zarticlecategory  and zarticle.zguide=zguide.zidmtrip "+
							SqlFragments.articleDescriptionJoin(null)+
					" where ifnull(ZARTICLE.ZSUPERARTICLE,-1) <1  " +
							" AND   ( " +
							"      ZARTICLE.ZCITY = zcity.zidmtrip " +
							" or zarticle.zcity is null "+
							" or zarticle.zcity <1)     " +
							"AND ZARTICLECATEGORY.ZIDMTRIP IN ( "+categories+") " +
							" AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='') " +
							" GROUP BY ZARTICLE.zidmtrip "+
					" ORDER BY  ZARTICLE.ZPOSITION  , ZARTICLE.ZCITY DESC ",null);
		}catch(Throwable t){
			ExceptionReporter.logException(t,false);
			return null;
		}
	}

	/**
	 * A blank filter returns null without touching the database, the same result as a failed
	 * query.
	 */
	public static Cursor searchArticles(String filter,DatabaseAccess dba){
		if(TextUtils2.isBlank(filter))
			return null;
		try{
			// hasArticleDescription counts the article's HTML descriptions in LANGUAGE and, if
			// none, counts again in LANGUAGEDEFAULT. hasSubActicleCategories does the same for
			// sub-articles with HTML or a subject. WHERE keeps a row when either count is
			// positive, so an article without text but with described sub-articles still matches.
			// Single quotes in the filter are doubled, so l'eau becomes '%l''eau%'. The subject
			// pattern also passes through stripAccents, but the HTML pattern does not.
			return dba.rawQuery(
					" SELECT ZARTICLE.zidmtrip AS _id,ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE ,(  SELECT CASE WHEN articleDescCount > 0 THEN articleDescCount ELSE (  SELECT count(ZDESCRIPTION.z_pk)   FROM ZDESCRIPTION  WHERE  LANGUAGEDEFAULT.zcode = ZDESCRIPTION.ZLANGUAGE   AND ZDESCRIPTION.zarticle = zarticle.zidmtrip     AND (ifnull(ZDESCRIPTION.ZTEXTHTML, '') != '')   LIMIT 1  )  END  FROM (  (  SELECT count(ZDESCRIPTION.z_pk) AS articleDescCount  FROM ZDESCRIPTION  WHERE ZDESCRIPTION.zarticle = zarticle.zidmtrip    AND ZDESCRIPTION.ZLANGUAGE = LANGUAGE.ZCODE     AND (ifnull(ZDESCRIPTION.ZTEXTHTML, '') != ''     AND ZDESCRIPTION.ZTEXTHTML != 'null')   LIMIT 1  )  )  )  AS hasArticleDescription , " +
					"(  SELECT CASE WHEN subArticleCategoriesCount > 0 THEN subArticleCategoriesCount ELSE (  SELECT count(SUBARTICLE.zidmtrip)  FROM ZARTICLE SUBARTICLE  LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip = SUBARTICLE.ZARTICLECATEGORY  LEFT JOIN ZTRANSLATION ARTICLECATEGORYTRANSLATION ON ARTICLECATEGORYTRANSLATION.ZMODELTYPE ='article_category'  LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle = SUBARTICLE.zidmtrip AND  ZDESCRIPTION.ZLANGUAGE = LANGUAGEDEFAULT.zcode  WHERE  SUBARTICLE.ZSUPERARTICLE = zarticle.zidmtrip   AND (ifnull(ZDESCRIPTION.ZTEXTHTML, '') != '' OR  ifnull(ZDESCRIPTION.ZSUBJECT, '') != '')  )  END  FROM (  (  SELECT count(SUBARTICLE.zidmtrip) AS subArticleCategoriesCount  FROM ZARTICLE SUBARTICLE  LEFT JOIN  ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip = SUBARTICLE.ZARTICLECATEGORY  LEFT JOIN  ZTRANSLATION ARTICLECATEGORYTRANSLATION ON ARTICLECATEGORYTRANSLATION.ZMODELTYPE = 'article_category'  AND ARTICLECATEGORYTRANSLATION.zlanguage = LANGUAGE.ZCODE and zarticlecategory.zidmtrip=ARTICLECATEGORYTRANSLATION.zmodelid  LEFT JOIN  ZDESCRIPTION ON ZDESCRIPTION.ZLANGUAGE = LANGUAGE.ZCODE AND ZDESCRIPTION.zarticle = SUBARTICLE.zidmtrip  WHERE SUBARTICLE.ZSUPERARTICLE = zarticle.zidmtrip AND  (ifnull(ZDESCRIPTION.ZTEXTHTML, '') != '' OR  ifnull(ZDESCRIPTION.ZSUBJECT, '') != '')  )  )  )  AS hasSubActicleCategories " +
					" FROM ZARTICLECATEGORY left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN zarticle ON zarticlecategory.zidmtrip=zarticle.zarticlecategory " +
							SqlFragments.articleCategoryTranslationJoin("zarticlecategory.zidmtrip", null) + " LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.ZLANGUAGE = LANGUAGE.ZCODE " +
							" AND  ZDESCRIPTION.zarticle = zarticle.zidmtrip " +
							"  WHERE (hasArticleDescription>0 OR hasSubActicleCategories>0 ) "+
							"AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='' ) "+
							"AND (ZDESCRIPTION.ZTEXTHTML like '%"+filter.replaceAll("'","''")+"%' OR ZDESCRIPTION.ZSUBJECT like '%"+ TextUtils2.stripAccents(filter.replaceAll("'","''"))+"%' ) "+
							" ORDER BY ZARTICLE.ZPOSITION , ZARTICLE.ZCITY DESC"
							,null);
		}catch(Throwable t){
			// Failures are logged and reported as null, like a blank filter.
			ExceptionReporter.logException(t,false);
			return null;
		}
	}

	/**
	 * A category of 0 or below returns an empty list without querying. A blank guideId uses the
	 * selected guide; otherwise zsku must equal guideId lowercased with its quotes doubled.
	 * Articles whose zguide is null or below 1 join every guide, so they appear for any guide. The
	 * description join uses the language code from AppSettings.
	 */
	public static ArrayList<Article> listArticles(int category,String guideId,DatabaseAccess dba){
		ArrayList<Article> articles=new ArrayList<>();
		if(category<=0)
			return articles;
		try(Cursor cursor=dba.rawQuery(
				new StringBuilder(" SELECT ZARTICLE.zidmtrip , ZDESCRIPTION.zsubject , zarticle.zidmtrip ")
						.append(", ZDESCRIPTION.ZTEXTHTML AS ZDESCRIPTION_ZTEXTHTML ")
						.append(" FROM zguide  LEFT JOIN zarticle ON zguide.zidmtrip=zarticle.zguide ")
						.append(" or zarticle.zguide <1")
						.append(" or zarticle.zguide is null ")
						.append("  left join ZARTICLECATEGORY on zarticlecategory.zidmtrip=zarticle.zarticlecategory ")
						.append(SqlFragments.articleDescriptionJoin(AppSettings.getLanguageCode(dba.context)))
						.append(" WHERE ")
						.append(TextUtils2.isBlank(guideId) ? " zguide.zisselected=1 " :
								" zguide.zsku='"+guideId.toLowerCase().replace("'","''")+"'")
						.append(" AND ZARTICLECATEGORY.ZIDMTRIP=")
						.append(category)
						.append(" AND ifnull(ZDESCRIPTION.ZTEXTHTML,'')!=''  ")
						.append("order by ZARTICLE.ZPOSITION , ZARTICLE.ZCITY DESC ")
						.toString(),null)){
			// the description text is only loaded when there is a single article
			boolean withdescription=cursor!=null && cursor.getCount() == 1;
			// A null cursor skips the loop and leaves the list empty.
			while(cursor!=null && cursor.moveToNext()){
				// Columns are read by position: 0 is the id, 1 the subject used as title, 2 the
				// second zarticle.zidmtrip, 3 the HTML.
				Article a=new ArticleSummary();
				a.id=cursor.getInt(0);
				a.title=cursor.getString(1);
				a.position=cursor.getInt(2);
				if(withdescription){
					a.html=cursor.getString(3);
				}
				articles.add(a);
			}
		}catch(Throwable t){
			// After an error mid-loop the list still holds the articles read before it.
			ExceptionReporter.logException(t,false);
		}
		return articles;
	}

	/**
	 * language and category are pasted into the SQL unchanged, so a text language code must arrive
	 * already quoted. The name comes from PoiQueries.coalesceTwo applied to the translated name
	 * and the category's own zname. Returns "" when no row comes back or the query throws.
	 */
	public static String getCategoryName(DatabaseAccess dba, int category, String language){
		String result="";
		try(Cursor cursor=dba.rawQuery(
				" SELECT "+PoiQueries.coalesceTwo("ARTICLECATEGORYTRANSLATION.zname", "ZARTICLECATEGORY.zname")+" FROM ZARTICLECATEGORY "+
					" left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "+
					" left join ZTRANSLATION ARTICLECATEGORYTRANSLATION on " +
							" ARTICLECATEGORYTRANSLATION.ZMODELTYPE='article_category' " +
							" AND zarticlecategory.zidmtrip=ARTICLECATEGORYTRANSLATION.ZMODELID " +
							" AND ARTICLECATEGORYTRANSLATION.zlanguage="+language+
					" WHERE  ZARTICLECATEGORY.zidmtrip="+category,null)){
			if(cursor!=null && cursor.moveToFirst())
				result=cursor.getString(0);
		}catch(Throwable t){
			ExceptionReporter.logException(t,false);
		}
		return result;
	}

	/**
	 * When closeable is true, the loop stops after the first row, so the list holds at most one
	 * article. When allcities is false, articles must belong to the selected guide and, if
	 * ZHASCITYFILTER is 1, to its city; when true, both conditions are dropped. The description
	 * must be in the LANGUAGE code.
	 */
	public static ArrayList<Article> listCategoryArticles(DatabaseAccess dba, String categories,boolean closeable, boolean allcities){
		ArrayList<Article> result=new ArrayList<>();
		try(Cursor cursor=dba.rawQuery(new StringBuilder(
					" SELECT  ZARTICLE.ZIDMTRIP ,ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE ")
						.append(" FROM ZARTICLECATEGORY ")
						.append(" left join zguide on zguide.zisselected=1 ")
						.append(" left join zcity on zcity.zguide=zguide.zidmtrip ")
						.append(" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ")
						.append(" LEFT JOIN zarticle ON zarticlecategory.ZIDMTRIP=zarticle.zarticlecategory "+
								" LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=ZARTICLE.ZIDMTRIP AND ZDESCRIPTION.zlanguage=LANGUAGE.ZCODE ")
						.append(" WHERE  ifnull(ZARTICLE.ZSUPERARTICLE,-1) <1  ")
						.append("AND ZARTICLECATEGORY.ZIDMTRIP IN ( ").append(categories)
						.append(")  AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!=''" +
								" OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='') ")
						.append(allcities?"":
								" and zarticle.zguide=zguide.zidmtrip " +
								" and CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 " +
								" then  zarticle.zcity=zcity.zidmtrip " +
								" else 1=1 " +
								" end ")
						.append(" GROUP BY ZARTICLE.ZIDMTRIP ")
						.append(" ORDER BY ZARTICLE.ZPOSITION  , ZARTICLE.ZCITY DESC")
						.toString(),null)){
			// Each row becomes an ArticleSummary with only id and title set; position and html
			// keep their defaults.
			while(cursor!=null && cursor.moveToNext()){
				Article a=new ArticleSummary();
				a.id=cursor.getInt(0);
				a.title=cursor.getString(1);
				result.add(a);
				if(closeable)
					break;
			}
		}catch(Throwable ignore){
			// Swallowed here; an empty list then triggers the default-language retry below.
			ExceptionReporter.logException(ignore,false);
		}
		// The retry runs on any empty result, whether nothing matched or the query failed. It
		// ignores allcities and always applies the guide and city filter.
		if(result.isEmpty())
			result=queryCategoryArticles(dba,categories,closeable);
		return result;
	}

	/**
	 * Default-language twin of listCategoryArticles, with LANGUAGEDEFAULT taken straight from the
	 * selected guide's default config item. It always applies the guide and city filter and
	 * follows the same closeable rule of at most one article.
	 */
	private static ArrayList<Article> queryCategoryArticles(DatabaseAccess dba, String categories,boolean closeable){
		ArrayList<Article> articles=new ArrayList<>();
		try(Cursor cursor=dba.rawQuery(
					" SELECT ZARTICLE.ZIDMTRIP AS ZARTICLE_Z_PK,ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE "+
						" FROM ZARTICLECATEGORY "+
						" LEFT JOIN zguide ON zguide.zisselected=1 " +
						" left join zcity on zcity.zguide=zguide.zidmtrip " +
						" LEFT JOIN ZLANGUAGECONFITEM ON ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF"+
							" AND ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
						" LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "+
						" LEFT JOIN zarticle ON zarticlecategory.ZIDMTRIP=zarticle.zarticlecategory " +
						" LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=ZARTICLE.ZIDMTRIP AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE "+
						" where ifnull(ZARTICLE.ZSUPERARTICLE,-1) <1 " +
						" AND ZARTICLECATEGORY.ZIDMTRIP IN ( "+categories+") " +
						" AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!=''" +
							" OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='') " +
						" and zarticle.zguide=zguide.zidmtrip " +
						" and CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 " +
						" then  zarticle.zcity=zcity.zidmtrip " +
						" else 1=1 " +
						" end "+
						" GROUP BY ZARTICLE_Z_PK " +
						" ORDER BY ZARTICLE.ZPOSITION , ZARTICLE.ZCITY DESC ",null)){
			// Column 0 is the id and column 1 the subject; a null cursor leaves the list empty.
			while(cursor!=null && cursor.moveToNext()){
				Article a=new ArticleSummary();
				a.id=cursor.getInt(0);
				a.title=cursor.getString(1);
				articles.add(a);
				if(closeable)
					break;
			}
		}catch(Throwable t){
			// Rows read before an error stay in the returned list.
			ExceptionReporter.logException(t,false);
		}
		return articles;
	}

	/**
	 * Equality rests on id alone, so an Article and an ArticleSummary with the same id compare
	 * equal. ArrayList.contains, indexOf and remove therefore match articles by id.
	 */
	@Override public boolean equals(Object obj){
		if(obj instanceof Article){
			return this.id==((Article)obj).id;
		}
		return false;
	}
}
