package com.velsalin.rolo.background;

import android.app.IntentService;
import android.content.Intent;

import com.velsalin.rolo.prefs.FileManager;
import com.velsalin.rolo.model.IpMessage;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.reminder.ReminderManager;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

/**
 * Downloads thumbnails of all the cloud files into the local file storage.
 */
public class ThumbnailCacheService extends IntentService {

    public ThumbnailCacheService() {
        super( ThumbnailCacheService.class.getName() );
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        ArrayList<ConversationInfo> cloudFiles = com.velsalin.rolo.contacts2.ReminderManager.getInstance().getAllSummaries();
        
        Utilities.log( 5, "Thumbnail cache service started: " + cloudFiles.size() );

        for ( ConversationInfo cloudFile : cloudFiles ) {
            for ( IpMessage attachment : ReminderManager.getInstance().parseAttachments( cloudFile.getAvatar() ) ) {
                String key = attachment.getText();
                
                if ( Utilities.isEmpty( key ) ) {
                    Utilities.log( 5, "Attention: File not present in cloud." );
                    continue;
                }
                
                String url = FileManager.getInstance().getThumbnailPathFor( key );
                String name = FileManager.getInstance().getFileNameFromPath( url );
                String thumbnailPath = FileManager.getInstance().getDocumentsFilePath( name, false );

                if ( !Utilities.isEmpty( thumbnailPath ) ) {
                    if ( !Utilities.isFileExist( thumbnailPath ) ) {
                        boolean dowload = FileManager.getInstance().downloadFile( url, thumbnailPath );
                        Utilities.log( 5, "Thumbnail download: " + url + "|" + dowload );
                        if(dowload) {
                            ReminderManager.getInstance().notifyListeners( cloudFile.getCreatedAt(), thumbnailPath, 60 );
                        }
                    } else {
                        Utilities.log( 5, "Thumbnail already downloaded: " + thumbnailPath );
                    }
                }
            }
        }
    }
}
