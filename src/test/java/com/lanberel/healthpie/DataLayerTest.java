/*
 * Robolectric tests for the greenDAO data layer, run against the session that the application
 * class opens. roundTrip stores an entity and clears the session's cache, so that load reads the
 * row from its table. It then compares, by reflection, every no-argument getter that the entity's
 * own class declares. The second test goes through the db proxy classes and checks the counts and
 * lookups they return. Its expected counts of one assume the tables start empty in each test.
 */
package com.lanberel.healthpie;

import android.database.Cursor;

import com.lanberel.healthpie.model.MTApplicationClass;
import com.lanberel.healthpie.model.MeddbNameDbProxy;
import com.lanberel.healthpie.model.RecordDbProxy;
import com.lanberel.healthpie.model.SWErrorLogDbProxy;
import com.lanberel.healthpie.model.VitalChartsMetaDbProxy;
import com.lanberel.healthpie.model.greenadogen.CacheItems;
import com.lanberel.healthpie.model.greenadogen.DaoSession;
import com.lanberel.healthpie.model.greenadogen.DbPreferences;
import com.lanberel.healthpie.model.greenadogen.MeddbName;
import com.lanberel.healthpie.model.greenadogen.Record;
import com.lanberel.healthpie.model.greenadogen.RecordImage;
import com.lanberel.healthpie.model.greenadogen.SWErrorLog;
import com.lanberel.healthpie.model.greenadogen.ScheduleItem;
import com.lanberel.healthpie.model.greenadogen.SyncAction;
import com.lanberel.healthpie.model.greenadogen.VitalChartData;
import com.lanberel.healthpie.model.greenadogen.VitalChartMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The greenDAO entities that the data layer stores, through the database that the application opens. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Robolectric builds the application named in the manifest, and the cast needs it to be
     * MTApplicationClass.
     */
    static DaoSession session() {
        return ((MTApplicationClass) RuntimeEnvironment.getApplication()).getDaoSession();
    }

    /** Stores the entity, reads it back from its table (not from the session's cache) and compares every field. */
    @SuppressWarnings("unchecked")
    static void roundTrip(Object entity, Object key) throws Exception {
        // For an entity with a null id, greenDAO writes the generated key back into it, so the
        // next line can read that key.
        session().insertOrReplace(entity);
        // A key is passed only when the primary key is not read through getId, as with
        // DbPreferences, which is keyed by "first_key".
        if (key == null) key = entity.getClass().getMethod("getId").invoke(entity);
        // Without clearing, load would return the cached instance itself, and assertNotSame would
        // fail.
        session().clear();
        Object back = session().load((Class<Object>) entity.getClass(), key);
        assertNotSame(entity, back);
        for (Method getter : entity.getClass().getMethods()) {
            // Only getters declared by the entity's own class are checked, which leaves out
            // inherited ones such as getClass; getters named "is…" are not compared.
            if (getter.getName().startsWith("get") && getter.getParameterCount() == 0 && getter.getDeclaringClass() == entity.getClass()) {
                // The message names the class and getter, such as "Record.getId", so a mismatch
                // points to the column that lost its value.
                assertEquals(entity.getClass().getSimpleName() + "." + getter.getName(), getter.invoke(entity), getter.invoke(back));
            }
        }
    }

    @Test
    public void everyEntityRoundTripsThroughItsTable() throws Exception {
        // Most fields get distinct, non-default values, so a dropped or swapped column shows up as
        // a mismatch.
        roundTrip(new Record(null, 1001L, "prs", -1L, 0L, 5L, 1700000000000L, "Fever", "viral", "Dr Rao", "3 4", "{}", "",
                11L, "1001_1", (short) 0, (short) 1, 12L, 13L, 1700000000001L, true, "b2c_prs"), null);
        roundTrip(new RecordImage(null, "77", 1L, "/sdcard/p.jpg", (short) 0, 21L, 22L, 23L, (short) 2, false, (short) 1), null);
        roundTrip(new ScheduleItem(null, 1L, "Paracetamol", "med", "tab", "k1", "1", "after_food", "note", false, "morning",
                "5 days", "1-0-1-0", "5", "days", 31L, 32L, "2026-12-01", "2026-12-05"), null);
        roundTrip(new VitalChartData(null, "5", "1001", 20261213093000L, 120.5f), null);
        roundTrip(new VitalChartMeta(5L, "systolic", "Systolic", "mmHg", "sys", "[]", "upper", 5L, 1.5f, "{}"), null);
        roundTrip(new SWErrorLog(null, "TAG", "2026-12-13 10:00:00.000", "msg", false, ""), null);
        // An entity built from its id alone still has to round-trip.
        roundTrip(new SyncAction(null), null);
        roundTrip(new MeddbName(null, "Paracetamol", "med", 9L, true, "fever"), null);
        roundTrip(new CacheItems(null, "info", "home", "2026", "a b"), null);
        roundTrip(new DbPreferences("first_key", "string", "v"), "first_key");
    }

    @Test
    public void proxiesQueryTheTablesAsTheAppAsks() {
        Record local = new Record(null, 1001L, "prs", -1L, 0L, 0L, 1L, "a", null, null, "", null, null, 0L, "k", (short) 0, (short) 1, 0L, 0L, 1L, false, "b2c_prs");
        // getRecordCount is expected to be 1 after this single insert, so the table must start
        // empty.
        RecordDbProxy.insertOrReplace(local);
        assertEquals(Long.valueOf(1), RecordDbProxy.getRecordCount());

        MeddbNameDbProxy.insertOrReplace(new MeddbName(null, "Paracetamol", "med", 9L, true, ""));
        // The search text "ceta" is expected to find "Paracetamol", a match inside the name,
        // within the "med" type.
        Cursor c = MeddbNameDbProxy.getMeddbNameCursor("ceta", "med");
        assertTrue(c.moveToFirst());
        assertEquals("Paracetamol", c.getString(c.getColumnIndex("NAME")));
        // The raw cursor is closed here because the test, not the proxy, owns it.
        c.close();

        VitalChartsMetaDbProxy.insertOrReplace(new VitalChartMeta(9L, "fasting", "Fasting sugar", "mg/dL", "", "[]", "", 9L, 2f, ""));
        // Only the one meta row with group id 9 is expected for that group.
        assertEquals(1, VitalChartsMetaDbProxy.getVitalChartMetaListForGroupId(9L).size());

        SWErrorLogDbProxy.insertOrReplace(new SWErrorLog(null, "T", "t", "m", false, ""));
        // Counts the log rows stored under the tag "T".
        assertEquals(Long.valueOf(1), SWErrorLogDbProxy.getLogCountForTag("T"));
    }
}
