/*
 * Works out which Android runtime permissions a numbered request code needs, then either reports
 * them all granted or asks for the missing ones. collectPermissions maps a code to one of five
 * permission groups and keeps only the members not yet granted; every public query and request
 * starts from that list. Two boolean flags per permission, stored in shared preferences and both
 * defaulting to true, steer the request. A CUSTOM_DEFINITION_ flag lets PermissionDefinitionDialog
 * appear before the first system request, and a PERMISSION_ flag allows one more system request
 * after the system stops offering a rationale. Once that flag is false and no rationale is
 * offered, only the dialog is shown.
 */
package com.velsalin.rolo.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.themes.dialogs.PermissionDefinitionDialog;
import com.velsalin.rolo.util.PermissionHelper;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;

public class PermissionManager {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and all callers
     * share the same group lists.
     */
    private static PermissionManager instance = new PermissionManager();

    /**
     * The group lists are only read here, by addDeniedPermissions, and are never modified after
     * construction.
     */
    private ArrayList<String> contactsPermissions = new ArrayList<>(Arrays.asList(
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS));

    private ArrayList<String> phonePermissions = new ArrayList<>(Arrays.asList(
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.PROCESS_OUTGOING_CALLS));

    private ArrayList<String> smsPermissions = new ArrayList<>(Arrays.asList(
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS));

    private ArrayList<String> storagePermissions = new ArrayList<>(Arrays.asList(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE));

    private ArrayList<String> calendarPermissions = new ArrayList<>(Arrays.asList(
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_CALENDAR));

    public static PermissionManager getInstance() {
        return instance;
    }

    /**
     * Appends to permissions the not-yet-granted members of the group matched to requestCode. An
     * unmatched code adds nothing, which callers read as all granted. Example: for 136 with
     * READ_CALENDAR granted and WRITE_CALENDAR not, permissions gains only WRITE_CALENDAR.
     */
    private void collectPermissions(int requestCode, ArrayList<String> permissions) {

        // Several codes map to the same group: 96 and 98 both use the contacts group, and 97
        // shares the phone group with the phone cases further down.
        switch (requestCode) {
            case 96:
                addDeniedPermissions(permissions, contactsPermissions);
                break;

            case 97:
                addDeniedPermissions(permissions, phonePermissions);
                break;

            case 98:
                addDeniedPermissions(permissions, contactsPermissions);
                break;

            case 101:
            case 128:
            case 130:
                addDeniedPermissions(permissions, phonePermissions);
                break;

            case 102:
            case 104:
            case 106:
            case 107:
            case 109:
            case 118:
            case 133:
            case 134:
                addDeniedPermissions(permissions, smsPermissions);
                break;

            case 103:
            case 105:
            case 108:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 121:
            case 122:
            case 123:
            case 126:
                addDeniedPermissions(permissions, phonePermissions);
                break;

            case 110:
            case 129:
            case 131:
                addDeniedPermissions(permissions, smsPermissions);
                break;

            case 119:
            case 120:
            case 124:
            case 127:
            case 135:
                addDeniedPermissions(permissions, storagePermissions);
                break;

            case 132:
                addDeniedPermissions(permissions, phonePermissions);
                break;

            case 136:
                addDeniedPermissions(permissions, calendarPermissions);
                break;

            default:
                break;
        }
    }
    /**
     * canCancel is passed to the dialog unchanged, while the dialog's own back and outside-tap
     * cancelling depends only on requestCode.
     */
    private void showPermissionDialog(Activity context, ArrayList<String> permissions,
                                      PermissionRequester requester, int requestCode, boolean canCancel) {

        PermissionDefinitionDialog dialog = new PermissionDefinitionDialog(context,
                permissions, requester, requestCode, canCancel);

        // With code 98 the dialog cannot be dismissed by back or an outside tap, so the user must
        // answer it.
        if(requestCode == 98) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }
        else {
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
        }

        dialog.show();
    }
    /**
     * Stores false under PERMISSION_ plus the permission name, so isPermissionRequestable returns
     * false for it from then on. apply() writes the file in the background, but the in-memory
     * value changes at once.
     */
    private static void markPermissionDenied(String permission) {
        String preferenceKey = "PERMISSION_" + permission;
        Context roloIntegrationApp = ApplicationNekt.getApplication();

        SharedPreferences sharedPreferencesPermission =
                roloIntegrationApp.getSharedPreferences("PERMISSION_PREFERENCE", 0);
        SharedPreferences.Editor editorPermission = sharedPreferencesPermission.edit();
        editorPermission.putBoolean(preferenceKey, false);
        editorPermission.apply();
    }
    private void requestPermissionsFromActivity(ArrayList<String> permissions, Activity activity,
                                                final int requestCode) {

        // The system still offers a rationale for at least one permission, so the system dialog is
        // requested directly.
        if (anyShouldShowRationale(permissions, activity)) {
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]),
                    requestCode);
        }
        else if(shouldShowRationale(permissions)) {
            // mark as already requested so this branch is not taken again
            for (String permission : permissions)
                markPermissionDenied(permission);

            // The flags are cleared before this request, so the next call that gets no rationale
            // falls through to the definition dialog.
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]),
                    requestCode);
        } else {
            // Neither a rationale nor a flag allows a system request, so only the app's dialog is
            // shown; a result of 121 sends the user to the app's settings screen.
            showPermissionDialog(activity, permissions, new PermissionRequester() {
                @Override
                public void onResult(int requestCode) {
                    if (121 == requestCode) {
                        Utilities.openAppSettings();
                    }
                }
            }, requestCode, true);
        }

    }

    /**
     * Makes the same three-way choice as requestPermissionsFromActivity, but requests go through
     * the Fragment, so the result reaches its callback. Rationale is checked against the host
     * Activity.
     */
    private void requestPermissionsFromFragment(ArrayList<String> permissions, Fragment fragment,
                                                final int requestCode) {

        if(anyShouldShowRationale(permissions, fragment.getActivity())) {
            fragment.requestPermissions(permissions.toArray(new String[permissions.size()]),
                    requestCode);

        } else if(shouldShowRationale(permissions)) {
            // mark as already requested so this branch is not taken again
            for (String permission : permissions)
                markPermissionDenied(permission);
            fragment.requestPermissions(permissions.toArray(new String[permissions.size()]),
                    requestCode);

        } else {

            showPermissionDialog(fragment.getActivity(), permissions, new PermissionRequester() {
                @Override
                public void onResult(int requestCode) {
                    if (121 == requestCode) {
                        Utilities.openAppSettings();
                    }
                }
            }, requestCode, true);
        }
    }
    /**
     * Uses the application context, so it needs no Activity. Calling it twice on the same list
     * adds the missing permissions twice.
     */
    private static void addDeniedPermissions(ArrayList<String> permissions, ArrayList<String> deniedPermissionCollection) {

        Context context = ApplicationNekt.getApplication();
        for(String permission : deniedPermissionCollection) {
            if(ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                permissions.add(permission);
        }
    }
    /**
     * True when at least one permission still has its PERMISSION_ flag at the default true,
     * meaning markPermissionDenied has not run for it. An empty list gives false.
     */
    private boolean shouldShowRationale(ArrayList<String>permission) {

        for(String p : permission) {
            if(isPermissionRequestable(p)) {
                return true;
            }
        }

        return false;
    }
    /**
     * Decides whether the definition dialog comes before the system request. The listed codes
     * always skip it. For any other code, each missing permission must still have its
     * CUSTOM_DEFINITION_ flag set to true, so a single permission already marked makes the whole
     * request skip the dialog.
     */
    private boolean allCustomDefined(ArrayList<String> permissions, int requestCode) {
        if(96 == requestCode
                || 97 == requestCode
                || 98 == requestCode
                || 110 == requestCode
                || 101 == requestCode
                || 125 == requestCode
                || 128 == requestCode
                || 129 == requestCode
                || 130 == requestCode
                || 131 == requestCode)
            return false;

        for(String p : permissions) {
            if(!isCustomDefined(p))
                return false;
        }

        return true;

    }

    /**
     * Wraps the system's per-permission rationale check and returns true as soon as any one
     * permission qualifies.
     */
    private boolean anyShouldShowRationale(ArrayList<String> permission, Activity activity) {

        for(String p : permission){
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p))
                return true;
        }

        return false;
    }

    private static boolean isPermissionRequestable(String permission) {

        String preferenceKey = "PERMISSION_" + permission;
        SharedPreferences sharedPreferences = ApplicationNekt.getApplication().
                getSharedPreferences("PERMISSION_PREFERENCE", 0);
        return sharedPreferences.getBoolean(preferenceKey, true);
    }
    /**
     * Written to the default shared preferences, a different file from the PERMISSION_ flags, so
     * resetPermissionFlags leaves these flags unchanged.
     */
    private static void markCustomDefined(String permission) {

        String preferenceKey = "CUSTOM_DEFINITION_" + permission;
        Context roloIntegrationApp = ApplicationNekt.getApplication();

        SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(roloIntegrationApp);
        SharedPreferences.Editor editorPermission = sharedPreferences.edit();
        editorPermission.putBoolean(preferenceKey, false);
        editorPermission.apply();
    }
    /**
     * Returns true for a permission that has never been marked.
     */
    private static boolean isCustomDefined(String permission) {

        String preferenceKey = "CUSTOM_DEFINITION_" + permission;
        Context roloIntegrationApp = ApplicationNekt.getApplication();

        SharedPreferences sharedPreferencesPermission =  PreferenceManager.getDefaultSharedPreferences(roloIntegrationApp);
        return sharedPreferencesPermission.getBoolean(preferenceKey, true);
    }

    /**
     * This method will check which all permissions are required for a process belonging to requestCode and
     * return true if all necessary permissions are granted, else returns false
     */
    public boolean hasPermissionsFor(int requestCode){
        // Before Marshmallow, permissions are granted at install time, so the check passes.
        if(!PermissionHelper.isMarshmallowOrLater())
            return true;

        // An unmatched code leaves the list empty, which also returns true.
        ArrayList<String> permissions = new ArrayList<>(0);
        collectPermissions(requestCode, permissions);

        if(permissions.size() == 0)
            return true;

        return false;
    }


    /**
     * Checks whether any permission required for requestCode should show a rationale or is still
     * marked as requestable.
     */
    public boolean shouldShowRationaleFor(Activity activity, int requestCode) {
        // Unlike requestPermissions, this does not check the Android version. An unmatched code
        // gives false because the collected list is empty.
        ArrayList<String>permission = new ArrayList<>();
        collectPermissions(requestCode, permission);
        return (anyShouldShowRationale(permission, activity) ||
                shouldShowRationale(permission));

    }


    /**
     * This method will check which all permissions are required for a process belonging
     * to requestCode. Returns true if nothing is missing, else requests the missing permissions
     * (showing the definition dialog first where applicable) and returns false.
     */
    public boolean requestPermissions(Object target, final int requestCode) {

        if(!PermissionHelper.isMarshmallowOrLater())
            return true;

        // Copied into a final local so the anonymous requester can reach it.
        final Object target_ = target;
        final ArrayList<String> permissions = new ArrayList<>();
        collectPermissions(requestCode, permissions);
        if(permissions.size() == 0)
            return true;

        // Example: a first request for code 136 with the calendar permissions missing passes this
        // check. Their CUSTOM_DEFINITION_ flags are then set to false, so later calls for those
        // permissions go straight to the system path.
        if(allCustomDefined(permissions, requestCode)) {
            for(String permission : permissions)
                markCustomDefined(permission);
            Activity activity;
            // A Fragment target still needs its host Activity to build the dialog.
            if(target instanceof Fragment)
                activity = ((Fragment) target).getActivity();
            else
                activity = (Activity) target;


            // Only a dialog result of 121 goes on to the system request, which then makes the same
            // rationale and flag checks as the else branch.
            PermissionRequester requester = new PermissionRequester() {
                @Override
                public void onResult(int resultCode) {
                    if(121 == resultCode) {
                        if (target_ instanceof Fragment)
                            requestPermissionsFromFragment(permissions, (Fragment) target_, requestCode);
                        else
                            requestPermissionsFromActivity(permissions, (Activity) target_, requestCode);
                    }
                }
            };
            // In this path the dialog is given canCancel false.
            showPermissionDialog(activity, permissions, requester, requestCode, false);

        } else {

            // A target of any other type requests nothing, and the method still returns false.
            if (target instanceof Activity)
                requestPermissionsFromActivity(permissions, (Activity) target, requestCode);
            else if (target instanceof Fragment)
                requestPermissionsFromFragment(permissions, (Fragment) target, requestCode);

        }

        // False means a request or dialog was started, not that the user refused. The outcome
        // arrives later through the Activity or Fragment permission callback or through the
        // requester.
        return false;
    }

    /**
     * Sets the PERMISSION_ flag to false for each permission listed, the same marking the request
     * paths make before their extra system request. CUSTOM_DEFINITION_ flags are not changed.
     */
    public void resetPermissionFlags() {
        markPermissionDenied(Manifest.permission.READ_CONTACTS);
        markPermissionDenied(Manifest.permission.WRITE_CONTACTS);
        markPermissionDenied(Manifest.permission.GET_ACCOUNTS);
        markPermissionDenied(Manifest.permission.READ_SMS);
        markPermissionDenied(Manifest.permission.SEND_SMS);
        markPermissionDenied(Manifest.permission.RECEIVE_SMS);
        markPermissionDenied(Manifest.permission.CALL_PHONE);
        markPermissionDenied(Manifest.permission.READ_PHONE_STATE);
        markPermissionDenied(Manifest.permission.READ_CALL_LOG);
        markPermissionDenied(Manifest.permission.PROCESS_OUTGOING_CALLS);
        markPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        markPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE);
        markPermissionDenied(Manifest.permission.READ_CALENDAR);
        markPermissionDenied(Manifest.permission.WRITE_CALENDAR);
    }
}
