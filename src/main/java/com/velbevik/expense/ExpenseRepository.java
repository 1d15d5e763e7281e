/*
 * Keeps a trip's expenses in the local ZEXPENSE table, together with their categories, payment
 * modes, currencies and translated names, and syncs them with a server JSON payload.
 * importVoyageExpenses does the sync inside one database transaction. It saves the server's
 * expenses, deletes synced rows the server dropped, and upserts categories and payment modes with
 * their translations. It then walks the local rows to fetch missing receipt files and to upload
 * new or newer expenses. The read paths select expenseColumns plus two translated-name subqueries
 * from buildTranslationColumns, and readExpense maps each row back to an Expense. saveExpense and
 * readExpense apply opposite DateUtil.convertTimeZone conversions, so stored timestamps
 * round-trip.
 */
package com.velbevik.expense;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.SparseArray;

import com.velbevik.api.ExpenseApi;
import com.velbevik.api.HttpDownloader;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.http.HttpResponse;
import com.velbevik.poi.CurrencyInfo;
import com.velbevik.poi.CursorReader;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.HexCharUtils;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.DateUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class without an instance.
 */
public final class ExpenseRepository extends CursorReader {
    /**
     * Select list for the expense joins. ZEXPENSE, ZEXPENSECATEGORIES, ZCURRENCY and ZPAYMENTMODES
     * all have ZIDMTRIP columns, so ZEXPENSE_ZIDMTRIP and ZCURRENCY_ZIDMTRIP give each one a
     * distinct name. readExpense looks columns up by these aliases, so renaming one here breaks
     * that lookup.
     */
    public static final String[] expenseColumns = {"ZEXPENSE.Z_PK", "ZDATE", "ZUPDATEAT", "ZAMOUNT", "ZCURRENCYID", "ZEXPENSECATEGORYID", "ZEXPENSEPAYMENTMODEID", "ZLOCALID", "ZVENDOR", "ZIMAGEFILENAME", "ZNOTE", "ZVOYAGEID", "ZUSERID", "ZIMAGEURL", "ZEXPENSECATEGORIES.zname as ZEXPENSECATEGORIES_zname", "ZPAYMENTMODES.zsymbol as ZPAYMENTMODES_zsymbol ", "ZPAYMENTMODES.zname as ZPAYMENTMODES_zname", "ZCURRENCY.ZRATE as ZCURRENCY_ZRATE", "ZCURRENCY.ZSYMBOL as ZCURRENCY_ZSYMBOL", "ZCURRENCY.ZLONGNAME as ZCURRENCY_ZLONGNAME", "ZCURRENCY.ZNAME as ZCURRENCY_ZNAME", "ZCURRENCY.ZIDMTRIP as ZCURRENCY_ZIDMTRIP", "ZEXPENSE.ZIDMTRIP as ZEXPENSE_ZIDMTRIP", "ZEXPENSE.ZUPDATEAT as ZEXPENSE_ZUPDATEAT"};

    /**
     * Expects a cursor from a query that provides ZPAYMENTMODES_ZIDMTRIP, ZPAYMENTMODES_ZNAME and
     * ZPAYMENTMODES_ZSYMBOL columns, which expenseColumns does not select. A selectedId of 0 or
     * less marks nothing as default, even a row whose id is 0.
     */
    public static ExpenseCategory readPaymentMode(Cursor values, int selectedId) {
        ExpenseCategory category = new ExpenseCategory(values.getInt(values.getColumnIndex("ZPAYMENTMODES_ZIDMTRIP")));
        category.displayName = values.getString(values.getColumnIndex("ZPAYMENTMODES_ZNAME"));
        category.icon = values.getString(values.getColumnIndex("ZPAYMENTMODES_ZSYMBOL"));
        category.isDefault = selectedId > 0 && selectedId == category.id;
        return category;
    }

    /**
     * Same mapping as readPaymentMode, but it reads the category columns and uses the same default
     * rule.
     */
    public static ExpenseCategory readCategory(Cursor values, int selectedId) {
        ExpenseCategory category = new ExpenseCategory(values.getInt(values.getColumnIndex("ZEXPENSECATEGORIES_ZIDMTRIP")));
        category.displayName = values.getString(values.getColumnIndex("ZEXPENSECATEGORIES_ZNAME"));
        category.icon = values.getString(values.getColumnIndex("ZEXPENSECATEGORIES_ZSYMBOL"));
        category.isDefault = selectedId > 0 && selectedId == category.id;
        return category;
    }

    public static boolean importVoyageExpenses(DatabaseAccess dBAcess, JSONObject jsonObject, int voyageId, int userId, final Context context) {
        dBAcess.getClass().getName();
        boolean success;
        try {
            // Every write below runs in this transaction. It is committed only if
            // setTransactionSuccessful is reached.
            dBAcess.beginTransaction();
            JSONArray expensesJson = jsonObject.optJSONArray("expense");
            SimpleDateFormat newDateOnlyFormat = IsoDateFormats.newDateOnlyFormat();
            SimpleDateFormat newPlainDateFormat = IsoDateFormats.newPlainDateFormat();
            SparseArray<Expense> serverExpenses = new SparseArray<>();
            // Starts true, and each save is folded in with &=. One failed write makes the result
            // false, but the remaining items are still processed.
            success = true;
            // The null check lets a payload without an "expense" array skip straight to the
            // cleanup.
            for (int index = 0; expensesJson != null && index < expensesJson.length(); index++) {
                JSONObject expenseJson = expensesJson.optJSONObject(index);
                Expense expense = new Expense(expenseJson, newDateOnlyFormat, newPlainDateFormat, userId, voyageId);
                // Keyed by server id, so a duplicate id keeps the last entry. The upload loop
                // below uses this map to compare timestamps.
                serverExpenses.put(expense.id, expense);
                success &= saveExpense(dBAcess, expense, true);
            }
            // Remove synced expenses that the server no longer returns
            StringBuilder sb = new StringBuilder();
            // ZIDMTRIP>0 limits the delete to rows already known to the server. Rows created
            // offline (id 0 or less) survive until they are uploaded.
            sb.append("ZEXPENSE.ZIDMTRIP>0  and ZEXPENSE.ZIDMTRIP not IN (");
            sb.append(joinNames(serverExpenses));
            sb.append(")  and ZEXPENSE.ZVOYAGEID=");
            sb.append(voyageId);
            sb.append(" and ZEXPENSE.ZUSERID=");
            sb.append(userId);
            dBAcess.deleteRows("ZEXPENSE", sb.toString(), null);
            JSONArray categoriesJson = jsonObject.optJSONArray("expense_categories");

            for (int index = 0; categoriesJson != null && index < categoriesJson.length(); index++) {
                JSONObject categoryJson = categoriesJson.optJSONObject(index);
                ExpenseCategoryRelation.saveExpenseCategoryRelation(dBAcess, categoryJson, voyageId);
                saveTranslations(dBAcess, categoryJson.optJSONObject("translations"), categoryJson.optInt("id"), ExpenseListType.EXPENSE_CATEGORIES);
                ContentValues categoryValues = new ContentValues();
                // A missing "id" gives optInt's default of 0, and that 0 is also the id the
                // translations are stored under.
                categoryValues.put("ZIDMTRIP", Integer.valueOf(categoryJson.optInt("id")));
                categoryValues.put("ZACTIVE", Integer.valueOf(categoryJson.optBoolean("active") ? 1 : 0));
                categoryValues.put("ZNAME", categoryJson.optString("name"));
                categoryValues.put("ZSYMBOL", HexCharUtils.hexCodeToChar(categoryJson.optInt("symbol")));
                // insertOrReplace returns a row id, and only a positive one counts as success.
                success &= dBAcess.insertOrReplace("ZEXPENSECATEGORIES", categoryValues) > 0L;
            }
            JSONArray paymentModesJson = jsonObject.optJSONArray("payment_modes");

            for (int index = 0; paymentModesJson != null && index < paymentModesJson.length(); index++) {
                JSONObject modeJson = paymentModesJson.optJSONObject(index);
                PaymentModeRelation.savePaymentModeRelation(voyageId, modeJson, dBAcess);

                ContentValues modeValues = new ContentValues();
                saveTranslations(dBAcess, modeJson.optJSONObject("translations"), modeJson.optInt("id"), ExpenseListType.PAYMENT_METHOD);
                modeValues.clear();
                modeValues.put("ZIDMTRIP", Integer.valueOf(modeJson.optInt("id")));
                modeValues.put("ZNAME", modeJson.optString("name"));
                // A missing or non-positive symbol falls back to 101 before the hex-to-char
                // conversion, so every payment mode gets an icon.
                int symbol = modeJson.optInt("symbol");
                if (symbol <= 0) {
                    symbol = 101;
                }
                modeValues.put("ZSYMBOL", HexCharUtils.hexCodeToChar(symbol));
                success &= dBAcess.insertOrReplace("ZPAYMENTMODES", modeValues) > 0L;
            }
            // Download missing receipts and push local changes to the server
            try (Cursor queryExpensesSorted = queryExpensesSorted(dBAcess, ExpenseColumn.TYPE, userId)) {
                while (queryExpensesSorted != null && queryExpensesSorted.moveToNext()) {
                    final Expense localExpense = readExpense(queryExpensesSorted);
                    if (!TextUtils2.isBlank(localExpense.receiptName)) {
                        final String receiptPathFor = StoragePaths.getInstance(context).receiptPathFor(localExpense.tripId, localExpense.userId, localExpense.receiptName);
                        // Only receipts with a name and no file on disk are fetched. The download
                        // runs asynchronously and does not hold up the sync.
                        if (!new File(receiptPathFor).exists()) {
                            HttpDownloader.enqueueDownload(localExpense.receiptUrl, receiptPathFor, context, new Callback() {
                                @Override
                                public final void onResponse(Call call, Response response) throws IOException {
                                    // On 403, request a new receipt URL and retry the download
                                    if (response.code() == 403) {
                                        // The retry passes a null callback, so a second 403 is not
                                        // retried again.
                                        HttpResponse presigned = ExpenseApi.getReceiptPresignedUrl(localExpense.id, localExpense.tripId, context);
                                        if (HttpResponse.isSuccessResponse(presigned)) {
                                            HttpDownloader.enqueueDownload((String) presigned.body, receiptPathFor, context, null);
                                        }
                                    }
                                }

                                @Override
                                public final void onFailure(Call call, IOException iOException) {
                                }
                            });
                        }
                    }
                    // A server id of 0 or less means the row was never uploaded.
                    if (localExpense.id <= 0) {
                        HttpResponse response = ExpenseApi.createExpense(voyageId, localExpense.toJson(newDateOnlyFormat), context);
                        boolean created = false;
                        if (response != null && response.isSuccess()) {
                            JSONObject result = new JSONObject((String) response.body);
                            ContentValues idValues = new ContentValues();
                            idValues.put("ZIDMTRIP", Integer.valueOf(result.optJSONObject("expense").optInt("id")));
                            // The server's new id is written back onto the row matched by its
                            // escaped local id. From then on the row counts as synced, and later
                            // cleanups can delete it.
                            dBAcess.update("ZEXPENSE", "ZLOCALID like " + DatabaseUtils.sqlEscapeString(localExpense.localId), idValues);
                            created = true;
                        }
                        success &= created;
                    } else {
                        Expense serverExpense = serverExpenses.get(localExpense.id);
                        // The local copy is pushed only when the server returned it and the local
                        // copy is newer. For example, local 2000 ms against server 1500 ms
                        // uploads, while equal times do nothing. Rows the server did not return
                        // are skipped.
                        if (serverExpense != null && localExpense.updatedAt.getTime() > serverExpense.updatedAt.getTime()) {
                            HttpResponse<String> response = ExpenseApi.updateExpense(voyageId, localExpense.id, localExpense.toJson(newDateOnlyFormat), context);
                            boolean updated = false;
                            if (response != null && response.isSuccess()) {
                                updated = true;
                            }
                            success &= updated;
                        }
                    }
                }
            } catch (Exception e) {
                // Failures in the receipt and upload phase are logged and swallowed. The
                // transaction is still committed with the writes made so far, and success reflects
                // only the steps that completed.
                ExceptionReporter.logException(e, false);
            }
            dBAcess.setTransactionSuccessful();
        } catch (Throwable th) {
            try {
                // Any other failure is logged, and the transaction then ends without
                // setTransactionSuccessful having been called. The method returns false whatever
                // the earlier saves reported.
                ExceptionReporter.logException(th, false);
            } finally {
                if (dBAcess != null) {
                    dBAcess.endTransaction();
                }
            }
            return false;
        }
        if (dBAcess != null) {
            dBAcess.endTransaction();
        }
        return success;
    }

    public static Expense findExpenseByLocalId(DatabaseAccess dBAcess, String localId) {
        // A blank id returns null without querying, so saveExpense then falls through to a plain
        // insert.
        if (TextUtils2.isBlank(localId)) {
            return null;
        }
        try {
            // The LIKE pattern wraps localId in %, so this is a substring match and only the first
            // matching row is read.
            Cursor rawQuery = dBAcess.rawQuery("select " + buildTranslationColumns(dBAcess.context) + " from ZEXPENSE left join ZEXPENSECATEGORIES on ZEXPENSECATEGORIES.ZIDMTRIP= ZEXPENSECATEGORYID left join ZCURRENCY on ZCURRENCY.ZIDMTRIP= ZCURRENCYID left join ZPAYMENTMODES on ZPAYMENTMODES.ZIDMTRIP= ZEXPENSEPAYMENTMODEID where  ZLOCALID like ?", new String[]{"%" + localId + "%"});
            if (rawQuery != null) {
                Expense readExpense = null;
                try {
                    if (rawQuery.moveToNext()) {
                        readExpense = readExpense(rawQuery);
                    }
                } catch (Throwable e) {
                    try {
                        rawQuery.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                    throw e;
                }
                rawQuery.close();
                return readExpense;
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * Optional links (date, update time, currency, category, payment mode) are put only when
     * present. The timestamps go through convertTimeZone(..., false), which readExpense undoes
     * with true.
     */
    public static boolean saveExpense(DatabaseAccess dBAcess, Expense expense, boolean checkExisting) {
        ContentValues contentValues = new ContentValues();
        if (expense.date != null) {
            contentValues.put("ZDATE", Long.valueOf(DateUtil.convertTimeZone(expense.date.getTime(), false)));
        }
        if (expense.updatedAt != null) {
            contentValues.put("ZUPDATEAT", Long.valueOf(DateUtil.convertTimeZone(expense.updatedAt.getTime(), false)));
        }
        contentValues.put("ZAMOUNT", Double.valueOf(expense.amount));
        if (expense.currency != null) {
            contentValues.put("ZCURRENCYID", Integer.valueOf(expense.currency.currencyId));
        }
        if (expense.category != null) {
            contentValues.put("ZEXPENSECATEGORYID", Integer.valueOf(expense.category.id));
        }
        if (expense.paymentMode != null) {
            contentValues.put("ZEXPENSEPAYMENTMODEID", Integer.valueOf(expense.paymentMode.id));
        }
        contentValues.put("ZLOCALID", expense.localId);
        contentValues.put("ZVENDOR", expense.vendor);
        contentValues.put("ZIMAGEFILENAME", expense.receiptName);
        contentValues.put("ZIMAGEURL", expense.receiptUrl);
        contentValues.put("ZNOTE", expense.note);
        contentValues.put("ZVOYAGEID", Integer.valueOf(expense.tripId));
        contentValues.put("ZUSERID", Integer.valueOf(expense.userId));
        contentValues.put("ZIDMTRIP", Integer.valueOf(expense.id));
        // With checkExisting and a server id, an existing row with the same local id is
        // overwritten only by a strictly newer updatedAt. For example, stored 1000 ms and incoming
        // 2000 ms writes, while equal times skip the write. A skipped write still reports true,
        // and so does a stored row without an update time.
        if (expense.id > 0 && checkExisting) {
            Expense existing = findExpenseByLocalId(dBAcess, expense.localId);
            if (existing != null) {
                // An existing row is only overwritten by a newer version
                if (existing.updatedAt != null && existing.updatedAt.getTime() < expense.updatedAt.getTime()) {
                    return dBAcess.insertOrReplace("ZEXPENSE", contentValues) > 0L;
                }
                return true;
            }
        }
        return dBAcess.insertOrReplace("ZEXPENSE", contentValues) > 0L;
    }

    /**
     * Each sort order prefers the translated category or payment-mode name over the raw name
     * through CASE, and every order except TYPE and CURRENCY's own key ends with the category name
     * as a tie-breaker.
     */
    public static Cursor queryExpensesSorted(DatabaseAccess dBAcess, ExpenseColumn expenseColumn, int userId) {
        String orderBy;
        try {
            switch (expenseColumn) {
                case DATE:
                    orderBy = "ZDATE desc , case when ZEXPENSECATEGORIES_TRANSLATION not null then ZEXPENSECATEGORIES_TRANSLATION else ZEXPENSECATEGORIES_zname end asc ";
                    break;
                case PAYMENT_METHOD:
                    orderBy = "  case when ZPAYMENTMODES_TRANSLATION not null then ZPAYMENTMODES_TRANSLATION else ZPAYMENTMODES_zname end asc , case when ZEXPENSECATEGORIES_TRANSLATION not null then ZEXPENSECATEGORIES_TRANSLATION else ZEXPENSECATEGORIES_zname end asc ";
                    break;
                case CURRENCY:
                    orderBy = " ZCURRENCY_ZNAME asc , case when ZEXPENSECATEGORIES_TRANSLATION not null then ZEXPENSECATEGORIES_TRANSLATION else ZEXPENSECATEGORIES_zname end asc ";
                    break;
                case TYPE:
                    orderBy = " case when ZEXPENSECATEGORIES_TRANSLATION not null then ZEXPENSECATEGORIES_TRANSLATION else ZEXPENSECATEGORIES_zname end asc ";
                    break;
                default:
                    orderBy = null;
                    break;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("select ");
            sb.append(buildTranslationColumns(dBAcess.context));
            // The join on ZISMAIN=1 together with ZVOYAGEID=ZVOYAGE.ZIDMTRIP restricts the result
            // to the main voyage, and userId narrows it to one user.
            sb.append(" from ZEXPENSE left join ZEXPENSECATEGORIES on ZEXPENSECATEGORIES.ZIDMTRIP= ZEXPENSECATEGORYID left join ZCURRENCY on ZCURRENCY.ZIDMTRIP= ZCURRENCYID left join ZPAYMENTMODES on ZPAYMENTMODES.ZIDMTRIP= ZEXPENSEPAYMENTMODEID left join ZVOYAGE on ZVOYAGE.ZISMAIN=1  where  ZEXPENSE.ZVOYAGEID=ZVOYAGE.ZIDMTRIP  and ZEXPENSE.ZUSERID =");
            sb.append(userId);
            sb.append("  order by ");
            sb.append(orderBy);
            return dBAcess.rawQuery(sb.toString(), (String[]) null);
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    /**
     * The cursor must contain the expenseColumns aliases plus both translation columns, so it must
     * come from buildTranslationColumns queries. Category and payment mode are built even when
     * their foreign keys are unset.
     */
    public static Expense readExpense(Cursor cursor) {
        Expense expense = new Expense();
        expense.category = new ExpenseCategory(cursor.getInt(cursor.getColumnIndex("ZEXPENSECATEGORYID")));
        expense.category.name = cursor.getString(cursor.getColumnIndex("ZEXPENSECATEGORIES_zname"));
        expense.category.displayName = cursor.getString(cursor.getColumnIndex("ZEXPENSECATEGORIES_TRANSLATION"));
        // When there is no translation for the current language, the raw name is shown.
        if (TextUtils2.isBlank(expense.category.displayName)) {
            expense.category.displayName = expense.category.name;
        }
        expense.paymentMode = new ExpenseCategory(cursor.getInt(cursor.getColumnIndex("ZEXPENSEPAYMENTMODEID")));
        expense.paymentMode.name = cursor.getString(cursor.getColumnIndex("ZPAYMENTMODES_zname"));
        expense.paymentMode.displayName = cursor.getString(cursor.getColumnIndex("ZPAYMENTMODES_TRANSLATION"));
        if (TextUtils2.isBlank(expense.paymentMode.displayName)) {
            expense.paymentMode.displayName = expense.paymentMode.name;
        }
        expense.paymentMode.icon = cursor.getString(cursor.getColumnIndex("ZPAYMENTMODES_zsymbol"));
        expense.currency = new CurrencyInfo();
        expense.currency.currencyId = cursor.getInt(cursor.getColumnIndex("ZCURRENCY_ZIDMTRIP"));
        expense.currency.name = cursor.getString(cursor.getColumnIndex("ZCURRENCY_ZNAME"));
        expense.currency.symbol = cursor.getString(cursor.getColumnIndex("ZCURRENCY_ZSYMBOL"));
        expense.currency.rate = cursor.getDouble(cursor.getColumnIndex("ZCURRENCY_ZRATE"));
        expense.currency.longName = cursor.getString(cursor.getColumnIndex("ZCURRENCY_ZLONGNAME"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("ZDATE"));
        // A stored value of 0 or less leaves the date null rather than setting it to the epoch.
        if (timestamp > 0) {
            expense.date = new Date(DateUtil.convertTimeZone(timestamp, true));
        }
        timestamp = cursor.getLong(cursor.getColumnIndex("ZEXPENSE_ZUPDATEAT"));
        if (timestamp > 0) {
            expense.updatedAt = new Date(DateUtil.convertTimeZone(timestamp, true));
        }
        expense.tripId = cursor.getInt(cursor.getColumnIndex("ZVOYAGEID"));
        expense.userId = cursor.getInt(cursor.getColumnIndex("ZUSERID"));
        expense.amount = cursor.getDouble(cursor.getColumnIndex("ZAMOUNT"));
        // The aliased column keeps the expense's own server id apart from the joined tables'
        // ZIDMTRIP.
        expense.id = cursor.getInt(cursor.getColumnIndex("ZEXPENSE_ZIDMTRIP"));
        expense.localId = cursor.getString(cursor.getColumnIndex("ZLOCALID"));
        expense.vendor = cursor.getString(cursor.getColumnIndex("ZVENDOR"));
        expense.receiptUrl = cursor.getString(cursor.getColumnIndex("ZIMAGEURL"));
        // When no file name is stored, it is taken from the receipt URL, so importVoyageExpenses
        // can still locate and download the receipt.
        expense.receiptName = TextUtils2.defaultIfBlank(cursor.getString(cursor.getColumnIndex("ZIMAGEFILENAME")), FileUtil.fileNameFromUrl(expense.receiptUrl));
        expense.note = cursor.getString(cursor.getColumnIndex("ZNOTE"));
        return expense;
    }

    /**
     * Builds an unsaved expense dated now, with a fresh random local id. The category and payment
     * mode are preset only for ids greater than 0.
     */
    public static Expense loadExpenseTemplate(DatabaseAccess dBAcess, int categoryId, int paymentModeId) {
        Expense expense = new Expense();
        Cursor cursor = null;
        try {
            expense.date = new Date();
            expense.localId = TextUtils2.randomUuid();
            String languageCode = AppSettings.getLanguageCode(dBAcess.context);
            String categoryColumn = "(select " + PoiQueries.coalesceTwo("ztranslation.zname", "ZEXPENSECATEGORIES.zname") + " from ZEXPENSECATEGORIES  left join zguide on zguide.zisselected=1  left join ztranslation on ztranslation.zmodelid=ZEXPENSECATEGORIES.zidmtrip  and ztranslation.zlanguage ='" + languageCode + "' and ztranslation.ZMODELTYPE= '" + ExpenseListType.EXPENSE_CATEGORIES.getName() + "'  where ZEXPENSECATEGORIES.zidmtrip=" + categoryId + "   ) as ZEXPENSECATEGORIES_TRANSLATION";
            String paymentModeColumn = "(select " + PoiQueries.coalesceTwo("ztranslation.zname", "ZPAYMENTMODES.zname") + " from ZPAYMENTMODES  left join zguide on zguide.zisselected=1  left join ztranslation on ztranslation.zmodelid=ZPAYMENTMODES.zidmtrip  and ztranslation.zlanguage ='" + languageCode + "' and ztranslation.ZMODELTYPE= '" + ExpenseListType.PAYMENT_METHOD.getName() + "'  where ZPAYMENTMODES.zidmtrip=" + paymentModeId + "   ) as ZPAYMENTMODES_TRANSLATION";
            // A FROM-less select of three scalar subqueries always yields one row. Any column is
            // null when its id matches nothing.
            cursor = dBAcess.rawQuery("select " + categoryColumn + " , " + paymentModeColumn + ", (select ZPAYMENTMODES.zsymbol from ZPAYMENTMODES where ZPAYMENTMODES.zidmtrip=" + paymentModeId + " limit 1 ) as ZPAYMENTMODES_zsymbol", (String[]) null);
            if (cursor != null && cursor.moveToNext()) {
                if (categoryId > 0) {
                    expense.category = new ExpenseCategory(categoryId);
                    expense.category.displayName = cursor.getString(cursor.getColumnIndex("ZEXPENSECATEGORIES_TRANSLATION"));
                }
                if (paymentModeId > 0) {
                    expense.paymentMode = new ExpenseCategory(paymentModeId);
                    expense.paymentMode.displayName = cursor.getString(cursor.getColumnIndex("ZPAYMENTMODES_TRANSLATION"));
                    expense.paymentMode.icon = cursor.getString(cursor.getColumnIndex("ZPAYMENTMODES_zsymbol"));
                }
            }
            CommonUtils.closeCursor(cursor);
        } catch (Throwable e) {
            // On error the partly filled expense is still returned, so callers always get a
            // non-null template.
            try {
                ExceptionReporter.logException(e, false);
            } finally {
                CommonUtils.closeCursor(cursor);
            }
        }
        return expense;
    }

    /**
     * Deletes the expense instead of only checking for it. It tries the server id first, then the
     * escaped local id. The result is true once a delete call reports success, and false when no
     * id is usable.
     */
    public static boolean expenseExists(DatabaseAccess dBAcess, Expense expense) {
        if (expense.id > 0 && dBAcess.deleteRows("ZEXPENSE", "zidmtrip=" + expense.id, null)) {
            return true;
        }
        if (TextUtils2.isBlank(expense.localId) || !dBAcess.deleteRows("ZEXPENSE", "ZLOCALID=" + DatabaseUtils.sqlEscapeString(expense.localId), null)) {
            return false;
        }
        return true;
    }

    private static boolean saveTranslations(DatabaseAccess dBAcess, JSONObject translations, int modelId, ExpenseListType expenseListType) {
        // One ContentValues is reused across keys because every column is overwritten on each
        // pass.
        ContentValues contentValues = new ContentValues();
        if (translations == null) {
            return true;
        }
        Iterator<String> keys = translations.keys();
        // Each JSON key is a language code, and blank names are skipped. The insert results are
        // ignored, so the method reports true whether or not the rows were written.
        while (keys.hasNext()) {
            String language = keys.next();
            String name = translations.optString(language);
            if (!TextUtils2.isBlank(name)) {
                contentValues.put("ZLANGUAGE", language);
                contentValues.put("ZMODELTYPE", expenseListType.getName());
                contentValues.put("ZMODELID", Integer.valueOf(modelId));
                contentValues.put("ZMODELIDSHARE", Integer.valueOf(-1));
                contentValues.put("ZNAME", name);
                dBAcess.insertOrReplace("ZTRANSLATION", contentValues);
            }
        }
        return true;
    }

    public static boolean hasExpenseImages(DatabaseAccess dBAcess, int voyageId, int userId) {
        boolean hasImage = false;
        Cursor cursor = null;
        try {
            // Only a row with both a non-empty URL and a non-empty file name counts. LIMIT 1 stops
            // at the first such row, and a positive z_pk means one was found.
            cursor = dBAcess.rawQuery("select zexpense.z_pk  from zexpense  where  (zexpense.ZIMAGEURL not null  and zexpense.ZIMAGEFILENAME not null  and zexpense.ZIMAGEURL !=''  and zexpense.ZIMAGEFILENAME !='' )  and zexpense.ZVOYAGEID=" + voyageId + " and zexpense.ZUSERID=" + userId + " limit 1 ", (String[]) null);
            if (cursor != null && cursor.moveToNext()) {
                hasImage = cursor.getInt(0) > 0;
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return hasImage;
    }

    public static double totalAmount(DatabaseAccess dBAcess, int voyageId, int userId, CurrencyInfo currencyInfo) {
        // -1 signals that the query failed or returned no row, so it can be told apart from a real
        // total.
        double total = -1.0d;
        Cursor cursor = null;
        try {
            // Amounts in other currencies are converted using the target currency's rate
            cursor = dBAcess.rawQuery("select  sum( case when zcurrency.zidmtrip!=" + currencyInfo.currencyId + " then ((zexpense.ZAMOUNT*" + currencyInfo.rate + " )/zcurrency.zrate)  else zexpense.ZAMOUNT end)  from zexpense  left join zcurrency on zcurrency.zidmtrip=zexpense.ZCURRENCYID  where  zexpense.ZVOYAGEID=" + voyageId + " and zexpense.ZUSERID=" + userId, (String[]) null);
            if (cursor != null && cursor.moveToNext()) {
                total = cursor.getDouble(0);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return total;
    }

    /**
     * Correlated subqueries supply the translated category and payment-mode names in the app's
     * current language. They are added to expenseColumns to form the select list, and the aliases
     * they produce are used by readExpense and by the ORDER BY clauses of queryExpensesSorted.
     */
    private static String buildTranslationColumns(Context context) {
        String languageCode = AppSettings.getLanguageCode(context);
        String categoryColumn = "(select ztranslation.zname from ztranslation  left join zguide on zguide.zisselected=1  where  ztranslation.zmodelid=ZEXPENSECATEGORIES.ZIDMTRIP  and ztranslation.zlanguage ='" + languageCode + "'  and ZMODELTYPE= '" + ExpenseListType.EXPENSE_CATEGORIES.getName() + "' ) as ZEXPENSECATEGORIES_TRANSLATION ";
        return PoiQueries.joinColumns(PoiQueries.concatColumns(expenseColumns, categoryColumn, "(select ztranslation.zname from ztranslation  left join zguide on zguide.zisselected=1  where  ztranslation.zmodelid=ZPAYMENTMODES.ZIDMTRIP  and ztranslation.zlanguage ='" + languageCode + "' and ZMODELTYPE= '" + ExpenseListType.PAYMENT_METHOD.getName() + "' )  as ZPAYMENTMODES_TRANSLATION"));
    }
}
