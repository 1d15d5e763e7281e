/*
 * Imports a guide and its nested JSON collections, writing the children through DatabaseDao before
 * binding the guide's own ZGUIDE row. bindValues first stores the client's ancillaries and one
 * Legal record per privacy-policy and terms locale. It then stores bounding boxes, cities,
 * graphics, translations, city types and subcity links, each keyed by the guide id. Finally it
 * binds twenty values that match the column list of insertSql, and registers the guide as listener
 * when the database reports itself available.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Guide extends DbRecord{

    @JsonProperty(value = "id")
    public int id;
    @JsonProperty(value = "sort_key_conf_id")
    public int sortKeyConfId;
    @JsonProperty(value = "name")
    public String name;
    @JsonProperty(value = "product_sku")
    public String productSku;
    /**
     * These Boolean wrappers stay null when the key is absent; bindValues treats null the same as
     * false.
     */
    @JsonProperty(value = "has_push_notifications")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean hasPushNotifications;
    @JsonProperty(value = "has_hotel_descriptions")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean hasHotelDescriptions;
    @JsonProperty(value = "period_type_conf_id")
    public int periodTypeConfId;
    @JsonProperty(value = "screen_item_conf_id")
    public int screenItemConfId;
    @JsonProperty(value = "has_genius")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean hasGenius;
    @JsonProperty(value = "ar_max_distance")
    public String arMaxDistance;
    @JsonProperty(value = "tag_conf_id")
    public int tagConfId;
    @JsonProperty(value = "is_container")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean isContainer;
    @JsonProperty(value = "source_conf_id")
    public int sourceConfId;
    @JsonProperty(value = "subject_conf_id")
    public int subjectConfId;
    @JsonProperty(value = "is_app")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean isApp;
    @JsonProperty(value = "language_conf_id")
    public int languageConfId;
    @JsonProperty(value = "article_category_conf_id")
    public int articleCategoryConfId;
    @JsonProperty(value = "price_category_conf_id")
    public int priceCategoryConfId;
    @JsonProperty(value = "poi_limit_pics_on_device")
    public int poiLimitPicsOnDevice;
    @JsonProperty(value = "timestamp")
    public long timestamp;
    @JsonProperty(value = "filter_by_city")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean filterByCity;
    @JsonProperty(value = "filter_by_city_area")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean filterByCityArea;

    @JsonProperty(value = "GuideColorKey")
    public GuideColorKey[] guideColorKeys;
    @JsonProperty(value = "GuideTranslation")
    public GuideLink[] guideTranslations;
    @JsonProperty(value = "Graphic")
    public Graphic[] graphics;
    @JsonProperty(value = "City")
    public City[] cities;
    @JsonProperty(value = "BoundingBox")
    public BoundingBox[] boundingBoxes;
    @JsonProperty(value = "Client")
    public Client client;
    @JsonProperty(value = "CitySubcity")
    public CityHierarchy[] citySubcities;
    @JsonProperty(value = "CityType")
    public CityType[] cityTypes;

    @Override
    public final String insertSql() {
        // The nineteenth value is a subquery that reads the current ZISSELECTED for the same
        // ZIDMTRIP, so replacing an existing guide keeps its selection flag while a new guide gets
        // NULL; this needs id bound a second time, at position 19.
        return "insert or replace into ZGUIDE ( ZPRICECATEGORYCONF,ZTAGCONF,ZHASCITYFILTER,ZSUBJECTCONF,ZHASGENIUS,ZARTICLECATEGORYCONF, ZSKU,ZPERIODTYPECONF,ZSOURCECONF,ZAR_MAX_DISTANCE,ZLANGUAGECONF, ZNAME,ZSCREENITEMCONF,ZIDMTRIP,ZSORTKEYCONF,ZUPDATETIMESTAMP,ZHASCITYAREAFILTER,ZGUIDETYPE,ZISSELECTED,ZUSERUPDATE) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?," +
                "(SELECT ZISSELECTED FROM ZGUIDE WHERE ZIDMTRIP = ?)" +
                ",?" +
                 " )";
    }

    @Override
    public final void bindValues(ParamBinder binder, int version, DatabaseDao db) throws Exception{
        // the instance is discarded; only its construction matters

        //import the nested records, which are stored separately
        if (client != null) {
            // Passing id stores the ancillaries against this guide.
            db.updateItems(client.ancillaries, id);
            if(client.privacy_policy != null) {
                // One Legal row is written per locale key; for example, a map {en=u1, de=u2}
                // produces two records of type privacy_policy.
                for (Map.Entry<String, String> privacy_policy : client.privacy_policy.entrySet()) {
                    String locale = privacy_policy.getKey();
                    String url = privacy_policy.getValue();
                    Legal legal = new Legal(id, locale, "privacy_policy", url);
                    db.updateRecord(legal, id);
                }
            }
            if(client.terms_conditions != null) {
                for (Map.Entry<String, String> terms_conditions : client.terms_conditions.entrySet()) {
                    String locale = terms_conditions.getKey();
                    String url = terms_conditions.getValue();
                    Legal legal = new Legal(id, locale, "terms_conditions", url);
                    db.updateRecord(legal, id);
                }
            }
        }

        // Each child collection is stored with the guide id before the guide's own values are
        // bound.
        db.updateItems(boundingBoxes, id);
        db.updateItems(cities, id);
        db.updateItems(graphics, id);
        db.updateItems(guideTranslations, id);

        db.updateItems(cityTypes, id);
        db.updateItems(citySubcities, id);

        binder.bindInt(1, priceCategoryConfId);
        binder.bindInt(2, tagConfId);
        // A missing filterByCity, hasGenius or filterByCityArea is stored as 0.
        binder.bindInt(3, Boolean.TRUE.equals(filterByCity) ? 1 : 0);
        binder.bindInt(4, subjectConfId);
        binder.bindInt(5, Boolean.TRUE.equals(hasGenius) ? 1 : 0);
        binder.bindInt(6, articleCategoryConfId);
        binder.bindString(7, productSku);
        binder.bindInt(8, periodTypeConfId);
        binder.bindInt(9, sourceConfId);
        // arMaxDistance is kept as the JSON string and is not converted to a number.
        binder.bindString(10, arMaxDistance);
        binder.bindInt(11, languageConfId);
        binder.bindString(12, name);
        binder.bindInt(13, screenItemConfId);
        binder.bindInt(14, id);
        binder.bindInt(15, sortKeyConfId);
        binder.bindLong(16, timestamp);
        binder.bindInt(17, Boolean.TRUE.equals(filterByCityArea) ? 1 : 0);
        // ZGUIDETYPE is "app" only when isApp is TRUE; false or null give "full".
        binder.bindString(18, isApp != null && isApp ? "app" : "full");
        // This second copy of id is consumed by the ZISSELECTED subquery.
        binder.bindInt(19, id);

        // ZUSERUPDATE is the clock time of this import in whole seconds (5_999 ms becomes 5),
        // while ZUPDATETIMESTAMP takes the JSON timestamp.
        binder.bindLong(20, System.currentTimeMillis() / 1000);

        if(db.isAvailable()) db.setListener(this);
    }

}
