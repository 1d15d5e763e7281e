package com.velbevik.expense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.velbevik.tools.IsoDateFormats;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An expense as the expense sync reads it from the server and sends it back. */
@RunWith(RobolectricTestRunner.class)
public class ExpenseTest {

    private final SimpleDateFormat day = IsoDateFormats.newDateOnlyFormat();

    private static final String SERVER_EXPENSE = "{\"id\":91,\"amount\":2500.5,\"currency_id\":12,\"note\":\"Lunch\","
            + "\"presigned_url\":\"https://s3/r.jpg?sig\",\"receipt_name\":\"r.jpg\",\"vendor\":\"Roulotte\","
            + "\"voyage_expense_category_id\":4,\"voyage_expense_payment_mode_id\":2,"
            + "\"date\":\"2024-06-02\",\"updated_at\":\"2024-06-03\",\"id_local\":\"L-1\"}";

    @Test
    public void aServerExpenseComesBackUnchangedForUpload() throws JSONException {
        Expense expense = new Expense(new JSONObject(SERVER_EXPENSE), day, IsoDateFormats.newPlainDateFormat(), 7, 34);
        assertEquals(7, expense.userId);
        assertEquals(34, expense.tripId);
        assertEquals(91, expense.id);

        JSONObject sent = expense.toJson(day);
        assertEquals(2500.5, sent.getDouble("amount"), 0);
        assertEquals(12, sent.getInt("currency_id"));
        assertEquals("Lunch", sent.getString("note"));
        assertEquals("https://s3/r.jpg?sig", sent.getString("receipt"));
        assertEquals("r.jpg", sent.getString("receipt_name"));
        assertEquals("Roulotte", sent.getString("vendor"));
        assertEquals(4, sent.getInt("voyage_expense_category_id"));
        assertEquals(2, sent.getInt("voyage_expense_payment_mode_id"));
        assertEquals("L-1", sent.getString("id_local"));
        assertEquals("2024-06-02", sent.getString("date"));
    }

    @Test
    public void aBlankExpenseSendsItsAmountAndLocalIdOnly() throws JSONException {
        Expense expense = new Expense();
        expense.amount = 10;
        expense.note = " ";
        expense.localId = "";
        JSONObject sent = expense.toJson(day);
        assertEquals(10, sent.getDouble("amount"), 0);
        assertFalse(sent.has("note"));
        assertFalse(sent.has("date"));
        assertFalse(sent.has("currency_id"));
        assertEquals("", sent.getString("id_local"));
    }

    @Test
    public void anUnreadableDateStopsTheReadingThere() throws JSONException {
        JSONObject json = new JSONObject(SERVER_EXPENSE);
        json.put("date", "June 2nd");
        Expense expense = new Expense(json, day, IsoDateFormats.newPlainDateFormat(), 7, 34);
        assertEquals(4, expense.category.id);
        assertNull(expense.date);
        assertNull(expense.updatedAt);
        assertNull(expense.localId);
    }
}
