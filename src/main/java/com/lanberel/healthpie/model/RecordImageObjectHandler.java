/*
 * Places the JPEG for one record image in the "com.lanberel.healthpie.records" folder of the
 * public Pictures directory. getFile must run first: it resolves the folder and sets the file
 * field that isFileExists and saveImageToFile depend on. The folder is null when storage is not
 * mounted, 10 MB or less is free, or it cannot be created, and then getFile returns null.
 */
package com.lanberel.healthpie.model;

import android.os.Environment;
import android.util.Log;

import com.lanberel.healthpie.model.greenadogen.RecordImage;

import java.io.File;
import java.io.FileOutputStream;

public class RecordImageObjectHandler {

    private String TAG = "RECORDIMAGEOBJECTHANDLER";

    private String ownerType;
    private Long ownerId;
    private Long recordID;
    private Long recordImageId;

    private File file = null;

    private File dir = null;

    public RecordImageObjectHandler(Long recordID, String owner_type, Long owner_id, Long record_image_id) {
        this.ownerType = owner_type;
        this.ownerId = owner_id;
        this.recordImageId = record_image_id;
        this.recordID = recordID;
    }

    public void saveImageRecordToDb(RecordImage image) {
        RecordImageDbProxy.insertOrReplace(image);
    }

    public File getFile() {
        openDirForRecord();
        return openFileForRecord(createFileNameString(ownerType,ownerId,recordID,recordImageId));
    }

    public Boolean isFileExists() {
        // Needs a prior getFile that found a folder; otherwise file is null and this throws
        // NullPointerException.
        return file.exists();
    }

    public String createFileNameString(String ownerType, Long ownerId, Long recID, Long attachmentNo){

        // For example, ("lab", 7, 12, 3) gives "record_lab_7_12_3.jpg". A null id shows up as
        // "null" in the name.
        return "record" + "_" + ownerType + "_" + ownerId + "_" + recID + "_" +  attachmentNo  + ".jpg";

    }

    /**
     * Synchronized on this handler. An existing file is overwritten. It returns false for null
     * bytes, no resolved file, or a write error, which is reported.
     */
    public synchronized Boolean saveImageToFile(byte[] decodedByte) {
        if (decodedByte!=null && file!=null){

        try{
            FileOutputStream stream = new FileOutputStream(file);
            stream.write(decodedByte);
            stream.close();
        }catch(Exception e) {
            e.printStackTrace();
            MTErrorHandler.reportError(TAG, "Unable to save file " + file.getPath(), e);
            return false;
        }
        return true;
        }
        return false;
    }

    public void openDirForRecord() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // We can read and write the media
            if (Utils.getFreeSpaceOnExternalStorageInMb() > 10L) {
                dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "com.lanberel.healthpie.records");
                if (!dir.exists()) { // Make dir if it doesn't exist
                    // A false mkdirs still counts as success when the folder now exists, for
                    // example if it was created in between.
                    if (!dir.mkdirs() && !dir.isDirectory()) { dir = null;}
                }
            }
            else {
                dir = null;
                Log.e(TAG, "No space left on device to store images. Please free up some space" );
            }
        }
        else {
            // We cannot write to external storage
            dir = null;
            Log.e(TAG, "No external storage found on device.");
        }
    }

    private File openFileForRecord(String fileName){
        if (dir != null) {
            // Each call replaces the file field, so isFileExists and saveImageToFile use the name
            // from the latest getFile.
            file = new File(dir.getPath() + File.separator + fileName);
            return file;
        }
        return null;
    }
}
