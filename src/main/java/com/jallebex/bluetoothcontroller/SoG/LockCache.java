/*
 * A process-wide singleton keeps the last parsed list of locks in memory and mirrors it to a
 * per-user file. fetchLocks pulls the list from the server when the network is up, replaces the
 * cache, writes it to disk and posts it back. restoreLocks reloads the cache from that file
 * without touching the network. Both paths go through parseLocks, which turns a JSON array of lock
 * objects into Lock instances via LockParser. The cache is null until one of them succeeds, and
 * the same instance is shared by every caller of getInstance.
 */
package com.jallebex.bluetoothcontroller.SoG;

import android.content.Context;

import com.jallebex.bluetoothcontroller.HTTPInterface;
import com.jallebex.bluetoothcontroller.KeyNVM;
import com.jallebex.bluetoothcontroller.Network.SoG_Rest;
import com.jallebex.bluetoothcontroller.Storage.FileStorage;
import com.jallebex.bluetoothcontroller.Utils.NetworkMonitor;
import com.jallebex.bluetoothcontroller.Utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockCache {
    private static final LockCache __instance = new LockCache();
    private ArrayList<Lock> mCachedLocks = null;

    public static LockCache getInstance() {
        return __instance;
    }

    /**
     * Replaces the cache only when the parser yields a list; malformed JSON or a null result
     * leaves the previous cache in place.
     */
    private void parseLocks(String resBody) {
        try {
            JSONArray jsonArray = new JSONArray(resBody);
            LockParser lockParser = new LockParser(jsonArray);
            ArrayList<Lock> locks = lockParser.getLocks();
            if (locks != null) {
                mCachedLocks = locks;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Lock> getCachedLocks() {
        return mCachedLocks;
    }

    /**
     * Needs a SoG token with a user id, because the file is keyed by that id. If no file content
     * is read, the cache is left unchanged.
     */
    public void restoreLocks(Context context) {
        byte[] userId = Utils.UUIDtoByteArray(SoG_Rest.getInstance().getSoGToken().getUserId());
        String resBody = FileStorage.readTransactionsFile(context, userId);
        if (resBody != null) {
            LockCache.getInstance().parseLocks(resBody);
        }
    }

    /**
     * Returns null when nothing is cached. Otherwise it returns the locks with at least one
     * LATCH_REPLACEMENT transaction, each listed once even when several of its transactions match.
     * Locks whose transactions are null are skipped.
     */
    public ArrayList<Lock> getLatchReplacements(){
        ArrayList<Lock> locksReplace = new ArrayList<>();
        if(mCachedLocks == null) {
            return null;
        }
        for(Lock lock: mCachedLocks){
            if(lock.getTransactions() == null) {
                continue;
            }
            for(Transaction transaction: lock.getTransactions()){
                if("LATCH_REPLACEMENT".equals(transaction.getOperation())){
                    if(!locksReplace.contains(lock)){
                        locksReplace.add(lock);
                    }
                }
            }
        }
        return locksReplace;
    }

    /**
     * @return returns -1 if no network or no response,
     * the http response code if the request failed,
     * otherwise the number of cached locks
     */
    public int fetchLocks(Context context) {
        byte[] byteId;
        String resBody = null;
        int ret = -1;

        if (NetworkMonitor.networkAvailable(context)) {

            SoG_Rest.Response response = HTTPInterface.getLocks();
            if (response != null) {
                if (!response.isGood()) {
                    ret = response.getResponseCode();
                } else {
                    // The token file is keyed by the key id, while the transactions file below is
                    // keyed by the user id.
                    byteId = Utils.UUIDtoByteArray(KeyNVM.getInstance().getKeyId());
                    FileStorage.writeTokenFile(context, SoG_Rest.getInstance().getSoGToken().getJsonString(), byteId);

                    try {
                        JSONObject jsonObject = new JSONObject(response.getResponseBody());
                        if (jsonObject.has("locks")) {
                            JSONArray locks = jsonObject.getJSONArray("locks");
                            resBody = locks.toString();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return ret; // no usable answer: keep what is cached
                    }
                    // A "locks" array, even an empty one, is cached, persisted and posted back,
                    // and its size is returned. A body without "locks" clears both the cache and
                    // the file and returns 0.
                    if (resBody != null) {
                        parseLocks(resBody);
                        byte[] userId = Utils.UUIDtoByteArray(SoG_Rest.getInstance().getSoGToken().getUserId());
                        FileStorage.writeTransactionsFile(context, resBody, userId);
                        HTTPInterface.postLocks(mCachedLocks);
                        ret = mCachedLocks.size();
                    } else {
                        ret = 0;
                        mCachedLocks = null;
                        FileStorage.deleteTransactionsFile(context);
                    }
                }
            }
        }

        return ret;
    }
}
