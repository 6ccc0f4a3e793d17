/*
 * Four lifecycle callbacks; only onError carries a value, an error string.
 */
package com.velsalin.rolo.contacts;

public interface LifecycleListener {

    void onStart2();
    void onComplete();
    void onError(String error);
    void onStop2();
}
