/*
 * Maps a scheduled notification from server JSON into a ZSCHEDULENOTIFICATION row and, within the
 * same write, stores a relation row linking it to a voyage. writeTo binds twenty-two parameters in
 * column order, deriving a JSON location text and a type label from the object and segment strings
 * along the way. userId and voyageId are not in the JSON and must be set before writeTo runs,
 * since both are written.
 */
package com.velbevik.dao.notification;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.databind.ServerDateGmtApiSerializer;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduledNotification extends DbRecord {
    @JsonProperty("id")
    public int id;
    @JsonProperty("action")
    public String action;
    @JsonProperty("action_item")
    public String action_item;

    @JsonDeserialize(using = ServerDateGmtApiSerializer.class)
    @JsonProperty("created_at")
    public long created_at;

    @JsonDeserialize(using = ServerDateGmtApiSerializer.class)
    @JsonProperty("updated_at")
    public long updated_at;
    @JsonProperty("name")
    public String name;
    @JsonProperty("message")
    public String message;
    @JsonProperty("object")
    public String object;
    @JsonProperty("object_status")
    public String object_status;
    @JsonProperty("segment")
    public String segment;
    @JsonProperty("trigger")
    public String trigger;
    @JsonProperty("web_link")
    public String web_link;
    @JsonProperty("unit")
    public String unit;
    @JsonProperty("send_at")
    public String send_at;
    @JsonProperty("offset")
    public String offset;
    @JsonProperty("location")
    public NotificationLocation location;
    /**
     * The JSON destination field is read as a guide id and stored in ZGUIDEID.
     */
    @JsonProperty("destination")
    public int guideId;
    @JsonProperty("trip_option")
    public String trip_option;
    //in local model

    public int userId;
    public int voyageId;

    @Override
    public final void writeTo(ParamBinder dbSt, int nullsLbId, DatabaseDao dao) throws Exception {
        // Each ++i must stay aligned with the twenty-two columns of getInsertSql, in the same
        // order.
        int i = 0;
        dbSt.bindInt(++i, id);
        dbSt.bindString(++i, action);
        dbSt.bindString(++i, action_item);
        dbSt.bindLong(++i, created_at);
        dbSt.bindLong(++i, updated_at);
        // ZISACTIVE is always written as 1 here and, further down, ZISREGISTERED always as 0,
        // whatever the JSON held.
        dbSt.bindLong(++i, 1);
        dbSt.bindString(++i, name);
        dbSt.bindString(++i, message);
        dbSt.bindString(++i, object);
        dbSt.bindString(++i, object_status);
        dbSt.bindString(++i, segment);
        dbSt.bindString(++i, trigger);
        dbSt.bindString(++i, web_link);
        dbSt.bindString(++i, unit);
        dbSt.bindString(++i, send_at);
        dbSt.bindInt(++i, 0);
        // An absent location, or one whose name and address are blank and whose coordinates are
        // both exactly 0, stores an empty string; a location at latitude 48.85 with a blank name
        // still produces a JSON object with all four keys.
        dbSt.bindString(++i, location == null || (TextUtils2.isBlank(location.name) && TextUtils2.isBlank(location.address) && TextUtils2.isBlank(location.name) && location.latitude == 0d && location.longitude == 0d) ? "" : new JSONObject()
                .put("name", location.name)
                .put("address", location.address)
                .put("latitude", location.latitude)
                .put("longitude", location.longitude)
                .toString()
        );
        dbSt.bindInt(++i, userId);

        // schedule notification type
        String iType = "trip".equalsIgnoreCase(object) || "specific_location".equalsIgnoreCase(object) ? "" :
                "destination".equalsIgnoreCase(object) ? "destination" :
                        ("accommodation".equalsIgnoreCase(object) || ("segment".equalsIgnoreCase(object) && "hotel".equalsIgnoreCase(segment))) ? "accommodation" :
                                ("segment".equalsIgnoreCase(object) && "flight".equalsIgnoreCase(segment)) || "departure_airport".equalsIgnoreCase(object) || "arrival_airport".equalsIgnoreCase(object) ? "plane" :
                                        ("segment".equalsIgnoreCase(object) && "car_rental".equalsIgnoreCase(segment)) || "car_rental_drop-off".equalsIgnoreCase(object) || "car_rental_pick-up".equalsIgnoreCase(object) ? "car" :
                                                ("segment".equalsIgnoreCase(object) && "train".equalsIgnoreCase(segment)) || "departure_train_station".equalsIgnoreCase(object) || "arrival_train_station".equalsIgnoreCase(object) ? "train" :
                                                        "segment".equalsIgnoreCase(object) && "cruise".equalsIgnoreCase(segment) ? "cruise" : null
        ;


        // The type comes from object, with segment consulted when object is segment, all compared
        // case-insensitively: trip and specific_location give an empty string, destination gives
        // destination, hotel segments and accommodation give accommodation, flights and airports
        // give plane, car rentals and their pick-up or drop-off give car, trains and stations give
        // train, cruise segments give cruise, and anything else gives null. For object Segment
        // with segment FLIGHT the result is plane.
        dbSt.bindString(++i, iType);


        dbSt.bindInt(++i, guideId);
        // The offset arrives as text and is converted to a double by TextUtils2.parseDoubleStrict,
        // with 0 given as its default.
        dbSt.bindDouble(++i, TextUtils2.parseDoubleStrict(offset, 0));
        dbSt.bindString(++i, trip_option);
        // The relation row is written through the DAO after every parameter is bound, pairing this
        // notification's id with the locally set voyageId; -1 is passed as the second argument.
        ScheduledNotificationRelation scheduledNotificationRelation = new ScheduledNotificationRelation();
        scheduledNotificationRelation.voyageId = voyageId;
        scheduledNotificationRelation.scheduledNotificationId = id;

        dao.updateRecord(scheduledNotificationRelation, -1);

    }

    @Override
    public final String getInsertSql() {
        return " insert or replace into ZSCHEDULENOTIFICATION ( " +
                "ZIDMTRIP" +
                ", ZACTION " +
                "  , ZACTIONITEM " +
                "  , ZCREATEDAT " +
                "  , ZUPDATEDAT " +
                "  , ZISACTIVE " +
                "  , ZNAME " +
                " , ZMESSAGE " +
                " , ZOBJECT " +
                " , ZOBJECTSTATUS " +
                " , ZSEGMENT " +
                " , ZTRIGGER " +
                " , ZWEBLINK " +
                " , ZUNIT " +
                " , ZSENDAT " +
                " , ZISREGISTERED  " +
                "  , ZLOCATIONDATA " +
                "  , ZSUSERID " +
                "  , ZTYPE " +
                "  , ZGUIDEID " +
                "  , ZOFFSET " +
                "  , ZTRIPOPTION " +
                "  ) VALUES (?,?,?,?,?,?,?,?,?" +
                ",?" +
                ",?" +
                ",?" +
                ",?" +
                ",?" +
                ",?" +
                ",?" +
                ",?" +
                ",?" +
                ",?" +
                ",?" +
                ",?" +
                ",?" +
                " " +

                ")";
    }


}
