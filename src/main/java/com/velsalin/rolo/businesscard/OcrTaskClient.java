package com.velsalin.rolo.businesscard;

import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.Utilities;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client of the OCR service that recognises business card images (ABBYY Cloud OCR SDK API):
 * asks for the status of a recognition task and downloads the XML result of a completed one.
 * The service's address is the KEY_OCR_SERVER_URL setting (the public service when unset).
 */
public class OcrTaskClient {

    public String appId;
    public String password;

    private static String getServerUrl() {
        String url = AppPreferences.getString("KEY_OCR_SERVER_URL");
        return Utilities.isEmpty(url) ? "https://cloud.ocrsdk.com" : url;
    }

    /** Current state of the task with the given id. */
    public OcrTaskResult submitTask(String taskId) throws IOException {
        String response = get(getServerUrl() + "/getTaskStatus?taskId=" + taskId, true);
        OcrTaskResult result = new OcrTaskResult();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(response));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "task".equals(parser.getName())) {
                    result.id = parser.getAttributeValue(null, "id");
                    result.status = OcrTaskResult.parseStatus(parser.getAttributeValue(null, "status"));
                    result.resultUrl = parser.getAttributeValue(null, "resultUrl");
                    break;
                }
            }
        } catch (Exception e) {
            throw new IOException("Bad task status response: " + e.getMessage(), e);
        }
        return result;
    }

    /** The recognised text (business card XML) of a completed task, or null when it has none. */
    public String getResultText(OcrTaskResult result) throws IOException {
        if (result == null || Utilities.isEmpty(result.resultUrl)) {
            return null;
        }
        return get(result.resultUrl, false);
    }

    private String get(String url, boolean authorize) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (authorize) {
                String credentials = appId + ":" + password;
                conn.setRequestProperty("Authorization",
                        "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Utilities.log(Log.WARN, "OCR service " + url + ": HTTP " + conn.getResponseCode());
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
