/*
 * Shows one profile, chosen by the uid argument, as rows for name, age/DOB/gender, city, email and
 * phone. Each row switches between a read-only text view with an edit button and an edit field
 * with a save button. Each row's widgets are found by building resource ids from its type tag, and
 * most display and edit steps first reload the field values from MTProfiles. Saving checks the
 * edit field, packs three bundles and starts an EditProfileAsyncTask with this fragment as its
 * callback. The callbacks this fragment implements restore the read-only row, open or close the
 * verification dialog, or rebuild a row after a delete; a toggled block shows sp_email and
 * sp_pvt_email when either is set.
 */
package com.lanberel.healthpie.profile;

import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTBaseFragment;
import com.lanberel.healthpie.customviews.ToggleView;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTProfiles;
import com.lanberel.healthpie.model.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProfileSingleViewFragment extends MTBaseFragment implements
		EditProfileAsyncTask.ProfileFragmentCallback {
	/**
	 * Label passed to MTErrorHandler.reportError for every error this fragment reports.
	 */
	private static final String TAG = "MTPROFILEFRAGMENT";
    /**
     * The type tags serve both as switch labels and as the middle part of view ids, so "name"
     * leads to lookups such as profile_name_tv and profile_name_et.
     */
    public static final String TYPETAG_NAME = "name";
    public static final String TYPETAG_CITY = "city";
    /**
     * Builds ids such as profile_age_dob_gender_tv; this row has no edit field and is edited
     * through a dialog instead.
     */
    public static final String TYPETAG_DOB_GENDER = "age_dob_gender";
    public static final String TYPETAG_EMAIL = "email";
    public static final String TYPETAG_PHONE = "phone";
	/**
	 * Holds the last verification dialog this fragment added, so later callbacks can tell whether
	 * it is still added or showing.
	 */
	private VerifyEmailPhoneDialog verifyEmailPhoneDialog = null;
	/**
	 * Profile record and the fields below are refilled by updateProfileVarsFromPreference; between
	 * reloads they may be stale.
	 */
	private JSONObject profile;
	private String name;
	private String city;
	private String country;
	private String email;
	private String phone;
	private String uv_phone;
	private String uv_email;
	private String sp_email;
	private String sp_pvt_email;
	private String gender;
	private String dobDate;
	private String dobMonth;
	private String dobYear;
	private String uid;
	/**
	 * Root view inflated in onCreateView; every get* lookup searches it, so those lookups need
	 * onCreateView to have run first.
	 */
	private View fr_view;

	@Override
	public void emailPhoneSavedStatus(String type_tag, String status) {
		if ((type_tag.equals(TYPETAG_EMAIL) || type_tag.equals(TYPETAG_PHONE))
				&& status.equals("registered")) {
			enableTV(type_tag);
			// A resend from the open verify dialog is answered "registered" too; it keeps that dialog.
			if (verifyEmailPhoneDialog == null || !verifyEmailPhoneDialog.isAdded())
				startEmailPhoneVerifDialog(type_tag);
		} else if ((type_tag.equals(TYPETAG_EMAIL) || type_tag.equals(TYPETAG_PHONE))
				&& status.equals("already_verified")) {
			enableTV(type_tag);
			// Any exception thrown while checking or dismissing the dialog is printed and does not
			// stop the callback.
			if (verifyEmailPhoneDialog != null) {
				try {
					if (verifyEmailPhoneDialog.getDialog().isShowing()) {
						verifyEmailPhoneDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void emailPhoneDeletedStatus(String type_tag, Integer success) {
		if (success.intValue() == 1) {
			if (type_tag.equals(TYPETAG_EMAIL)) {
				String s = createTVString(TYPETAG_EMAIL);
				showTV(s, TYPETAG_EMAIL);
			} else if (type_tag.equals(TYPETAG_PHONE)) {
				String s = createTVString(TYPETAG_PHONE);
				showTV(s, TYPETAG_PHONE);
			}
		}
	}

	/**
	 * Resolves the id by name at run time, so "city" looks up profile_city_tv; if the name has no
	 * matching id, getIdentifier gives 0 and this returns null.
	 */
	private TextView getTV(String type_tag) {
		TextView tv;
		int tid = getResources().getIdentifier("profile_" + type_tag + "_tv",
				"id", baseActivity.getPackageName());
		if (tid > 0) {
			tv = (TextView) fr_view.findViewById(tid);
		} else {
			tv = null;
		}
		return tv;
	}

	/**
	 * Same name-based lookup as getTV, for the verify text view, e.g. profile_email_verify_tv.
	 */
	private TextView getVerifyTV(String type_tag) {
		TextView verification_tv;
		int vid = getResources().getIdentifier(
				"profile_" + type_tag + "_verify_tv", "id",
				baseActivity.getPackageName());
		if (vid > 0) {
			verification_tv = (TextView) fr_view.findViewById(vid);
		} else {
			verification_tv = null;
		}
		return verification_tv;
	}

	private TextView getDeleteTV(String type_tag) {
		TextView delete_tv;
		int did = getResources().getIdentifier(
				"profile_" + type_tag + "_delete_tv", "id",
				baseActivity.getPackageName());
		if (did > 0) {
			delete_tv = (TextView) fr_view.findViewById(did);
		} else {
			delete_tv = null;
		}
		return delete_tv;
	}

	/**
	 * Container for the verify and delete texts; updateVerifyDeleteTVString hides or shows it
	 * together with them.
	 */
	private LinearLayout getVerifyDeleteLL(String type_tag) {
		LinearLayout verify_delete_ll;
		int did = getResources().getIdentifier(
				"profile_" + type_tag + "_verify_delete_ll", "id",
				baseActivity.getPackageName());
		if (did > 0) {
			verify_delete_ll = (LinearLayout) fr_view.findViewById(did);
		} else {
			verify_delete_ll = null;
		}
		return verify_delete_ll;
	}

	private ImageButton getSaveIB(String type_tag) {
		ImageButton sb;
		int sid = getResources().getIdentifier(
				"profile_" + type_tag + "_save_ib", "id",
				baseActivity.getPackageName());
		if (sid > 0) {
			sb = (ImageButton) fr_view.findViewById(sid);
		} else {
			sb = null;
		}
		return sb;
	}

	private ImageButton getEditIB(String type_tag) {
		ImageButton eb;
		int eid = getResources().getIdentifier(
				"profile_" + type_tag + "_edit_ib", "id",
				baseActivity.getPackageName());
		if (eid > 0) {
			eb = (ImageButton) fr_view.findViewById(eid);
		} else {
			eb = null;
		}
		return eb;
	}

	private EditText getET(String type_tag) {
		EditText et;
		int e_tid = getResources().getIdentifier(
				"profile_" + type_tag + "_et", "id",
				baseActivity.getPackageName());
		if (e_tid > 0) {
			et = (EditText) fr_view.findViewById(e_tid);
		} else {
			et = null;
		}
		return et;
	}

	/**
	 * A null show_text keeps the current text and only switches the row back to read-only mode.
	 */
	public void showTV(String show_text, String type_tag) {
		TextView tv = getTV(type_tag);
		if (show_text != null)
			tv.setText(show_text);
		enableTV(type_tag);
	}

	/**
	 * Puts a row into read-only mode. Tagging the edit button with the type tag matters because
	 * its click listener reads the tag to choose which row to edit. The listener is set again on
	 * each call, which replaces the earlier one.
	 */
	public void enableTV(String type_tag) {
		TextView tv = getTV(type_tag);
		tv.setVisibility(View.VISIBLE);

		// In the ET set its visibility
		if (!(type_tag.equals(TYPETAG_DOB_GENDER))) {
			EditText et = getET(type_tag);
			et.setVisibility(View.GONE);
			
			// Now hide the keyboard
			InputMethodManager imm = (InputMethodManager) baseActivity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		}
		
		// Hide the save button and tag it
		ImageButton save_ib = getSaveIB(type_tag);
		save_ib.setVisibility(View.GONE);
		save_ib.setTag(type_tag);
		
		// Show the edit button and tag it
		ImageButton edit_ib = getEditIB(type_tag);
		edit_ib.setVisibility(View.VISIBLE);
		edit_ib.setTag(type_tag);
		
		// Add onclick listener to edit_ib too
		setEditIBOnClickListener(edit_ib);

		// Now update verification status
		updateVerifyDeleteTVString(type_tag, true);
	}

	/**
	 * Puts a row into edit mode. The starting text mirrors what createTVString shows, except that
	 * the placeholder texts are never copied into the field. A name equal to "Guest" or "Guest
	 * (Master Profile)", in any letter case, opens an empty field.
	 */
	private void showET(String type_tag) {
		updateProfileVarsFromPreference();
		String et_text = "";
		switch (type_tag) {
		case TYPETAG_NAME:
			if ((!name.equalsIgnoreCase("Guest (Master Profile)"))
					&& (!name.equalsIgnoreCase("Guest"))) {
				et_text = name;
			}
			break;
		case TYPETAG_CITY:
			et_text = city;
			break;
		case TYPETAG_EMAIL:
			// Make sure we show the same email for et that we are showing as tv
			if (Utils.isEmailValid(uv_email)) {
				// Unverified Email
				et_text = uv_email;
			} else {
				// Normal Email
				et_text = email;
			}
			break;
		case TYPETAG_PHONE:
			// Make sure we show the same phone for et that we are showing as tv
			if (uv_phone != null && (!uv_phone.equals(""))) {
				// Unverified Phone
				et_text = uv_phone;
			} else {
				// Normal Phone
				et_text = phone;
			}
			break;
		}
		
		// IN Textview Set Visiblity GOne, edit_ib GONE
		TextView tv = getTV(type_tag);
		ImageButton edit_ib = getEditIB(type_tag);
		tv.setVisibility(View.GONE);
		edit_ib.setVisibility(View.GONE);
		
		// IN Edittext, set text, visibliity and cursor
		EditText et = getET(type_tag);
		et.setText(et_text);
		et.setVisibility(View.VISIBLE);
		et.requestFocus();
		// Bring up the keyboard
		InputMethodManager imm = (InputMethodManager) baseActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
		
		// Make Save IB Visible and add listener
		ImageButton sc = getSaveIB(type_tag);
		sc.setVisibility(View.VISIBLE);
		// The save listener is set here with the row's tag captured, so each row's save button
		// saves only its own field.
		setSaveIBOnClickListener(sc, type_tag);

		// Hide the verify and delete options while editing
		updateVerifyDeleteTVString(type_tag, false);
	}

	/**
	 * Builds the read-only text from freshly loaded values and falls back to a resource prompt
	 * when a value is empty. For example, an empty name gives "Guest (" plus the tv_set_your_name
	 * text plus ")". A set uv_email or uv_phone is shown in place of email or phone.
	 */
	private String createTVString(String type_tag) {
		updateProfileVarsFromPreference();
		String tid = "";
		switch (type_tag) {
		case TYPETAG_NAME:
			if (name != null && !name.equals("")) {
				tid = name;
			} else {
				tid = "Guest (" + getResources().getString(R.string.tv_set_your_name) + ")";
			}
			break;
		case TYPETAG_CITY:
			if (city != null && !city.equals("")) {
				tid = city;
			} else {
				tid = getResources().getString(R.string.tv_from_city);
			}
			break;
		case TYPETAG_EMAIL:
			Boolean isVerifiedEmailSet = Boolean.valueOf(email != null
					&& (!email.equals("")));
			Boolean isUnverifiedEmailSet = Utils.isEmailValid(uv_email);
			if (!isVerifiedEmailSet && !isUnverifiedEmailSet) {
				tid = getResources().getString(R.string.emailText) + " ?";
			} else {
				if (isUnverifiedEmailSet.booleanValue()) {
					tid = uv_email;
				} else {
					tid = email;
				}
			}
			break;
		case TYPETAG_PHONE:
			Boolean isVerifiedPhoneSet = Boolean.valueOf(this.phone != null
					&& (!this.phone.equals("")));
			Boolean isUnverifiedPhoneSet = Boolean.valueOf(uv_phone != null
					&& (!uv_phone.equals("")));
			if (!isVerifiedPhoneSet && !isUnverifiedPhoneSet) {
				tid = getResources().getString(R.string.phoneText) + " ?";
			} else {
				if (isUnverifiedPhoneSet.booleanValue()) {
					tid = uv_phone;
				} else {
					tid = phone;
				}
			}
			break;
		}
		return tid;
	}

	/**
	 * Email and phone are always hidden first, so a row that was showing options loses them unless
	 * the checks below pass again. Other tags skip the hide block, so their verify views are never
	 * touched.
	 */
	private void updateVerifyDeleteTVString(String type_tag, Boolean showSpecialOptions) {
		updateProfileVarsFromPreference();
		TextView verify_tv = getVerifyTV(type_tag);
		TextView delete_tv = getDeleteTV(type_tag);
		LinearLayout verify_delete_ll = getVerifyDeleteLL(type_tag);
		
		// First make sure the email/phone options are invisible
		if (type_tag.equals(TYPETAG_EMAIL) || (type_tag.equals(TYPETAG_PHONE))) {
			verify_tv.setVisibility(View.GONE);
			delete_tv.setVisibility(View.GONE);
			verify_delete_ll.setVisibility(View.GONE);
		}
		
		if (showSpecialOptions) {
			switch (type_tag) {
			case TYPETAG_EMAIL:
				Boolean isVerifiedEmailSet = Boolean.valueOf(email != null
						&& (!email.equals("")));
				Boolean isUnverifiedEmailSet = Utils.isEmailValid(uv_email);
				// Verify appears only while uv_email passes the email check. Delete is added only
				// when email is also set, so an unconfirmed address that replaces an existing one
				// can be removed.
				if (isUnverifiedEmailSet.booleanValue()) {
					verify_tv.setVisibility(View.VISIBLE);
					setVerifyOnClickListener(verify_tv, TYPETAG_EMAIL);
					verify_delete_ll.setVisibility(View.VISIBLE);
					if (isVerifiedEmailSet.booleanValue()) {
						delete_tv.setVisibility(View.VISIBLE);
						setDeleteOnClickListener(delete_tv, TYPETAG_EMAIL);
					}
				}
				break;
			case TYPETAG_PHONE:
				Boolean isVerifiedPhoneSet = Boolean.valueOf(phone != null
						&& (!phone.equals("")));
				Boolean isUnverifiedPhoneSet_1 = Boolean.valueOf(uv_phone != null
						&& (!uv_phone.equals("")));
				// Same rule as for email: verify needs uv_phone, and delete also needs a set
				// phone.
				if (isUnverifiedPhoneSet_1.booleanValue()) {
					verify_tv.setVisibility(View.VISIBLE);
					setVerifyOnClickListener(verify_tv, TYPETAG_PHONE);
					verify_delete_ll.setVisibility(View.VISIBLE);
					if (isVerifiedPhoneSet.booleanValue()) {
						delete_tv.setVisibility(View.VISIBLE);
						setDeleteOnClickListener(delete_tv, TYPETAG_PHONE);
					}
				}
				break;
			}
		}

	}

	/**
	 * Builds the text to show after saving from the edited text instead of the stored profile.
	 * City gains a prefix, e.g. "Pune" becomes "From Pune", while createTVString shows a stored
	 * city without it. Any tag not listed, such as the age/DOB/gender tag, gives "".
	 */
	public String createTVStringFromETText(String type_tag, String et_text) {
		updateProfileVarsFromPreference();
		switch (type_tag) {
		case TYPETAG_NAME:
			if (et_text == null || et_text.equals("")) {
				et_text = "Guest (" + getResources().getString(R.string.tv_set_your_name) + ")";
			}
			break;
		case TYPETAG_CITY:
			if (et_text != null && !et_text.equals("")) {
				et_text = "From " + et_text;
			} else {
				et_text = getResources().getString(R.string.tv_from_city);
			}
			break;
		case TYPETAG_EMAIL:
			if (et_text == null || (et_text.equals(""))) {
				et_text = getResources().getString(R.string.emailText) + " ?";
			}
			break;
		case TYPETAG_PHONE:
			if (et_text == null || (et_text.equals(""))) {
				et_text = getResources().getString(R.string.phoneText) + " ?";
			}
			break;
		default:
			et_text = "";
		}
		return et_text;
	}

	/**
	 * Reads every field from the profile for uid. Keys read with getString must exist; if one
	 * fails, the fields read before it are updated, the rest keep their earlier values, and the
	 * error is reported. country, sp_email and sp_pvt_email default to "" when absent.
	 */
	private void updateProfileVarsFromPreference() {
		profile = MTProfiles.getProfile(uid);

		try {
			name = MTProfiles.getUidToDisplayName(uid);
			city = profile.getString("city");
			country = profile.has("country") ? profile.getString("country")
					: "";
			email = profile.getString("email");
			uv_email = profile.getString("uv_email");
			sp_email = (profile.has("sp_email") ? profile.getString("sp_email")
					: "");
			sp_pvt_email = (profile.has("sp_pvt_email") ? profile
					.getString("sp_pvt_email") : "");
			phone = profile.getString("mobile");
			uv_phone = profile.getString("uv_mobile");
			gender = profile.getString("gender");
			dobDate = profile.getString("dob_date");
			dobMonth = profile.getString("dob_month");
			dobYear = profile.getString("dob_year");
		} catch (Exception e) {
			e.printStackTrace();
			MTErrorHandler.reportError(TAG,
					"Unable to get name or city or email or other data from prfile for uid="
							+ uid + ", profile=" + profile, e);
		}

	}

	/**
	 * Renders all five rows in read-only mode. Each showTV call also sets the row's edit listener
	 * and verify/delete options through enableTV.
	 */
	private void updateProfileView() {
		String nameStr = createTVString(TYPETAG_NAME);
		// The profile vars are loaded by createTVString above
		String dobGenderStr = Utils.createAgeDOBGenderTVString(currentContext,
				gender, dobDate, dobMonth, dobYear);
		String cityStr = createTVString(TYPETAG_CITY);
		String emailStr = createTVString(TYPETAG_EMAIL);
		String phoneStr = createTVString(TYPETAG_PHONE);
		showTV(nameStr, TYPETAG_NAME);
		showTV(dobGenderStr, TYPETAG_DOB_GENDER);
		showTV(cityStr, TYPETAG_CITY);
		showTV(emailStr, TYPETAG_EMAIL);
		showTV(phoneStr, TYPETAG_PHONE);
	}

	/**
	 * The verify click opens the dialog with the uv_email or uv_phone value already loaded in the
	 * fields, and records the press under "pro_verify_" plus the tag.
	 */
	private void setVerifyOnClickListener(TextView verify_tv, final String type_tag) {
		verify_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startEmailPhoneVerifDialog(type_tag);
				Utils.setGATrackerOnButtonPress(baseActivity, "pro_verify_"+type_tag);
			}
		});
	}

	/**
	 * Does not reload the profile, so owner comes from the last load. Only email and phone build a
	 * description; any other tag is reported and nothing opens. An empty or null owner is reported
	 * and no dialog is added.
	 */
	private void startEmailPhoneVerifDialog(String type_tag) {
		Bundle eData = new Bundle();
		eData.putString("type_tag", type_tag);
		
		String owner = "";
		String desc_text = "";
		if (type_tag.equals(TYPETAG_EMAIL)) {
			owner = uv_email;
			desc_text = getString(R.string.tv_email_verif_code_sent_pre_owner)
					+ " <b>"
					+ owner
					+ "</b> "
					+ getString(R.string.tv_email_verif_code_sent_post_owner)
					+ "<br>\n"
					+ getString(R.string.tv_check_code_enter);
		} else if (type_tag.equals(TYPETAG_PHONE)) {
			owner = uv_phone;
			desc_text = getString(R.string.tv_sms_verif_code_sent_pre_owner)
					+ " <b>"
					+ owner
					+ "</b> "
					+ getString(R.string.tv_sms_verif_code_sent_post_owner)
					+ "<br>\n"
					+ getString(R.string.tv_check_code_enter);
		} else {
			MTErrorHandler.reportError(TAG,
					"For verify email phone could not identify type_tag="
							+ type_tag);
			return;
		}
		
		if (owner != null && !owner.equals("")) {
			// Owner and description text for the verification dialog
			eData.putString("owner", owner);
			eData.putString("desc_text", desc_text);
			eData.putString("uid", uid);
			
			// A finishing activity gets no dialog. commitAllowingStateLoss lets the dialog be
			// added even after the activity's state has been saved, where a plain commit would
			// throw.
			if (!baseActivity.isFinishing()) {
				verifyEmailPhoneDialog = new VerifyEmailPhoneDialog();
				verifyEmailPhoneDialog.setInputs(this);
				verifyEmailPhoneDialog.setArguments(eData);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.add(verifyEmailPhoneDialog, "verif_fr_view");
				transaction.commitAllowingStateLoss();
			}
		} else {
			MTErrorHandler.reportError(TAG,
					"Could not reach here as no owner specified. owner="
							+ owner
							+ ". Profile="
							+ MTProfiles.getProfile(uid));
		}
	}

	/**
	 * Deleting sends two bundles: the master one names the key, "mobile" or "email", and the web
	 * one sets uv_mobile or uv_email to "". The fragmentParamsBundle stays empty. The task runs
	 * with the DELETE_UV_EMAIL_PHONE flag, and this fragment is passed as its callback.
	 */
	private void setDeleteOnClickListener(final TextView delete_tv, final String type_tag) {
		delete_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle masterPreferenceBundle = new Bundle();
				masterPreferenceBundle.putString("uid", uid);
				Bundle webProfileBundle = new Bundle();
				webProfileBundle.putString("uid", uid);

				if (type_tag.equals(TYPETAG_PHONE)) {
					masterPreferenceBundle.putString("key", "mobile");
					webProfileBundle.putString("uv_mobile", "");
				} else if (type_tag.equals(TYPETAG_EMAIL)) {
					masterPreferenceBundle.putString("key", "email");
					webProfileBundle.putString("uv_email", "");
				}

				Bundle fragmentParamsBundle = new Bundle();
				EditProfileAsyncTask devapt = new EditProfileAsyncTask();
				devapt.setInputs(currentContext, baseActivity, null, ProfileSingleViewFragment.this,
						ProfileSingleViewFragment.this, 
						type_tag, EditProfileAsyncTask.DELETE_UV_EMAIL_PHONE,
						false);
				devapt.execute(masterPreferenceBundle, webProfileBundle,
						fragmentParamsBundle);
				Utils.setGATrackerOnButtonPress(baseActivity, "pro_delete_"+type_tag);
			};
		});
	}

	/**
	 * The row is taken from the clicked view's tag, set in enableTV, so one listener type serves
	 * every row. The age/DOB/gender tag opens its dialog; every other tag opens the inline edit
	 * field.
	 */
	private void setEditIBOnClickListener(ImageButton image_button) {
		image_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Open the editor matching the tagged field
				String type_tag = (String) v.getTag();
				if (type_tag.equals(TYPETAG_DOB_GENDER)) {
					createEditAgeDOBGenderDialog();
					Utils.setGATrackerOnButtonPress(baseActivity, "pro_edit_dobgen");
				} else {
					showET(type_tag);
					Utils.setGATrackerOnButtonPress(baseActivity, "pro_edit_"+type_tag);
				}
			};
		});
	}

	/**
	 * A failed checkInputs stops the save before any task starts. The bundle list order, master
	 * then web then display text, is fixed by getExtraParamsBundle and read here by index. The
	 * age/DOB/gender tag saves nothing here.
	 */
	private void setSaveIBOnClickListener(ImageButton image_button,
			final String type_tag) {
		image_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Get ET text and build the bundles for saving
				if (type_tag.equals(TYPETAG_DOB_GENDER)) {
					// Do nothing
				} else {
					if (!checkInputs(type_tag)) {
						return;
					}
					List<Bundle> extraParamsBundle = getExtraParamsBundle(type_tag);
					Bundle masterPreferenceBundle = extraParamsBundle.get(0);
					Bundle webProfileBundle = extraParamsBundle.get(1);
					Bundle fragmentParamsBundle = extraParamsBundle.get(2);

					EditProfileAsyncTask devapt = new EditProfileAsyncTask();
					devapt.setInputs(currentContext, baseActivity, null,
							ProfileSingleViewFragment.this,
							ProfileSingleViewFragment.this, type_tag,
							false,
							false);
					devapt.execute(masterPreferenceBundle, webProfileBundle,
							fragmentParamsBundle);

					Utils.setGATrackerOnButtonPress(baseActivity, "pro_save_"+type_tag);
				}
			};
		});
	}

	/**
	 * Reloads the profile, then passes the current DOB parts, gender and uid to the dialog. Unlike
	 * the verification dialog, this one uses a plain commit and is not guarded by isFinishing.
	 */
	private void createEditAgeDOBGenderDialog() {
		updateProfileVarsFromPreference();
		Bundle eData = new Bundle();
		eData.putString("dob_date", dobDate);
		eData.putString("dob_month", dobMonth);
		eData.putString("dob_year", dobYear);
		eData.putString("gender", gender);
		eData.putString("uid", uid);
		EditAgeDOBGenderNewDialog editAgeDOBGenderFragment = new EditAgeDOBGenderNewDialog();
		editAgeDOBGenderFragment.setInputs(this);
		editAgeDOBGenderFragment.setArguments(eData);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(editAgeDOBGenderFragment, "edit_fr_view");
		transaction.commit();
	}

	/**
	 * Uses the sp_email and sp_pvt_email fields loaded earlier, so it must run after
	 * updateProfileView. With neither set, the container is hidden. Otherwise sp_pvt_email, if
	 * set, takes the title, and sp_email is placed in the detail text by replacing __email__; with
	 * only sp_email set, it takes the title.
	 */
	private void updateSPEmail(LayoutInflater inflater, String tag) {
		boolean showDesc = false;
		if (sp_email != null && (!sp_email.equals("")))
			showDesc = true;
		boolean showPrivDesc = false;
		if (sp_pvt_email != null && (!sp_pvt_email.equals("")))
			showPrivDesc = true;
		if (!showDesc && !showPrivDesc) {
			// Disable descLL
			LinearLayout desc_ll = (LinearLayout) fr_view
					.findViewById(R.id.sp_email_desc_container);
			desc_ll.setVisibility(View.GONE);
		} else {
			// We have desc to show
			ToggleView tg = new ToggleView(currentContext);
			LinearLayout desc_view_ll = (LinearLayout) fr_view
					.findViewById(R.id.sp_email_view_container_ll);
			desc_view_ll.addView(tg);

			LinearLayout ll_1 = (LinearLayout) inflater.inflate(
					R.layout.sp_email_detail_text_view, null, false);
			LinearLayout ll_2 = (LinearLayout) inflater.inflate(
					R.layout.sp_email_brief_text_view, null, false);

			// Find textView1 and set
			TextView textView1 = (TextView) ll_1
					.findViewById(R.id.sp_email_desc_bottom_tv);
			textView1.setVisibility(View.GONE);
			TextView textView2 = (TextView) fr_view
					.findViewById(R.id.sp_email_title_tv);
			if (showPrivDesc) {
				// Has sp_pvt_email set, show it in tv2
				textView2.setText(sp_pvt_email);
				if (showDesc) {
					// Has sp_email set, too show it in tv1
					String text1 = getString(R.string.sp_email_other_text_tv);
					text1 = text1.replaceAll("__email__", sp_email);
					textView1.setVisibility(View.VISIBLE);
					textView1.setText(text1);
				}
			} else {
				// Has only sp_email
				textView2.setText(sp_email);
			}

			tg.setDetailView(ll_1);
			tg.setBriefView(ll_2);

			// The "highlight_sp_email" action command opens the block on its detail view; any
			// other command, including the default "", opens it on the brief view.
			if (tag.equals("highlight_sp_email")) {
				tg.showDetailView();
			} else {
				tg.showBriefView();
			}
		}
	}

	// Note: This will be called everytime Fragment is created
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Fetch the input uid from the arguments
		Bundle eData = getArguments();
		// The uid must be set before any profile load, since every MTProfiles lookup uses it.
		uid = eData.getString("uid");
		// Fetch the 2 params above to understand what needs to be done
		String action_command = eData.getString("action_command", "");
		String data_for_action = eData.getString("data_for_action", "");

		fr_view = inflater.inflate(R.layout.profile_fragment,
				container, false);

		// If the activity is finishing, the rows are not filled and the fields are never loaded,
		// so the sp fields stay null and updateSPEmail hides its container.
		if (!baseActivity.isFinishing()) {
			updateProfileView();
		}

		/*
		 * Note: Actually, email and sp email are being updated for every
		 * profile loading, this has to be done whenever there is an profile
		 * update, or something. But when the user comes to this view from
		 * another link which directly needs attention, then send that param
		 * here
		 */
		updateSPEmail(inflater, action_command);

		return fr_view;
	}

	

	/**
	 * Shows a toast and returns false on the first failed rule. A phone must be exactly ten digits
	 * with a non-zero first digit: "9876543210" passes, "0123456789" fails the pattern and "98765"
	 * fails the length. City and name need at least three characters, and a name containing
	 * "guest" in any case, such as "Guesthouse", is rejected.
	 */
	private Boolean checkInputs(String type_tag) {
		String et_email_text = "";
		EditText et = getET(type_tag);
		if (et != null) {
			et_email_text = et.getText().toString();
		}

		String phone_validation_regex = "^[1-9][0-9]+$";
		if (type_tag.equals(TYPETAG_EMAIL)) {
			if (!Utils.isEmailValid(et_email_text)) {
				Toast.makeText(baseActivity, R.string.tst_enter_valid_email,
						Toast.LENGTH_LONG).show();
				return false;
			}
		} else if (type_tag.equals(TYPETAG_PHONE)) {
			if (et_email_text.length() != 10
					|| !et_email_text.matches(phone_validation_regex)) {
				Toast.makeText(baseActivity,
						R.string.tst_valid_phone_format, Toast.LENGTH_LONG)
						.show();
				return false;
			}
		} else if (type_tag.equals(TYPETAG_CITY)) {
			if (et_email_text.equals("") || et_email_text.length() < 3) {
				Toast.makeText(baseActivity, R.string.tst_enter_valid_city,
						Toast.LENGTH_LONG).show();
				return false;
			}
		} else if (type_tag.equals(TYPETAG_NAME)) {
			if (et_email_text.equals("") || et_email_text.length() < 3) {
				Toast.makeText(baseActivity,
						R.string.tst_enter_valid_name, Toast.LENGTH_LONG).show();
				return false;
			} else if (et_email_text.toLowerCase().contains("guest")) {
				Toast.makeText(baseActivity,
						R.string.tst_guest_name_not_allowed, Toast.LENGTH_LONG).show();
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads the edit field and builds three bundles: master keys, web keys and the display text.
	 * Name is split by Utils.splitUidDisplayName into parts 0 and 1 for the first and last name
	 * keys. Email and phone go under the uv_ and unverified_ keys, not the plain ones. Both data
	 * bundles always carry uid.
	 */
	private List<Bundle> getExtraParamsBundle(String type_tag) {
		String et_email_text = "";
		EditText et = getET(type_tag);
		if (et != null) {
			et_email_text = et.getText().toString();
		}

		Bundle masterPreferenceBundle = new Bundle();
		Bundle webProfileBundle = new Bundle();
		Bundle fragmentParamsBundle = new Bundle();
		switch (type_tag) {
		case TYPETAG_NAME:
			String[] splits = Utils.splitUidDisplayName(et_email_text);
			masterPreferenceBundle.putString("firstname", "" + splits[0]);
			masterPreferenceBundle.putString("lastname", "" + splits[1]);
			webProfileBundle.putString("fname", "" + splits[0]);
			webProfileBundle.putString("lname", "" + splits[1]);
			break;
		case TYPETAG_CITY:
			masterPreferenceBundle.putString("city", "" + et_email_text);
			webProfileBundle.putString("city", "" + et_email_text);
			break;
		case TYPETAG_EMAIL:
			masterPreferenceBundle.putString("unverified_email", ""
					+ et_email_text);
			webProfileBundle.putString("uv_email", "" + et_email_text);
			break;
		case TYPETAG_PHONE:
			masterPreferenceBundle.putString("unverified_mobile", ""
					+ et_email_text);
			webProfileBundle.putString("uv_mobile", "" + et_email_text);
		}
		masterPreferenceBundle.putString("uid", "" + uid);
		webProfileBundle.putString("uid", "" + uid);

		// Display text for the saved field
		fragmentParamsBundle.putString(type_tag,
				"" + createTVStringFromETText(type_tag, et_email_text));

		List<Bundle> extraParamsBundle = new ArrayList<Bundle>();
		extraParamsBundle.add(masterPreferenceBundle);
		extraParamsBundle.add(webProfileBundle);
		extraParamsBundle.add(fragmentParamsBundle);
		return extraParamsBundle;
	}

	@Override
	public void updateNavigationBar(String type_tag) {
		// Update navigation bar if name is getting changed
		if (type_tag.equals(TYPETAG_NAME)) {
			Bundle bundleTemp = new Bundle();
			activityDataPasser.onDataRecievedFromFragment("update_navigation_bar",
					bundleTemp);
		}
	}
}
