/*
 * Shows a dialog for editing a profile's date of birth and gender, prefilled from the fragment
 * arguments dob_date, dob_month, dob_year, gender and uid. Tapping the date field opens a date
 * picker, which writes a dd/MM/yyyy string back into the field. The real save handler is attached
 * in onStart, once the dialog's buttons exist, so it can validate the input and keep the dialog
 * open when the input is bad. On valid input it splits the date into three bundles and hands them
 * to EditProfileAsyncTask, together with this dialog and the profile view fragment that the caller
 * supplies through setInputs.
 */
package com.lanberel.healthpie.profile;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.Utils;

import java.util.ArrayList;
import java.util.List;

public class EditAgeDOBGenderNewDialog extends MTDialogFragment {

    private Dialog dialog = null;
    private EditText dobET;
    private Spinner genderSP;
    private String uid;
    /**
     * Fragment whose text view is re-enabled after a successful save; it stays null unless
     * setInputs is called before the save button is pressed.
     */
    private ProfileSingleViewFragment profileSingleViewFragment=null;

    public void setInputs(ProfileSingleViewFragment profileSingleViewFragmentI){
        profileSingleViewFragment=profileSingleViewFragmentI;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.profile_edit_age_dob_gender_dialog_fragment, null);
        LinearLayout edit_age_dob_ll = (LinearLayout)layout.findViewById(R.id.profile_age_dob_et_container);
        String dobDate, dobMonth, dobYear;
        String gender;
        Bundle metaBundle = getArguments();

        // A missing or empty day or month falls back to "01", but the year has no fallback,
        // because an empty year is how "no date known yet" is represented.
        dobDate = metaBundle.getString("dob_date","01");
        dobDate = dobDate.equals("")? "01" : dobDate;
        dobMonth = metaBundle.getString("dob_month","01");
        dobMonth = dobMonth.equals("")? "01" : dobMonth;
        dobYear = metaBundle.getString("dob_year","");
        dobYear = dobYear.equals("")? "" : dobYear;
        gender = metaBundle.getString("gender",null);
        uid = metaBundle.getString("uid", null);
        String str_dob;
        // The field is prefilled only when a year exists, e.g. date "05", month "03", year "1990"
        // gives "05/03/1990"; with no year the field starts empty.
        str_dob = dobYear.equals("")? "" : dobDate+"/"+dobMonth+"/"+dobYear;
        dobET = (EditText)edit_age_dob_ll.findViewById(R.id.profile_dob_et);
        genderSP = (Spinner)edit_age_dob_ll.findViewById(R.id.profile_gender_spinner);

        if (gender!=null) {
            // The stored gender text is matched against the spinner adapter's entries by equality
            // to find the position to select.
            int gender_spinner_position = ((ArrayAdapter) genderSP.getAdapter()).getPosition(gender);
            genderSP.setSelection(gender_spinner_position);
        }

        dobET.setText((str_dob==null)?"":str_dob);
        // Captured once here, so the picker always opens on the date from the arguments, not on a
        // date chosen earlier in the same session.
        final String finalStr_dob = str_dob;
        dobET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDatePicker(finalStr_dob);
            }
        });

        String dialogTitle = getString(R.string.edit_profile);
        // The buttons are added to the base class's current builder before super.onCreateDialog is
        // called below, and the dialog it returns is kept for onStart.
        super.setViewParams(dialogTitle,layout,null,0);
        AlertDialog.Builder builder = super.getCurrentBuilder();
        // A listener set later directly on the button view does not dismiss the dialog by itself,
        // which lets a failed check leave the dialog open.
        builder.setPositiveButton(R.string.saveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Dont set anything here; we'll override it later
            }
        });
        builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        //GA tracking and coming user interaction
        Utils.setGATrackerOnFragEnter(baseActivity,"pro_edit_dobgen_fr");
        // Kept in a field because onStart needs the AlertDialog to reach its buttons.
        dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    @Override
    public void onStart() {

        super.onStart();
        // super.onStart shows the dialog, and only after that does getButton return the created
        // buttons, which is why the handler is attached here and not in onCreateDialog.
        AlertDialog d = (AlertDialog)dialog;
        Button saveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
        Button cancelButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean inputs_ok = checkInputs();
                if (!inputs_ok) return;
                // The bundle order matches the parameter indexes doInBackground reads: 0 is sent
                // to the server, 1 is saved locally, and 2 holds the text for the profile views.
                List<Bundle>paramBundles = getExtraParamsBundle();
                Bundle uMeta = paramBundles.get(0);
                Bundle saveBundle = paramBundles.get(1);
                Bundle tvIdTextPair = paramBundles.get(2);
                EditProfileAsyncTask job = new EditProfileAsyncTask();
                // The null callback and the two false flags select the plain profile update URL
                // and the save behaviour without a code resend.
                job.setInputs(currentContext, baseActivity, dialog, null, profileSingleViewFragment, "age_dob_gender",false,false);
                job.execute(uMeta, saveBundle, tvIdTextPair);
                //unset the VacciantionOutdatedDialog show not flag.
                MTSettings.unsetVaccOutdatedDialogDoNotShow();
                Utils.setGATrackerOnButtonPress(baseActivity,"pro_save_dobgen");

            }
        });
        saveButton.setTypeface(null, Typeface.BOLD);
        saveButton.setEnabled(true);
    }

    /**
     * Checks the date against dd/MM/yyyy, then checks for a non-empty gender selection; it shows a
     * toast and returns false at the first failure.
     */
    private Boolean checkInputs() {

        Boolean validDate = Utils.isValidDateString(dobET.getText().toString(), "dd/MM/yyyy");
        if (!validDate) {
            Toast.makeText(baseActivity, R.string.tst_enter_date_valid_int_format, Toast.LENGTH_SHORT).show();
            return false;
        }
        String gender_val = genderSP.getSelectedItem().toString();
        if (gender_val!=null && !(gender_val.equals(""))) { } else {Toast.makeText(baseActivity,R.string.tst_specify_gender,Toast.LENGTH_SHORT).show(); return false;}

        return true;
    }

    /*
        ret_bundle.at(0)=Bundle for the server request with uid, dobyear, dobmonth (MMM), dobdate, gender
        ret_bundle.at(1)=Bundle with the to-be-saved profile data (uid, dob_year, dob_month, dob_date, gender)
        ret_bundle.at(2)=Bundle with tv-ids and strings text pair.
     */
    private List<Bundle> getExtraParamsBundle(){
        // Runs only after checkInputs accepted the text, so splitting on "/" yields day, month,
        // year in that order, e.g. "07/11/1985" gives "07", "11", "1985".
        String str_dob = dobET.getText().toString();
        String[]viz = str_dob.split("/");
        String dobdate = viz[0];
        String dobmonth = viz[1];
        String dobyear = viz[2];
        String str_gender = genderSP.getSelectedItem().toString();
        //Bundle for meta request; use different keys as used by backend
        Bundle uMeta = new Bundle();
        uMeta.putString("uid",""+uid);
        uMeta.putString("dobyear",""+dobyear);
        uMeta.putString("dobmonth",""+MTProfiles.getMMtoMMM(dobmonth));     //Convert from UI format MM to backend format MMM
        uMeta.putString("dobdate",""+dobdate);
        uMeta.putString("gender",""+str_gender);
        //Bundle for save request
        Bundle saveBundle = new Bundle();
        saveBundle.putString("uid",""+uid);
        saveBundle.putString("dob_year",""+dobyear);
        saveBundle.putString("dob_month",""+dobmonth);
        saveBundle.putString("dob_date",""+dobdate);
        saveBundle.putString("gender",""+str_gender);
        //Bundle for tv setting
        Bundle tvIdTextPair = new Bundle();
        // The key matches the task's type tag, and the task resolves it to the view id
        // profile_age_dob_gender_tv.
        tvIdTextPair.putString("age_dob_gender",""+Utils.createAgeDOBGenderTVString(currentContext,str_gender,dobdate,dobmonth,dobyear));

        List<Bundle> ret_bundle = new ArrayList<Bundle>();
        ret_bundle.add(uMeta);
        ret_bundle.add(saveBundle);
        ret_bundle.add(tvIdTextPair);
        return ret_bundle;
    }

    private void startDatePicker(String b4_dob){
        // With no stored date, the picker opens on 01/01/1990.
        b4_dob = b4_dob.equals("")? "01/01/1990" : b4_dob;
        // The string is converted to milliseconds and formatted back into separate year, month and
        // day strings to seed the picker.
        Long date_in_ms = Utils.getTimeInMillisFromDateTime(b4_dob, "dd/MM/yyyy");
        String yearSTR = Utils.getDateFromTimeStampInMillis(date_in_ms, "yyyy");
        String monthSTR = Utils.getDateFromTimeStampInMillis(date_in_ms, "MM");
        String dateSTR = Utils.getDateFromTimeStampInMillis(date_in_ms, "dd");
        Integer yearInt = Utils.getStringtoInteger(yearSTR);
        // DatePickerDialog months are zero-based, so "03" becomes 2.
        Integer monthInt = Utils.getStringtoInteger(monthSTR) - 1;
        Integer dateInt = Utils.getStringtoInteger(dateSTR);
        DatePickerDialog dp = new DatePickerDialog(baseActivity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                //Format date/month into dd format.
                //Note that month starts 0-11, so set it to 1-12
                monthOfYear++;
                String month_date_str;
                // Padding to two digits keeps the text in dd/MM/yyyy form, e.g. day 4, month 9,
                // year 2001 gives "04/09/2001", which checkInputs and the split at save time
                // expect.
                month_date_str = (monthOfYear < 10) ? ("0" + monthOfYear) : ("" + monthOfYear);
                String date_date_str;
                date_date_str = (dayOfMonth < 10) ? ("0" + dayOfMonth) : ("" + dayOfMonth);
                String date_str = date_date_str + "/" + month_date_str + "/" + year;
                // Only the field changes; the value that gets saved is read from this text when
                // Save is pressed.
                dobET.setText(date_str);

            }
        }, yearInt, monthInt, dateInt);
        dp.setTitle(R.string.date_of_birth);
        dp.show();
    }
}
