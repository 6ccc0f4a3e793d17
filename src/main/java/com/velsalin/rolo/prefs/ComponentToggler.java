package com.velsalin.rolo.prefs;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.velsalin.rolo.ApplicationNekt;

public class ComponentToggler {

    private static ComponentToggler instance = new ComponentToggler();

    private ComponentToggler() {
    }

    public static ComponentToggler getInstance() {
        return instance;
    }

    public void enableReceivers() {
        try {
            ComponentName cn = new ComponentName("com.velsalin.rolo", "com.velsalin.rolo.HomeIntentReceiverActivity");
            ApplicationNekt.getAppContext().getPackageManager().setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

            cn = new ComponentName("com.velsalin.rolo", "com.velsalin.rolo.DialerIntentReceiverActivity");
            ApplicationNekt.getAppContext().getPackageManager().setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

            cn = new ComponentName("com.velsalin.rolo", "com.velsalin.rolo.ShareMediaReceiverActivity");
            ApplicationNekt.getAppContext().getPackageManager().setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void disableReceivers() {
        ComponentName cn = new ComponentName("com.velsalin.rolo", "com.velsalin.rolo.HomeIntentReceiverActivity");
        ApplicationNekt.getAppContext().getPackageManager().setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        cn = new ComponentName("com.velsalin.rolo", "com.velsalin.rolo.DialerIntentReceiverActivity");
        ApplicationNekt.getAppContext().getPackageManager().setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        cn = new ComponentName("com.velsalin.rolo", "com.velsalin.rolo.ShareMediaReceiverActivity");
        ApplicationNekt.getAppContext().getPackageManager().setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

}
