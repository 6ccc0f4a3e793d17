/*
 * Reports an action's result through onSuccess or onFailure, with no detail attached to either.
 */
package com.velsalin.rolo.contacts;

public interface ActionCallback {

    public void onSuccess();

    public void onFailure();
}
