/*
 * Static helpers over the RecordImage table, reached through the application's DaoSession in the
 * same way as RecordDbProxy. They insert or replace images, count and list them by record id or
 * file path, find the latest active image, and delete by id, by record or all at once. Each query
 * is built per call and bound to the calling thread.
 */
package com.lanberel.healthpie.model;

import com.lanberel.healthpie.model.greenadogen.RecordImage;
import com.lanberel.healthpie.model.greenadogen.RecordImageDao;

import java.util.ArrayList;
import java.util.List;

public class RecordImageDbProxy {

    private static RecordImageDao getRecordImageDao() {
        return ((MTApplicationClass)(MTAppLiveSingleton.MTAPPLICATION_CONTEXT)).getDaoSession().getRecordImageDao();
    }

    public static List<Long> insertRecordImageObjectList(List<RecordObjectList.RecordImageObject> image_object_list) {
        // A null list gives null. Otherwise the ids come back in input order, and an image with an
        // existing key overwrites that row.
        if (image_object_list == null) { return null; }
        List<Long> insertedRecordIds = new ArrayList<>();
        for(RecordObjectList.RecordImageObject rec : image_object_list) {
            insertedRecordIds.add(insertOrReplace(rec.getDbRecordImage()));
        }
        return insertedRecordIds;
    }

    public static Long insertOrReplace(RecordImage rec) {
        return getRecordImageDao().insertOrReplace(rec);
    }

    public static List<RecordImage> getAllRecordImages() {
        return getRecordImageDao().loadAll();
    }

    public static Long getRecordImagesCountForRecordID(final Long recId) {
        return getRecordImageDao().queryBuilder()
                .where(RecordImageDao.Properties.Record_id.eq(recId))
                .buildCount().forCurrentThread().count();
    }

    public static List<RecordImage> getRecordImagesForRecordID(final Long recId) {
        return getRecordImageDao().queryBuilder()
                .where(RecordImageDao.Properties.Record_id.eq(recId))
                .build().forCurrentThread().list();
    }

    /**
     * A count above 0 means some image row already stores exactly this path; the match is exact,
     * not a prefix.
     */
    public static Long getRecordImagesCountForFilePath(String file_path){
        return getRecordImageDao().queryBuilder()
                .where(RecordImageDao.Properties.File_path.eq(file_path))
                .buildCount().forCurrentThread().count();
       }

    /**
     * Matching rows are loaded and then deleted one at a time, and the returned count is the
     * number deleted. It is 0 when the record has no images.
     */
    public static Long deleteRecordImagesForRecordID(final Long recId) {
        List<RecordImage> recordImages = getRecordImageDao().queryBuilder()
                .where(RecordImageDao.Properties.Record_id.eq(recId))
                .build().forCurrentThread().list();
        Long noOfDeletedImages = 0L;
        for (RecordImage image : recordImages) {
            getRecordImageDao().delete(image);
            noOfDeletedImages ++;
        }
        return noOfDeletedImages;
    }

    public static RecordImage getLatestRecordImage() {
        // Only status 1 images are considered, newest Picture_taken_time first; null when none
        // match.
        List<RecordImage> recordImages = getRecordImageDao().queryBuilder()
                .where(RecordImageDao.Properties.Status.eq((short) 1))
                .orderDesc(RecordImageDao.Properties.Picture_taken_time)
                .build().forCurrentThread().list();
        RecordImage returnImage = recordImages.size() > 0 ? recordImages.get(0) : null;
        return returnImage;
    }

    // deletes all RecordImage data from record image DB
    public static void clearRecordImages() {
        getRecordImageDao().deleteAll();
    }

    // deletes RecordImage in records db with the given id
    public static void deleteRecordImageWithId(long id) {
        // An id with no row is a no-op.
        RecordImage rec = getRecordImageForId(id);
        if (rec != null)
            getRecordImageDao().delete(rec);
    }

    public static RecordImage getRecordImageForId(long id) {
        return getRecordImageDao().load(id);
    }

}
