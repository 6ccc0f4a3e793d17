package com.velsalin.rolo.ipmsg;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.b.Analytics;
import com.velsalin.rolo.k.DataRefresher;
import com.velsalin.rolo.util.Utilities;

public class IPMsgAlarmService extends IntentService {

    public IPMsgAlarmService() {
        super( IPMsgAlarmService.class.getName() );
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        Utilities.log( 5, "IP Msg alarm triggered" );
        if(intent != null) {
            String messageId = intent.getStringExtra( "intent_ip_msg_id" );
            if( !Utilities.isEmpty( messageId ) ) {
                handleFailedMessage( messageId );
            }
        }
    }
    
    private void handleFailedMessage( String messageId ) {
        IPMessage message = DataRefresher.getInstance().getMessage( messageId );
        if( message != null ) {
            Utilities.log( 5, "IP Msg alarm triggered: " + message.getId() + "|status: " + message.getStatus() );
            
            if( message.getStatus() != 30 ) {
                Utilities.showFailureNotification( ApplicationNekt.getAppContext(), message.getRecipientName(), message.getMessageText() );
                DataRefresher.getInstance().updateStatus( message.getId(), 40 );
                Analytics.getInstance().logEvent( "rologram_msg_failed" );

                //broadcast IP message failed
                Intent bIntent = new Intent( "ip_msg_failed" );
                bIntent.putExtra( "intent_ip_msg_id", message.getId() );
                LocalBroadcastManager.getInstance( ApplicationNekt.getAppContext() ).sendBroadcast( bIntent );
            }
        }
    }
}
