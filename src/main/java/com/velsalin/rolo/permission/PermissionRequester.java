/*
 * Callback given to a permission dialog; PermissionManager checks the numeric result it receives
 * against 121.
 */
package com.velsalin.rolo.permission;

public interface PermissionRequester {
    void onResult(int requestCode);
}
