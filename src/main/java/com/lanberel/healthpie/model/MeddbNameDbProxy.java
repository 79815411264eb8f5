/*
 * Static helpers over the greenDAO MeddbName table, reached through the DaoSession of the
 * application object. Two methods return raw Cursors that include the _id column expected by
 * cursor adapters, and the others return name arrays, presence counts, the highest server id of a
 * type, or perform loads and deletes. The download service uses the presence checks together with
 * insertOrReplace to fill the table.
 */
package com.lanberel.healthpie.model;

import android.database.Cursor;

import com.lanberel.healthpie.model.greenadogen.MeddbName;
import com.lanberel.healthpie.model.greenadogen.MeddbNameDao;

import java.util.List;

public class MeddbNameDbProxy {

    /**
     * Casts the application context to MTApplicationClass and fetches the DAO again on every call;
     * nothing is cached here.
     */
    private static MeddbNameDao getMeddbNameDao() {
        return ((MTApplicationClass) MTAppLiveSingleton.MTAPPLICATION_CONTEXT).getDaoSession().getMeddbNameDao();
    }

    public static Long insertOrReplace(MeddbName mtmeddbname) {
        return getMeddbNameDao().insertOrReplace(mtmeddbname);
    }

    /**
     * Substring match with wildcards at both ends, capped at 500 rows; for example, "asp" becomes
     * "%asp%". key_ilike must be non-null, and a null type becomes the literal "null".
     */
    public static Cursor getMeddbNameCursor(String key_ilike, String svr_type_equal) {
        if (key_ilike.length() < 1)
            key_ilike = "a";    // an empty search falls back to names containing "a"
        return getMeddbNameDao().getDatabase().rawQuery("SELECT _id, NAME FROM " + getMeddbNameDao().getTablename() + " WHERE NAME LIKE ? AND SVR_TYPE = ? LIMIT 500", new String[]{"%" + key_ilike + "%", String.valueOf(svr_type_equal)});
    }

    /**
     * Returns only rows whose IS_INFO column is nonzero (SQLite truthiness), across all server
     * types, with at most 100 rows.
     */
    public static Cursor getInfoSearchCursor(String key_ilike) {
        if (key_ilike.length() < 1)
            key_ilike = "a";
        String rawquery = "SELECT _id, NAME, SVR_TYPE " +
                "FROM " + getMeddbNameDao().getTablename() + " " +
                "WHERE (IS_INFO " +
                "AND NAME LIKE ?) " +
                "LIMIT 100";
        return getMeddbNameDao().getDatabase().rawQuery(rawquery, new String[]{"%" + key_ilike + "%"});
    }

    /**
     * Prefix match ("asp" becomes "asp%"), unlike the substring cursors, limited to 50 drug names
     * in the order the database returns them. forCurrentThread gives this thread its own query
     * instance.
     */
    public static String[] getDrugList(String key_ilike) {
        List<MeddbName> drug_list = getMeddbNameDao().queryBuilder().where(MeddbNameDao.Properties.Name.like(key_ilike + "%"), MeddbNameDao.Properties.Svr_type.eq(MeddbNameListDownloadIS.DRUG_NAME)).limit(50).build().forCurrentThread().list();
        String[] ret = new String[drug_list.size()];
        for (int i = 0; i < drug_list.size(); i++) {
            ret[i] = drug_list.get(i).getName();
        }
        return ret;
    }

    public static String[] getDiseaseNKeywordList(String key_ilike) {
        // Same prefix match as getDrugList, but it accepts rows of either the disease-name type or
        // the disease-keyword type.
        List<MeddbName> dis_keyword_list = getMeddbNameDao().queryBuilder().where(MeddbNameDao.Properties.Name.like(key_ilike + "%"), MeddbNameDao.Properties.Svr_type.in(MeddbNameListDownloadIS.DISEASE_NAME, MeddbNameListDownloadIS.DISEASE_KEYWORD)).limit(50).build().forCurrentThread().list();
        String[] ret = new String[dis_keyword_list.size()];
        for (int i = 0; i < dis_keyword_list.size(); i++) {
            ret[i] = dis_keyword_list.get(i).getName();
        }
        return ret;
    }

    public static Long getLastId(String svr_type) {
        // Sorts by Svr_id descending and takes one row; if the type has no rows, the result stays
        // 0.
        List<MeddbName> lastidarr = getMeddbNameDao().queryBuilder().where(MeddbNameDao.Properties.Svr_type.eq(svr_type)).orderDesc(MeddbNameDao.Properties.Svr_id).limit(1).build().forCurrentThread().list();
        Long last_svr_id = 0L;
        if (lastidarr != null && lastidarr.size() > 0)
            last_svr_id = lastidarr.get(0).getSvr_id();
        return last_svr_id;
    }

    public static Boolean isKeywordPresent(String key) {
        // Exact, case-sensitive match on NAME, so callers must pass the trimmed, lowercased form
        // that the download service stores.
        Long count = getMeddbNameDao().queryBuilder().where(MeddbNameDao.Properties.Svr_type.eq(MeddbNameListDownloadIS.DISEASE_KEYWORD), MeddbNameDao.Properties.Name.eq(key)).orderDesc(MeddbNameDao.Properties.Svr_id).limit(1).buildCount().forCurrentThread().count();
        if (count != null && count > 0L)
            return true;
        else
            return false;
    }

    public static Boolean isSvrIdPresent(long svr_id, String svr_type) {
        // Presence is keyed on the pair of server id and type, not on the name.
        Long count = getMeddbNameDao().queryBuilder().where(MeddbNameDao.Properties.Svr_type.eq(svr_type), MeddbNameDao.Properties.Svr_id.eq(svr_id)).orderDesc(MeddbNameDao.Properties.Svr_id).limit(1).buildCount().forCurrentThread().count();
        if (count != null && count > 0L)
            return true;
        else
            return false;

    }

    public static void deleteAllMeddbNameForType(String svr_type) {
        // Bulk delete in SQL; entities of this type that the DAO session already holds stay
        // attached.
        getMeddbNameDao().queryBuilder().where(MeddbNameDao.Properties.Svr_type.eq(svr_type)).buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities();
    }

    public static List<MeddbName> getAllMeddbName() {
        return getMeddbNameDao().loadAll();
    }

    public static MeddbName getMeddbNameForId(long id) {
        return getMeddbNameDao().load(id);
    }

    public static void clearAllMeddbName() {
        getMeddbNameDao().deleteAll();
    }

    public static void deleteMeddbName(MeddbName meddbname) {
        getMeddbNameDao().delete(meddbname);
    }
}
