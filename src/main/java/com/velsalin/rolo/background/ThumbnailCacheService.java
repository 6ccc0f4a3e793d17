package com.velsalin.rolo.background;

import android.app.IntentService;
import android.content.Intent;

import com.velsalin.rolo.f.FileStorage;
import com.velsalin.rolo.j.AttachmentEntry;
import com.velsalin.rolo.j.CloudFile;
import com.velsalin.rolo.k.ReminderDatabase;
import com.velsalin.rolo.t.AttachmentManager;
import com.velsalin.rolo.util.AppUtils;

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
        
        AppUtils.log( 5, "Thumbnail cache service started: " + cloudFiles.size() );

        for ( CloudFile cloudFile : cloudFiles ) {
            for ( AttachmentEntry attachment : AttachmentManager.getInstance().getAttachments( cloudFile.getCloudId() ) ) {
                String key = attachment.getKey();
                
                if ( AppUtils.isEmpty( key ) ) {
                    AppUtils.log( 5, "Attention: File not present in cloud." );
                    continue;
                }
                
                String url = FileStorage.getInstance().buildRemoteUrl( key );
                String name = FileStorage.getInstance().extractFileName( url );
                String thumbnailPath = FileStorage.getInstance().getLocalPath( name, false );

                if ( !AppUtils.isEmpty( thumbnailPath ) ) {
                    if ( !AppUtils.fileExists( thumbnailPath ) ) {
                        boolean dowload = FileStorage.getInstance().download( url, thumbnailPath );
                        AppUtils.log( 5, "Thumbnail download: " + url + "|" + dowload );
                        if(dowload) {
                            AttachmentManager.getInstance().setThumbnail( cloudFile.getId(), thumbnailPath, 60 );
                        }
                    } else {
                        AppUtils.log( 5, "Thumbnail already downloaded: " + thumbnailPath );
                    }
                }
            }
        }
    }
}
