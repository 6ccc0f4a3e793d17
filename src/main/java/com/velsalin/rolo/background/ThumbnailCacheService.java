package com.velsalin.rolo.background;

import android.app.IntentService;
import android.content.Intent;

import com.velsalin.rolo.storage.FileStorage;
import com.velsalin.rolo.model.AttachmentEntry;
import com.velsalin.rolo.model.CloudFile;
import com.velsalin.rolo.db.ReminderDatabase;
import com.velsalin.rolo.attachments.AttachmentManager;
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
        ArrayList<CloudFile> cloudFiles = ReminderDatabase.getInstance().getCloudFiles();
        
        Utilities.log( 5, "Thumbnail cache service started: " + cloudFiles.size() );

        for ( CloudFile cloudFile : cloudFiles ) {
            for ( AttachmentEntry attachment : AttachmentManager.getInstance().getAttachments( cloudFile.getCloudId() ) ) {
                String key = attachment.getKey();
                
                if ( Utilities.isEmpty( key ) ) {
                    Utilities.log( 5, "Attention: File not present in cloud." );
                    continue;
                }
                
                String url = FileStorage.getInstance().buildRemoteUrl( key );
                String name = FileStorage.getInstance().extractFileName( url );
                String thumbnailPath = FileStorage.getInstance().getLocalPath( name, false );

                if ( !Utilities.isEmpty( thumbnailPath ) ) {
                    if ( !Utilities.isFileExist( thumbnailPath ) ) {
                        boolean dowload = FileStorage.getInstance().download( url, thumbnailPath );
                        Utilities.log( 5, "Thumbnail download: " + url + "|" + dowload );
                        if(dowload) {
                            AttachmentManager.getInstance().setThumbnail( cloudFile.getId(), thumbnailPath, 60 );
                        }
                    } else {
                        Utilities.log( 5, "Thumbnail already downloaded: " + thumbnailPath );
                    }
                }
            }
        }
    }
}
