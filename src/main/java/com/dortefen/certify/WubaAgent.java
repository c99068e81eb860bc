/*
 * Collects analytics events in memory and uploads them in batches, keeping failed batches as files
 * in the cache directory for a later retry. onAction appends a JSON record to pendingRecords, and
 * onPageEnd sends that batch and starts a new one. onAppStart reads every agentlog file on a
 * background thread, resends its records and deletes the file. init must run before onAppStart or
 * any failed upload, because both use cacheDir. destroy clears the shared instance, and uploads
 * are skipped until getInstance creates a new one.
 */
package com.dortefen.certify;

import android.content.Context;

import com.dortefen.certify.http.HashUtils;
import com.dortefen.certify.http.HttpRequest;
import com.dortefen.certify.http.ResponseListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WubaAgent {

    public static final String ACTION_CLICK = "buttonclick";

    private static WubaAgent instance = null;

    /**
     * Set by the first init only; later calls keep that directory.
     */
    private File cacheDir;

    /**
     * Records since the last onPageEnd; replaced rather than cleared, so an upload still in flight
     * keeps its own unchanged array.
     */
    private JSONArray pendingRecords = new JSONArray();

    private String referer = null;

    public void init(Context context) {
        if (null == cacheDir) {
            cacheDir = context.getCacheDir();
        }
    }

    public void onAction(String page, String action, String value) {
        recordEvent(page, action, value);
    }

    public void onAppStart() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                File[] logFiles = cacheDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.getName().startsWith("agentlog");
                    }
                });

                if (null != logFiles) {
                    for (File logFile : logFiles) {
                        uploadRecords(readLogRecords(logFile));
                        // Deleted as soon as the upload is queued, whatever its outcome; a failed
                        // upload writes the records to a fresh file instead.
                        logFile.delete();
                    }
                }
            }
        }).start();
    }

    public void onPageEnd() {
        uploadRecords(pendingRecords);
        pendingRecords = new JSONArray();
    }

    private void recordEvent(String page, String action, String value) {
        JSONObject object = new JSONObject();
        try {
            object.put("page", page);
            object.put("value", value);
            object.put("action", action);
            object.put("os", "2");
            // May be null, in which case JSONObject.put drops the key and the record has no
            // referer field.
            object.put("referer", referer);
            object.put("time", System.currentTimeMillis());
            object.put("appid", CertifyApp.getInstance().appId);
            pendingRecords.put(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void uploadRecords(JSONArray records) {

        // Empty batches are not sent, and nothing is sent while destroy has left the shared
        // instance null.
        if (records.length() == 0 || null == instance) {
            return;
        }

        String ts = String.valueOf(System.currentTimeMillis());
        new HttpRequest.RequestBuilder(null)
                .setUrl("https://cdata.example/sdkdata")
                .addParam("sta", records.toString())
                .addParam("ts", ts)
                .addParam("sysid", "1")
                .addParam("sign", HashUtils.digestHex(("1" + ts + "YOUR_SIGN_SECRET").getBytes()))
                .usePost()
                .setResponseListener(new ResponseListener() {
                    @Override
                    public void onResponse(HttpRequest request, HttpRequest.HttpResult httpResult) {
                        // Keep the records on disk so that the next app start can retry
                        if (httpResult.code != HttpURLConnection.HTTP_OK) {
                            saveRecordsToFile(records.toString());
                        }
                    }
                })
                .build().enqueue(CertifyApp.getInstance().getHttpClient());
    }

    private void saveRecordsToFile(String records) {
        // Each failed batch gets its own new file, holding the batch as one JSON array text.
        try (FileWriter fileWriter = new FileWriter(nextLogFile(), false);
             BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
            bufferedWriter.write(records);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the first free name: agentlog.log, then agentlog1.log, agentlog2.log and so on. With
     * agentlog.log and agentlog1.log present it returns agentlog2.log, and every such name starts
     * with agentlog, so onAppStart finds it.
     */
    private File nextLogFile() {
        int index = 0;
        File file = new File(cacheDir, "agentlog.log");
        while (file.exists()) {
            String newLogName = "agentlog" + (++index) + ".log";
            file = new File(cacheDir, newLogName);
        }
        return file;
    }

    private JSONArray readLogRecords(File file) {
        String text = readFileText(file);
        JSONArray records = new JSONArray();
        try {
            // A missing or malformed file yields an empty array, which uploadRecords then skips.
            if (null != text) {
                records = new JSONArray(text);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return records;
    }

    private String readFileText(File file) {
        String result = null;
        try (FileInputStream inputStream = new FileInputStream(file)) {
            byte[] data = new byte[inputStream.available()];
            inputStream.read(data);
            result = new String(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void destroy() {
        referer = null;
        instance = null;
    }

    /**
     * Lazily creates the shared instance; synchronized so that concurrent first calls get the same
     * object.
     */
    public static synchronized WubaAgent getInstance() {
        if (null == instance) {
            instance = new WubaAgent();
        }
        return instance;
    }

    public void setRefer(String refer) {
        this.referer = refer;
    }
}
