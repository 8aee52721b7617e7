package com.talbenix.sdk.internal.task;

import android.content.Context;
import android.text.TextUtils;

import com.talbenix.sdk.TalbenixAdSDK;
import com.talbenix.sdk.internal.ads.AdHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

/**
 * Fetches a placement's settings from the SDK's server, whose address is the setting
 * "placement_server": the answer is a JSON object of placement ids and their Audience Network
 * placement ids, merged into the stored "fan_pid". Blocking; it throws when there is no server or
 * no valid answer, and the stored settings stay as they were.
 */
public class PlacementSyncTask {
    private final String placementId;

    public PlacementSyncTask(String placementId) {
        this.placementId = placementId;
    }

    public void sync() throws IOException, JSONException {
        Context context = TalbenixAdSDK.getInstance().getContext();
        String server = AdHelper.getPrefString(context, "placement_server", "");
        if (TextUtils.isEmpty(server)) {
            throw new IOException("no placement server set");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "?placement="
                + URLEncoder.encode(placementId, "UTF-8")).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            JSONObject answer = new JSONObject(body.toString("UTF-8"));
            String stored = AdHelper.getPrefString(context, "fan_pid", "");
            JSONObject pids = TextUtils.isEmpty(stored) ? new JSONObject() : new JSONObject(stored);
            for (Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
                String key = keys.next();
                pids.put(key, answer.get(key));
            }
            AdHelper.savePrefString(context, "fan_pid", pids.toString());
        } finally {
            connection.disconnect();
        }
    }
}
