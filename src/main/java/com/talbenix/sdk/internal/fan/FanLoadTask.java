/*
 * Resolves the FAN pid for a FanCacheLoader's placement on a background thread and reports whether
 * one exists. It first syncs the placement settings, then merges the pid mapping stored as JSON in
 * preferences into the shared AdRegistry.pids map. It writes the result into the owner's pid
 * field, and onPostExecute hands the boolean to the callback on the main thread.
 */
package com.talbenix.sdk.internal.fan;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.talbenix.sdk.TalbenixAdSDK;
import com.talbenix.sdk.internal.ads.AdHelper;
import com.talbenix.sdk.internal.util.AdRegistry;
import com.talbenix.sdk.internal.util.JsonParser;
import com.talbenix.sdk.internal.task.PlacementSyncTask;

import org.json.JSONObject;

/**
 * Fan load task
 *
 */
final class FanLoadTask extends AsyncTask<Void, Void, Boolean> {
    private FanCacheLoader owner;
    private FanCacheCallback callback;

    FanLoadTask(FanCacheLoader owner, FanCacheCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    /**
     * A failed sync is only logged, so the mapping already stored in preferences is still used.
     */
    private Boolean loadPlacement() {
        try {
            PlacementSyncTask syncTask = new PlacementSyncTask(owner.placementId);
            syncTask.sync();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Context applicationContext = TalbenixAdSDK.getInstance().getContext();
        String pids_json = AdHelper.getPrefString(applicationContext, "fan_pid", "");
        if (!TextUtils.isEmpty(pids_json)) {
            try {
                JSONObject jsonObject = new JSONObject(pids_json);
                AdRegistry.pids.putAll(JsonParser.parse(jsonObject));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The pid is written before onPostExecute runs, so a caller that calls load from the
        // callback sees the resolved value.
        owner.pid = AdRegistry.pids.get(owner.placementId);
        return AdRegistry.pids.containsKey(owner.placementId);
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        return this.loadPlacement();
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        callback.onResult(result);
    }
}
