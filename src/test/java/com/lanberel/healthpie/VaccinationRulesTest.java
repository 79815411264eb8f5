/*
 * Tests rules of the vaccination chart screen, using the static helpers from VaccinationTest to
 * store EmrSchedule rows, open the chart from the menu and drive its dialogs. The offline helper
 * switches both the reported network and the base URL. Because offline(false) restores what
 * offline(true) saved, the two calls must come in that order, once each. The tests cover the marks
 * and group order that follow from stored dates, deletion limited to custom vaccines, and a date
 * of birth change that fails while offline.
 */
package com.lanberel.healthpie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.lanberel.healthpie.model.EmrScheduleDbProxy;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.greenadogen.EmrSchedule;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.lanberel.healthpie.VaccinationTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the vaccination chart rests on: marks by date, group order, custom-only deletion, a failed download. */
public class VaccinationRulesTest extends ServerTest {

    /**
     * Set only by offline(true); until then it is null, and offline(false) would install no
     * network.
     */
    static NetworkInfo online;

    /** Takes the device off the network (and the server out of reach), or back on. */
    static void offline(boolean off) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A second offline(true) in a row would save null and lose the live network.
        online = off ? cm.getActiveNetworkInfo() : online;
        shadowOf(cm).setActiveNetworkInfo(off ? null : online);
        MTAppLiveSingleton.MT_BASE_URL = off ? "http://127.0.0.1:1/pie/hpapp1" : server.baseUrl();
    }

    /**
     * Stores an immunization row whose due, advised and done dates are yyyyMMdd longs counted in
     * days from today. A done value of 0 stores 0 for "not done"; -99 stores the date 99 days ago.
     */
    static void stored(String uid, String name, String group, int due, int advised, int done, boolean taken) {
        EmrScheduleDbProxy.insertOrReplace(new EmrSchedule(null, 1L, Long.valueOf(uid), "immunization", name, group, dayLong(due),
                dayLong(advised), done == 0 ? 0L : dayLong(done), 0L, 0L, 0L, 1, "", "", false, taken));
    }

    @Test
    public void marksAndGroupOrderFollowTheDates() throws Exception {
        String uid = signedInUser("vacc-marks@example.com");
        // Expected marks: a done date or the taken flag gives the green tick. A date 8 days past
        // gives red, an advised date 6 days past gives orange, a due date 29 days ahead gives
        // orange, and an advised date 31 days ahead gives the light green hourglass.
        stored(uid, "Done", "Past", -100, -100, -99, false);
        stored(uid, "Taken", "Past", -100, -100, 0, true);
        stored(uid, "Late", "Early", -8, -8, 0, false);
        stored(uid, "Recent", "Early", -8, -6, 0, false);
        stored(uid, "Near", "Soon", 29, 29, 0, false);
        stored(uid, "Moved", "Soon", 29, 31, 0, false);
        Activity activity = fromMenu();
        // With no recent birth date the groups run latest first.
        assertEquals(Arrays.asList("Soon", "Early", "Past"), labels(activity));
        // The second group is Early, and its header joins the label to the due date, 8 days ago.
        assertEquals("Early - Due on " + day(-8, "dd MMM, yyyy"), header(groups(activity).get(1)));
        int[] marks = {R.drawable.ic_action_single_tick_green, R.drawable.ic_action_single_tick_green, R.drawable.ic_action_hourglass_bot_red,
                R.drawable.ic_action_hourglass_orange, R.drawable.ic_action_hourglass_orange, R.drawable.ic_action_hourglass_top_light_green};
        String[] names = {"Done", "Taken", "Late", "Recent", "Near", "Moved"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], marks[i], mark(row(activity, local(uid, names[i]))));
        }

        // A child born within 200 days sees the earliest group first.
        Bundle dob = new Bundle();
        // A birth date 30 days ago, saved as separate day, month and year strings.
        dob.putString("uid", uid);
        dob.putString("dob_date", day(-30, "dd"));
        dob.putString("dob_month", day(-30, "MM"));
        dob.putString("dob_year", day(-30, "yyyy"));
        MTProfiles.saveProfileChanges(dob);
        // With the recent birth date the order flips to earliest first.
        assertEquals(Arrays.asList("Past", "Early", "Soon"), labels(fromMenu()));
    }

    @Test
    public void onlyCustomVaccinesAreDeletedAndAnUnsentOneNeverReachesTheServer() throws Exception {
        String uid = signedInUser("vacc-delete@example.com");
        chartDownloaded(uid, day(-70));
        Activity activity = fromMenu();
        row(activity, local(uid, "BCG")).performClick();
        // BCG comes from the downloaded schedule, so its delete button is hidden.
        assertEquals(View.GONE, dialog(activity, "show_vacc_item").getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        press(dialog(activity, "show_vacc_item"), AlertDialog.BUTTON_NEGATIVE);

        // Offline while adding, so the add can never reach the server.
        offline(true);
        ViewGroup sixMonths = groups(activity).get(labels(activity).indexOf("6 months"));
        sixMonths.findViewById(R.id.vacc_group_item_header_ib).performClick();
        AlertDialog add = dialog(activity, "show_vacc_item");
        type(add, R.id.vacc_item_name_et, "Influenza 1");
        press(add, AlertDialog.BUTTON_POSITIVE);
        row(activity, local(uid, "Influenza 1")).performClick();
        press(dialog(activity, "show_vacc_item"), AlertDialog.BUTTON_NEUTRAL);
        press(dialog(activity, "rec_del_fr_view"), AlertDialog.BUTTON_POSITIVE);
        assertNull(local(uid, "Influenza 1"));

        offline(false);
        // Back online, the queue is forced to run. No add action may remain, and neither the add
        // path nor the remove path may have received a request for this profile.
        Utils.clearActionQueueAlways();
        Host.runJobs();
        assertEquals(0, MTAppLiveSingleton.ActionQueue.getBundleActionFromQueue("vacc_item_add_action").size());
        assertEquals(0, sent("/vacc/acstm", uid).size() + sent("/vacc/rcstm", uid).size());
        assertNull(onServer(uid, "Influenza 1"));
    }

    @Test
    public void aFailedDownloadKeepsTheChartAndTheDialogOpen() throws Exception {
        String uid = signedInUser("vacc-offline@example.com");
        chartDownloaded(uid, day(-70));
        Activity activity = fromMenu();
        offline(true);
        // The date of birth edit is tried while offline. The failure shows a toast, keeps the
        // dialog open, and leaves both BCG's due date and the saved date of birth at 70 days ago.
        activity.findViewById(R.id.vacc_schedule_dob_edit_ib).performClick();
        AlertDialog dob = dialog(activity, "edit_dob_fr");
        type(dob, R.id.edit_dob_et, day(-60));
        press(dob, AlertDialog.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.tst_request_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(dob.isShowing());
        assertEquals(Arrays.asList(dayLong(-70), day(-70)), Arrays.asList(local(uid, "BCG").getDue_date(), MTSettings.getVaccDOB(uid)));
    }
}
