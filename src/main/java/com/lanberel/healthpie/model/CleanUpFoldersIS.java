/*
 * Background job (job id 9) that deletes image files in the app's camera and records folders under
 * the public Pictures directory when no record image in the database refers to them by path.
 * Nothing runs unless external storage is mounted.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.JobIntentService;

import java.io.File;

public class CleanUpFoldersIS extends JobIntentService {
    protected final String TAG = "CLEANUPFOLDERIS";

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, CleanUpFoldersIS.class, 9, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.v(TAG, "Cleaning up records and camera folders");
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File cameraFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "com.lanberel.healthpie.camera");
            File recordsFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "com.lanberel.healthpie.records");
            cleanUpRecordImagesFolders(cameraFolder);
            cleanUpRecordImagesFolders(recordsFolder);
        }
    }

    private void cleanUpRecordImagesFolders(File folder){
        int delCount = 0;
        if (folder.exists() && folder.isDirectory()) {
            File[] filesArray = folder.listFiles();
            // listFiles returns null when the folder cannot be read, so an empty array lets the
            // loop run zero times.
            if (filesArray == null) filesArray = new File[0];
            Long recordImagesCount;
            for (File file : filesArray) {
                recordImagesCount = RecordImageDbProxy.getRecordImagesCountForFilePath(file.getPath());
                // A null or zero count means no record uses the file; delCount counts files passed
                // to delete, since its result is not checked.
                if (recordImagesCount == null || recordImagesCount == 0) {
                    file.delete();
                    delCount++;
                }
            }
        }
        Log.v(TAG, "Deleted files="+delCount);
    }
}
