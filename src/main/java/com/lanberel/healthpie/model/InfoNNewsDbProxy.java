/*
 * Static helpers over the InfoNNewsDao, which is fetched from the application's DaoSession on
 * every call. After each write, insertOrReplace trims the table by deleting rows whose id is below
 * the row count minus 10. The query helpers build a new greenDAO query on each call, bound to the
 * calling thread.
 */
package com.lanberel.healthpie.model;

import com.lanberel.healthpie.model.greenadogen.InfoNNews;
import com.lanberel.healthpie.model.greenadogen.InfoNNewsDao;

import java.util.List;

public class InfoNNewsDbProxy {

    private static InfoNNewsDao getInfoNNewsDao() {
        // MTAPPLICATION_CONTEXT must be an MTApplicationClass, or this cast throws
        // ClassCastException.
        MTApplicationClass mtApplicationClass = (MTApplicationClass)MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
        return mtApplicationClass.getDaoSession().getInfoNNewsDao();
    }

    public static Long insertOrReplace(InfoNNews infoNNews){
        Long id = getInfoNNewsDao().insertOrReplace(infoNNews);
        Long totalCount = getTotalCount();
        // Example: 13 rows after the insert gives a threshold of 3, so rows with an id below 3 are
        // deleted.
        if(totalCount > 10){
            deleteInfoItemsBelowInfoId(totalCount - 10);
        }
        return id;
    }

    public static void deleteInfoItemsBelowInfoId(Long id){
        List<InfoNNews> infoItems = getInfoItemBelowInfoId(id);
        // Rows are deleted one at a time by key, each through a fresh DAO lookup.
        for(InfoNNews infoItem : infoItems){
            getInfoNNewsDao().deleteByKey(infoItem.getId());
        }
    }

    public static List<InfoNNews> getInfoItemBelowInfoId(Long id){
        List<InfoNNews> infoItems = getInfoNNewsDao().queryBuilder()
                .where(InfoNNewsDao.Properties.Id.lt(id))
                .build().forCurrentThread().list();
        return infoItems;
    }

    public static List<InfoNNews> getInfoItemForSvrInfoTypeNInfoId(String svr_info_type, Long svr_info_id){
        List<InfoNNews> infoItems = getInfoNNewsDao().queryBuilder()
                .where(InfoNNewsDao.Properties.Svr_info_type.eq(svr_info_type),
                        InfoNNewsDao.Properties.Svr_info_id.eq(svr_info_id))
                        .build().forCurrentThread().list();
        return infoItems;
    }

    public static Long getTotalCount(){
        return getInfoNNewsDao().count();
    }

    public static List<InfoNNews> getAllInfoNNews(){
        return getInfoNNewsDao().loadAll();
    }

    public static void clearAllInfoNNews(){
        getInfoNNewsDao().deleteAll();
    }

    public static void deleteInfoNNews(InfoNNews infoNNews){
        getInfoNNewsDao().delete(infoNNews);
    }

}
