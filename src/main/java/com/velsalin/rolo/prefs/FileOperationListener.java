package com.velsalin.rolo.prefs;

/**
 * Told when an operation handed to a helper (a call or SMS placed on the chosen SIM, ...) has
 * been carried out.
 */
public interface FileOperationListener {

    void onSuccess();

    void onFailure();
}
