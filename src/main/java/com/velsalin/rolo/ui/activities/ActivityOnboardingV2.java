/*
 * Hosts the onboarding flow with one fragment per step, chosen from the ONBOARDING_STATE
 * preference: 10 is welcome, 20 registration, 30 OTP validation, and 256 means finished, which
 * opens the home screen instead. Fragments start server work through startRequest. The
 * BackgroundTask result returns via callback to dispatchResult, which hands it to whichever step
 * fragment is showing. On every onPostResume the stored server status is replayed to that
 * fragment, so a step can pick up a result that arrived while the activity was not in front.
 */
package com.velsalin.rolo.ui.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.ComponentToggler;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.ui.fragments.FragmentRegisterNewV2;
import com.velsalin.rolo.ui.fragments.ValidateOtpFragment;
import com.velsalin.rolo.ui.fragments.WelcomeFragment;
import com.velsalin.rolo.util.Utilities;

public class ActivityOnboardingV2 extends AppCompatActivity {

    /**
     * Created in onCreate and passed to every task that startRequest starts; it stays null when
     * onCreate exits early.
     */
    public ValueCallback callback;
    /**
     * Last request type passed to startRequest, or -1 until one is made; onPostResume reuses it
     * when replaying the stored status.
     */
    private int requestType = -1;
    private Fragment currentFragment;
    private BackgroundTask requestTask;

    private void openHome() {
        ComponentToggler.getInstance().enableReceivers();
        startActivity(new Intent(this, HomeActivityNew.class));
        finish();
    }

    /**
     * The result goes to the current fragment according to its type; any other fragment, or none,
     * drops it.
     */
    private void dispatchResult(Object result, int requestType) {
        if (null != currentFragment && currentFragment instanceof WelcomeFragment) {
            WelcomeFragment fragment = (WelcomeFragment) currentFragment;
            fragment.onRequestResult(result, requestType);
        } else if (null != currentFragment && currentFragment instanceof FragmentRegisterNewV2) {
            FragmentRegisterNewV2 fragment = (FragmentRegisterNewV2) currentFragment;
            fragment.handleCallback(result, requestType);
        } else if (null != currentFragment && currentFragment instanceof ValidateOtpFragment) {
            ValidateOtpFragment fragment = (ValidateOtpFragment) currentFragment;
            fragment.onServerResponse(result, requestType);
        }
    }

    /**
     * Returns false when onboarding is done, after launching home, and true while it is still in
     * progress, so callers read true as "keep going".
     */
    private boolean checkOnboardingComplete() {
        int currentState = AppPreferences.getInt("ONBOARDING_STATE");
        Utilities.log(5, "Current onboarding state = " + currentState);
        if (currentState == 256) {
            Utilities.log(5, "ONBOARDING Completed");
            openHome();
            return false;
        }
        return true;
    }

    public void showOnboardingStep() {
        // An unset state starts at the welcome step, and any unknown value also falls back to it.
        int currentState = AppPreferences.getInt("ONBOARDING_STATE", 10);
        switch (currentState) {
            case 10: {
                currentFragment = new WelcomeFragment();
                break;
            }
            case 20: {
                currentFragment = new FragmentRegisterNewV2();
                break;
            }
            case 30: {
                currentFragment = new ValidateOtpFragment();
                break;
            }
            default:
                currentFragment = new WelcomeFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, currentFragment).commit();
    }

    /**
     * Records the type before starting, so a later replay in onPostResume pairs the stored status
     * with this request. Only the newest task is kept in requestTask.
     */
    public void startRequest(Object param, int requestType) {
        this.requestType = requestType;
        requestTask = new BackgroundTask(ApplicationNekt.getAppContext(), callback, param, requestType);
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_v2);
        // A pending user deletion redirects to advanced settings before any onboarding state is
        // read.
        if (AppPreferences.getBoolean("isDeleteUserRequested")) {
            startActivity(new Intent(this, ActivityAdvancedSettings.class));
            finish();
            return;
        }
        int currentState = AppPreferences.getInt("ONBOARDING_STATE");
        if (currentState == 256) {
            openHome();
            return;
        }
        callback = new ValueCallback() {
            @Override
            public void onResult(Object value, int taskId) {
                dispatchResult(value, taskId);
            }
        };
        // On recreation the fragment manager restores the fragment itself, so only the reference
        // is looked up instead of replacing it.
        if (null == savedInstanceState) {
            showOnboardingStep();
        } else {
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is cleared again in onResume, and only the most recent task is toggled.
        if (null != requestTask) {
            requestTask.cancelled = true;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Utilities.log(5, "On post resume called");
        boolean isOnboardingNotComplete = checkOnboardingComplete();
        if (!isOnboardingNotComplete) return;
        // -1 is sent when no status has been stored.
        int serverStatus = AppPreferences.getInt("ONBOARDING_SERVER_STATUS", -1);
        dispatchResult(serverStatus, requestType);
        Utilities.log(5, "========= ONBOARDING_SERVER_STATUS - " + AppPreferences.getInt("ONBOARDING_SERVER_STATUS"));
        Utilities.log(5, "========= requestType - " +requestType);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != requestTask) {
            requestTask.cancelled = false;
        } else {
            Utilities.log(5, "Onboarding contactAsyncTask is null");
        }
    }
}
