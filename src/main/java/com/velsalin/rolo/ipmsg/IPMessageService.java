package com.velsalin.rolo.ipmsg;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.k.DataRefresher;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class IPMessageService extends IntentService {

    public IPMessageService() {
        super( IPMessageService.class.getName() );
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        if ( intent != null ) {
            IPMessage message = intent.getParcelableExtra( "intent_new_msg" );
            if ( message != null ) {
                DataRefresher.getInstance().queueMessage( message, intent.getStringExtra( "intent_recipient_uuid" ) );

                //broadcast message sending
                Intent bIntent = new Intent( "ip_msg_send" );
                bIntent.putExtra( "intent_ip_msg_id", message.getId() );
                LocalBroadcastManager.getInstance( ApplicationNekt.getAppContext() ).sendBroadcast( bIntent );
            }

            ArrayList<IPMessage> pendingMessages = DataRefresher.getInstance().getPendingMessages();
            if ( pendingMessages != null && pendingMessages.size() > 0 ) {
                for ( IPMessage ipMessage : pendingMessages ) {
                    boolean send = IPConnectionManager.getInstance().send( ipMessage );                     
                    if ( !send && IPConnectionManager.getInstance().isConnected() ) {
                        IPConnectionManager.getInstance().retry( ipMessage );
                    } else {
                        if( !send && !Utilities.isNetworkAvailable( ApplicationNekt.getAppContext() ) ) {
                            Utilities.enableInternetReceiver();
                            Utilities.log( 5, "IP Msg connectivity callback registered." );
                        }
                    }
                    
                    if(send) {
                        DataRefresher.getInstance().updateStatus( ipMessage.getId(), 20 );
                        
                        //broadcast message sent
                        Intent sIntent = new Intent( "ip_msg_sent" );
                        sIntent.putExtra( "intent_ip_msg_id", ipMessage.getId() );
                        LocalBroadcastManager.getInstance( ApplicationNekt.getAppContext() ).sendBroadcast( sIntent );
                    }
                }
            }
        }
    }
}
