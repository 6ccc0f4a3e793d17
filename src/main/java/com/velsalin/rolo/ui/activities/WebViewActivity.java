/*
 * Shows one of four pages chosen by the web_view_type extra, with a matching toolbar title: two
 * remote pages and two HTML files bundled as assets. A progress dialog is shown before the first
 * load, and PageLoadClient dismisses it when a page finishes. Link taps also go through
 * PageLoadClient when a connection is available. Mailto links open an email intent, links to the
 * two remote pages start a new instance of this activity with the matching type, and other links
 * load in place.
 */
package com.velsalin.rolo.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.util.Utilities;

public class WebViewActivity extends AppCompatActivity{

	private WebView webView;
	private ProgressDialog loadingDialog;
	int viewType = 0;
	String currentUrl = null;
    String assetPrefix="android_asset/";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		webView = (WebView) findViewById(R.id.webview);
		// A missing extra gives -1, which matches no case, so no URL is loaded and
		// getTitleResource returns -1.
		viewType = getIntent().getIntExtra("web_view_type", -1);

        setupToolbar();

        // The dialog is created before loading starts so that onPageFinished for the first page
        // can dismiss it.
        showLoading();
		setupWebView();
	}

    private String getUrlForViewType() {
        switch (viewType) {
            case 221:
                return "http://www.company.example/termsandconditions/";

            case 222:
                return "http://www.company.example/privacypolicy/";

            case 223:
                return assetPrefix + "releasenotes.html";

            case 224:
                return assetPrefix + "ack.html";
        }
        return null;
    }

    private void sendEmail(String url){
        // Takes the part between the first and second colon as the recipient. "mailto:" alone
        // splits into one element, so no recipient is set and the intent is still sent.
        String[] urlParts = url.split(":");
        String address = null;
        if (urlParts.length > 1) {
            address = urlParts[1];
        }

        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("application/octet-stream");
        if (address != null) {
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        }
        startActivity(email);
    }

    /**
     * Starts a new WebViewActivity rather than navigating this WebView, so the linked page gets
     * its own title and back behaviour.
     */
    private void launchWithExtra(String key, int value){
        Intent webviewIntent = new Intent(webView.getContext(), WebViewActivity.class);
        webviewIntent.putExtra(key, value);
        startActivity(webviewIntent);
    }

    private int getTitleResource() {
        switch (viewType) {
            case 221:
                return R.string.activity_name_Terms;
            case 222:
                return R.string.activity_name_privacy_policy;
            case 223:
                return R.string.activity_name_release_notes;
            case 224:
                return R.string.ack;
        }
        return -1;
    }

    /**
     * Only an exact string match counts; a URL that differs by a query or a trailing slash falls
     * through and loads in place.
     */
    private boolean handleInternalUrl(String url) {
        // check specific urls
        if(url.equals("http://www.company.example/privacypolicy/")) {
            launchWithExtra("web_view_type", 222);
            return true;
        } else if(url.equals("http://www.company.example/termsandconditions/")) {
            launchWithExtra("web_view_type", 221);
            return true;
        }
        return  false;
    }


    private class PageLoadClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // if there is no internet connection, simply return
            if (!checkInternet()) {
                // Returning false here lets the WebView load the URL itself, after the
                // no-connection snackbar has been shown.
                return false;
            }

            boolean urlLoadPending = false;

            // A link equal to currentUrl, the page first loaded, is not requested again; it only
            // shows the loading dialog if that is hidden.
            if (!url.equals(currentUrl)) {
                if(url.startsWith("mailto:")) {
                    sendEmail(url);
                } else if(!handleInternalUrl(url)) {
                    // open page in same window only if no new activity was opened
                    view.loadUrl(url);
                }
            } else {
                urlLoadPending = true;
            }

            if (!loadingDialog.isShowing() && urlLoadPending) {
				loadingDialog.show();
			}

            // Returning true tells the WebView this method handled the link; any in-place load was
            // already started by view.loadUrl above.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}
	}

	private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setOverflowIcon(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.actionbar_option));
        // Wrapped so that an exception from setting the title colour is logged instead of stopping
        // toolbar setup.
        try {
            toolbar.setTitleTextColor(Utilities.getColor2(R.color.white));
        } catch (Exception e) {
            Utilities.log(5, "toolbar.setTitleTextColor not supported in this OS");
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setTitle(getTitleResource());
    }

    private void showSnackbar(String errorMessage) {
        View rootLayout = findViewById(R.id.coordinatorLayout);
        if(rootLayout == null)
            return;

        // The message is parsed as HTML and stays on screen until the OK action dismisses it.
        final Snackbar snackbar = Snackbar.make(rootLayout, Html.fromHtml(errorMessage), Snackbar.LENGTH_INDEFINITE);

        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Utilities.getColor2(R.color.snackbar_text_color));
        sbView.setBackgroundColor(Utilities.getColor2(R.color.snackbar_background));
        snackbar.setActionTextColor(Utilities.getColor2(R.color.snackbar_button_text_color));
        snackbar.setAction(getResources().getString(R.string.ok_button), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });

        snackbar.show();
    }

    private boolean checkInternet() {
        if(!Utilities.isConnectedForSync()) {
            Utilities.log(5, ApplicationNekt.getAppContext().getString(R.string.internet_not_available));
            showSnackbar(ApplicationNekt.getAppContext().getString(R.string.internet_not_available));
            return false;
        }

        return true;
    }

    private void showLoading() {
        //loading dialog
        loadingDialog = new ProgressDialog(WebViewActivity.this);
        loadingDialog.setMessage(ApplicationNekt.getAppContext().getString(R.string.loading));
        loadingDialog.show();
    }

    private void setupWebView() {
        // long clicks are consumed and do nothing
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });

        webView.setWebViewClient(new PageLoadClient());
        // JavaScript is enabled for every page shown here, remote or bundled.
        webView.getSettings().setJavaScriptEnabled(true);

        String url = getUrlForViewType();
        if (url != null) {
            currentUrl = url;

            String loadUrl = url;
            if(!url.startsWith("http://www.company.example")) {
                // local assets are loaded as file urls
                loadUrl = "file:///" + url;
            }

            webView.loadUrl(loadUrl);
        }
    }
}
