package com.velsalin.rolo.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.Utilities;

import org.xmlpull.v1.XmlPullParser;

/**
 single point for all referencing remote config ...
 * */

public class RemoteConfigManager {
    private static RemoteConfigManager instance = new RemoteConfigManager();
    private FirebaseRemoteConfig remoteConfig = null;

    private RemoteConfigManager() {
        if (Utilities.isFcmNotConfigured()) {
            Utilities.log(Log.WARN, "Firebase app list is empty. Don't instantiate remote config.");
        } else {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.setDefaults(R.xml.remote_config_defaults);
            fetchRemoteConfig();
        }
    }

    public static RemoteConfigManager getInstance() {
        return instance;
    }

    /**
     * manually parse the xml file
     */
    private String readXmlValue(String key) {
        String value = null;
        try {
            XmlPullParser parser = ApplicationNekt.getAppContext().getResources().getXml(R.xml.remote_config_defaults);

            String keyValue = null;
            boolean matchedKey = false;

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        keyValue = "";   // an empty <value></value> has no text of its own
                        break;

                    case XmlPullParser.TEXT:
                        keyValue = parser.getText();
                        break;

                    case XmlPullParser.END_TAG:
                        if ("key".equals(parser.getName()) && key.equals(keyValue)) {
                            matchedKey = true;
                        } else if (matchedKey && "value".equals(parser.getName())) {
                            return keyValue;
                        }
                        break;

                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            Utilities.log(Log.WARN, "Exception while parsing remote config file: " + e.getMessage());
        }
        return value;
    }

    public boolean getBoolean(String remoteString) {
        boolean retVal=false;
        if (Utilities.isFcmNotConfigured() || remoteConfig == null) {
            String ret = readXmlValue(remoteString);
            try {
                retVal = Boolean.parseBoolean(ret) ;
            }catch (Exception ex){
                Utilities.log(Log.WARN, "Exception while parsing value from xml : " + ex.getMessage());
            }
            Utilities.log(Log.WARN, "============== Firebase XML manual parsing "+remoteString +" "+ retVal);
        }else{
             retVal = remoteConfig.getBoolean(remoteString);
        }

        return retVal;
    }

    public long getLong(String remoteString) {
        long ret2=0l;
        if (Utilities.isFcmNotConfigured() || remoteConfig == null) {
            String ret = readXmlValue(remoteString);
            try {
                ret2 = Long.parseLong(ret) ;
            }catch (Exception ex){
                Utilities.log(Log.WARN, "Exception while parsing value from xml : " + ex.getMessage());
            }
            Utilities.log(Log.WARN, "============== Firebase XML manual parsing "+remoteString +" "+ ret2);
        }else{
            ret2 = remoteConfig.getLong(remoteString);
        }
        return ret2;
    }

    public int getInt(String remoteString) {
        int ret3=0;
        if (Utilities.isFcmNotConfigured() || remoteConfig == null) {
            String ret = readXmlValue(remoteString);
            try {
                ret3 = Integer.parseInt(ret) ;
            }catch (Exception ex){
                Utilities.log(Log.WARN, "Exception while parsing value from xml : " + ex.getMessage());
            }
            Utilities.log(Log.WARN, "============== Firebase XML manual parsing "+remoteString +" "+ ret3);
        }else{
            ret3 = (int) remoteConfig.getLong(remoteString);
        }
        return ret3;
    }
    public String getString(String remoteString) {
        String ret = null;
        if (Utilities.isFcmNotConfigured() || remoteConfig == null) {
            ret = readXmlValue(remoteString);
            Utilities.log(Log.WARN, "============== Firebase XML manual parsing "+remoteString +" "+ ret);
        }else{
            ret = remoteConfig.getString(remoteString);
        }
        return ret;
    }



    public void fetchRemoteConfig() {
        if (Utilities.isFcmNotConfigured() || remoteConfig == null) {
            Utilities.log(Log.WARN, "Firebase is not instantiated in refresh.");
        } else {
            remoteConfig.fetch(3600)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                Utilities.log(Log.WARN,"Remote config fetch Succeeded");
                                remoteConfig.activateFetched();

                            } else {
                                if (task.getException() != null){
                                    task.getException().printStackTrace();
                                    Utilities.log(Log.WARN,task.getException().getLocalizedMessage());
                                }
                                Utilities.log(Log.WARN,"Remote config fetch failed "  );
                            }
                        }
                    });
        }
    }


    public boolean isSmsAlertDisabled(){
        boolean smsAlertDisabled= false;

        String mobileNumber= AppPreferences.getString2("USER_PHONE_NUMBER");
        if(Utilities.isEmpty2(mobileNumber))
            return smsAlertDisabled;

        String isoCountryPrefix= Utilities.getCountryPrefix(mobileNumber);
        if(Utilities.isEmpty2(isoCountryPrefix))
            return smsAlertDisabled;

        smsAlertDisabled= getBoolean("disableSMSAlertFor" + isoCountryPrefix.substring(1));
        return smsAlertDisabled;
    }

    public boolean isConnectionFeatureEnabled() {
        return getBoolean("needToEnableConnectionFeature");
    }

    public boolean isFreeSmsEnabled() {
        return getBoolean("useFreeSMS");
    }

}
