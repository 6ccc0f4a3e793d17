/*
 * Runs Yahoo OAuth sign-in through the app's server inside a WebView and returns the outcome to
 * the caller as an activity result. The server's token URL serves the login pages. When the
 * WebView finishes loading the server's redirect page, the activity calls the page's
 * getAndroidAccessToken script, which passes a JSON string back through the "nektapp" bridge.
 * handleTokenResponse parses that string, saves the tokens with YahooContactImporter and finishes
 * with RESULT_OK. It finishes with RESULT_CANCELED on a reported error or a parse failure, and a
 * denied consent also cancels.
 */
package com.velsalin.rolo.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.velsalin.rolo.R;
import com.velsalin.rolo.networks.yahoo.YahooContactImporter;
import com.velsalin.rolo.util.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityOAuthHeroku extends SyncResultActivity {

    private Toolbar toolbar;
    private WebView webView;

    /**
     * Both outcomes return an empty intent, so the result code alone tells the caller what
     * happened.
     */
    private void finishWithCancel() {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Expects a shape like
     * {"yahoo":{"access_token":"…","refresh_token":"…","xoauth_yahoo_guid":"…"}}. optString gives
     * "" for a missing key, so an absent error_description counts as success. When there is no
     * "yahoo" object at all, no result is set and the screen stays open.
     */
    private void handleTokenResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONObject yahooTokens = jsonObject.optJSONObject("yahoo");
            if (yahooTokens != null) {
                String accessToken = yahooTokens.optString("access_token");
                String refreshToken = yahooTokens.optString("refresh_token");
                String yahooUserId = yahooTokens.optString("xoauth_yahoo_guid");
                String errorString = yahooTokens.optString("error_description");
                if (Utilities.isEmpty(errorString)) {
                    YahooContactImporter.getInstance().saveTokens(accessToken, refreshToken, yahooUserId);
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Utilities.log(5, "OAuth error from heroku server : " + errorString);
                    Toast.makeText(this, errorString, Toast.LENGTH_SHORT).show();
                    finishWithCancel();
                }
            }
        } catch (JSONException e) {
            Utilities.log(5, "Parse exception. Response" + response + " : Exception : " + e.getMessage());
            finishWithCancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oauth_heroku);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.authenticate));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        webView = (WebView) findViewById(R.id.oauth_webview);
        // clearCache(true) also removes disk-cached files, so the login page is fetched from the
        // server.
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(Utilities.getBaseUrl() + "/oauth/access_token/yahoo?extId=android");
        webView.getSettings().setJavaScriptEnabled(true);
        // The page reaches TokenBridge under the JavaScript name "nektapp".
        webView.addJavascriptInterface(new TokenBridge(), "nektapp");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only the server's redirect page triggers the token script. A URL containing
                // error=access_denied, meaning consent was refused, ends with a cancel.
                if (url.startsWith(Utilities.getBaseUrl() + "/oauth/redirect")) {
                    Utilities.log(5, "@@@ Yahoo heroku redirect url hit.");
                    view.loadUrl("javascript:getAndroidAccessToken();");
                } else if (url.contains("error=access_denied")) {
                    finishWithCancel();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle Toolbar item clicks here.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    class TokenBridge {
        @JavascriptInterface
        public void returnValue(String token) {
            handleTokenResponse(token);
        }
    }

}
