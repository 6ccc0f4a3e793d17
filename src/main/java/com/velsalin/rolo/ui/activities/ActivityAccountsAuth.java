package com.velsalin.rolo.ui.activities;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.twitter.sdk.android.core.TwitterCore;
import com.velsalin.rolo.R;
import com.velsalin.rolo.calllog.Constants2;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.facebook.FacebookImporter;
import com.velsalin.rolo.networks.yahoo.YahooContactImporter;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.twitter.TwitterContacts;
import com.velsalin.rolo.ui.support.AuthTokenTask;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;

import java.util.Arrays;

/**
 * Connects the user's accounts (Google, Facebook, Twitter, Yahoo) to Rolo: each sign-in adds the
 * account as a contact source and imports its contacts.
 */
public class ActivityAccountsAuth extends SyncResultActivity {

    private static final int REQUEST_GOOGLE_ACCOUNT = 1002;
    private static final int REQUEST_YAHOO = 1005;

    private CallbackManager facebookCallbacks;

    /** Imports the contacts of a source just added (its record id), as the contact import work does. */
    private void importNetwork(final String networkId, final int nameRes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView status = (TextView) findViewById(R.id.accounts_status_text);
                if (Utilities.isEmpty(networkId)) {
                    status.setText(getString(R.string.accounts_connect_failed, getString(nameRes)));
                    return;
                }
                status.setText(getString(R.string.accounts_importing, getString(nameRes)));
                RoloWorkScheduler.scheduleContactImport(networkId, false, false, false);
            }
        });
    }

    private void connectGoogle() {
        Intent chooser = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                false, null, null, null, null);
        startActivityForResult(chooser, REQUEST_GOOGLE_ACCOUNT);
    }

    private void onGoogleAccountChosen(final String accountName) {
        new AuthTokenTask(this, accountName, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Object token = resultData == null ? null : resultData.getSerializable("responseKey");
                if (token == null || "GOOGLE_AUTH_EXCEPTION".equals(token) || "WAIT_FOR_ACTTION".equals(token)) {
                    Utilities.log(5, "Google sign-in gave no token: " + token);
                    if (!"WAIT_FOR_ACTTION".equals(token)) {
                        importNetwork(null, R.string.accounts_google);
                    }
                    return;
                }
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        importNetwork(ContactStore.getInstance().createNetwork(1002, accountName), R.string.accounts_google);
                    }
                });
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void connectFacebook() {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(Constants2.facebookPermissions));
    }

    private void connectTwitter() {
        if (TwitterCore.getInstance().getSessionManager().getActiveSession() == null) {
            ((TextView) findViewById(R.id.accounts_status_text)).setText(R.string.accounts_twitter_unavailable);
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                importNetwork(TwitterContacts.getInstance().getNetworkAddress(), R.string.accounts_twitter);
            }
        });
    }

    private void connectYahoo() {
        startActivityForResult(new Intent(this, ActivityOAuthHeroku.class), REQUEST_YAHOO);
    }

    private void bindButton(int id, View.OnClickListener listener) {
        findViewById(id).setOnClickListener(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts_auth);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.accounts_title));
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        facebookCallbacks = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallbacks, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult result) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        AccessToken token = result.getAccessToken();
                        importNetwork(FacebookImporter.getInstance().fetchAccessToken(token), R.string.accounts_facebook);
                    }
                });
            }

            @Override
            public void onCancel() {
                Utilities.log(5, "Facebook sign-in cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                Utilities.log(5, "Facebook sign-in failed: " + error.getMessage());
                importNetwork(null, R.string.accounts_facebook);
            }
        });

        bindButton(R.id.accounts_google_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectGoogle();
            }
        });
        bindButton(R.id.accounts_facebook_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectFacebook();
            }
        });
        bindButton(R.id.accounts_twitter_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectTwitter();
            }
        });
        bindButton(R.id.accounts_yahoo_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectYahoo();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GOOGLE_ACCOUNT) {
            if (resultCode == RESULT_OK && data != null) {
                onGoogleAccountChosen(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            }
        } else if (requestCode == REQUEST_YAHOO) {
            if (resultCode == RESULT_OK) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        importNetwork(YahooContactImporter.getInstance().initUpload(), R.string.accounts_yahoo);
                    }
                });
            }
        } else {
            facebookCallbacks.onActivityResult(requestCode, resultCode, data);
        }
    }
}
