/*
 * Copies a database file byte for byte to a target path through a FileChannel transfer. The other
 * helpers supply a timestamped base name, the main and logs database files, and a Rolo folder
 * under external storage.
 */
package com.velsalin.rolo.contacts2;

import android.os.Environment;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.util.DateFormats;
import com.velsalin.rolo.util.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DbBackupUtil {

    /**
     * Gives only a base name, with no directory or extension.
     */
    public static String backupFileName() {
        return "rolo_backup_" + DateFormats.formatFileTimestamp(System.currentTimeMillis());
    }

    /**
     * Returns the target path on success and null after an IOException. An existing target file is
     * truncated and overwritten, and the whole source size is requested from position 0.
     */
    public static String exportDatabase(String nekt_target, File nekt_db) {


        File nekt_backup = new File(nekt_target);
        try {
            FileChannel src = new FileInputStream(nekt_db).getChannel();
            FileChannel dst = new FileOutputStream(nekt_backup).getChannel();
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
            Utilities.log(Log.DEBUG, nekt_db.getPath() + " DB Exported: " + nekt_db.getTotalSpace());
            return nekt_target;
        } catch (IOException e) {
            e.printStackTrace();
            Utilities.log(Log.DEBUG, "Failed to export DB");
            return null;
        }
    }

    /**
     * @return file of the nektappDB database
     */
    public static File getMainDbFile() {
        return ApplicationNekt.getAppContext().getDatabasePath("nektappDB");
    }

    /**
     * @return file of the nektappLogsDB database
     */
    public static File getLogsDbFile() {
        return ApplicationNekt.getAppContext().getDatabasePath("nektappLogsDB");
    }

    public static String getBackupDirectory() {
        return Environment.getExternalStorageDirectory().toString() + File.separator + "Rolo";
    }
}
