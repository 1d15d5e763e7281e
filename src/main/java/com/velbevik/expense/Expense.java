/*
 * Holds one expense record and converts it between the server's JSON form and Java fields. The
 * JSON constructor reads each key with org.json opt getters and parses the two date strings with
 * formatters supplied by the caller, logging failures instead of throwing. toJson writes the
 * fields back for sending, formatting the date with the local formatter. The receipt URL is read
 * from "presigned_url" but written under a different key.
 */
package com.velbevik.expense;

import com.velbevik.poi.CurrencyInfo;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class Expense {

    public CurrencyInfo currency;
    public double amount;
    public Date date;
    public int id;
    public String localId;
    public int userId;
    public int tripId;
    public ExpenseCategory category;
    public ExpenseCategory paymentMode;
    public String note;
    public String vendor;
    public String receiptUrl;
    public String receiptPath;
    public String receiptName;
    public int status;
    public Date updatedAt;
    public boolean synced;
    public boolean deleted = false;

    public Expense() {
        super();
    }

    /**
     * Fields are assigned in order, so a failure stops the rest. For example, a missing "date" key
     * makes optString return an empty string, parse throws ParseException, and updatedAt and
     * localId stay unset. A missing "amount" yields NaN, and missing ids yield 0.
     */
    public Expense(JSONObject jsonObject, SimpleDateFormat sdfServerLocal, SimpleDateFormat sdfServer, int userId, int tripId) {
        try {
            this.tripId = tripId;
            this.userId = userId;
            this.id = jsonObject.optInt("id");
            this.amount = jsonObject.optDouble("amount");
            this.currency = new CurrencyInfo(jsonObject.optInt("currency_id"));
            this.note = TextUtils2.emptyIfNull(jsonObject.optString("note"));
            this.receiptUrl = TextUtils2.emptyIfNull(jsonObject.optString("presigned_url"));
            this.receiptName = TextUtils2.emptyIfNull(jsonObject.optString("receipt_name"));
            this.vendor = TextUtils2.emptyIfNull(jsonObject.optString("vendor"));
            this.category = new ExpenseCategory(jsonObject.optInt("voyage_expense_category_id"));
            this.paymentMode = new ExpenseCategory(jsonObject.optInt("voyage_expense_payment_mode_id"));
            // A null formatter skips this field and leaves it null. A null date then keeps "date"
            // out of toJson.
            if (sdfServerLocal != null) {
                this.date = sdfServerLocal.parse(jsonObject.optString("date"));
            }
            if (sdfServer != null) {
                this.updatedAt = sdfServer.parse(jsonObject.optString("updated_at"));
            }
            this.localId = TextUtils2.emptyIfNull(jsonObject.optString("id_local"));
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Serializes this expense to JSON; optional fields are only written when set.
     * The receipt URL is written under "receipt".
     */
    public JSONObject toJson(SimpleDateFormat sdfServerLocal) {
        JSONObject jsonObject = new JSONObject();
        try {
            // org.json rejects a NaN amount, so put throws here. The catch logs it, and an empty
            // object is returned.
            jsonObject.put("amount", this.amount);
            if (this.currency != null) {
                jsonObject.put("currency_id", this.currency.currencyId);
            }
            if (!TextUtils2.isBlank(this.note)) {
                jsonObject.put("note", this.note);
            }
            if (!TextUtils2.isBlank(this.receiptUrl)) {
                jsonObject.put("receipt", this.receiptUrl);
            }

            if (!TextUtils2.isBlank(this.receiptName)) {
                jsonObject.put("receipt_name", this.receiptName);
            }

            if (!TextUtils2.isBlank(this.vendor)) {
                jsonObject.put("vendor", this.vendor);
            }
            if (this.category != null) {
                jsonObject.put("voyage_expense_category_id", this.category.id);
            }
            if (this.paymentMode != null) {
                jsonObject.put("voyage_expense_payment_mode_id", this.paymentMode.id);
            }

            // Written without a blank check, unlike the text fields above.
            jsonObject.put("id_local", localId);

            // sdfServerLocal is only used when date is set, so callers may pass null for an
            // expense without a date.
            if (this.date != null) {
                jsonObject.put("date", sdfServerLocal.format(this.date));
            }
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }
        return jsonObject;
    }
}
