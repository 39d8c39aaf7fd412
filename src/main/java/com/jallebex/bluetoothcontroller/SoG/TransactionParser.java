/*
 * Turns a JSON array of objects into Transaction instances, and turns a list of them back into a
 * JSON array. The constructor builds the list in a temporary variable and keeps it only when every
 * element was read as an object and at least one exists. Otherwise getTransactions returns null
 * and isParsed returns false.
 */
package com.jallebex.bluetoothcontroller.SoG;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionParser {
    private static final String TAG = "TransactionParser";

    private ArrayList<Transaction> transactions = null;
    private boolean parsed = false;

    public TransactionParser(JSONArray jsonArray) {
        try {
            ArrayList<Transaction> tempTransactions = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                tempTransactions.add(new Transaction(jsonObject));
            }

            // An empty array counts as not parsed and leaves transactions null.
            if (tempTransactions.size() > 0) {
                this.parsed = true;
                this.transactions = tempTransactions;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isParsed() {
        return this.parsed;
    }

    public ArrayList<Transaction> getTransactions() {
        return this.transactions;
    }

    /**
     * Serialises each transaction with getJsonObject, keeping the list order.
     */
    public static JSONArray TransactionListToJsonArray(ArrayList<Transaction> transactionArrayList) {
        JSONArray jsonArray = new JSONArray();

        for (Transaction transaction : transactionArrayList)
            jsonArray.put(transaction.getJsonObject());

        return jsonArray;
    }
}
