/*
 * Background job that refreshes and charts stored data for one or more vids of a uid. onHandleWork
 * reads the request extras. From the first vid's saved download time and the force flags, it
 * decides whether to fetch each vid from the server in turn, saving each response, and it stamps
 * download times only when every vid succeeded. It then resolves the display dates through
 * setFromToDate and builds the chart with getCombinedChartData. It replaces the shared
 * MTAppLiveSingleton.TempMemory chart data under group_chart_vid, derives a y-axis range from
 * stored min/max values, and broadcasts the outcome.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.android.volley.Request;
import com.github.mikephil.charting.data.CombinedData;
import com.lanberel.healthpie.R;

import org.json.JSONObject;

public class GetVitalChartsDataIS extends JobIntentService {

	// extra for passing data on to this handler
	public static final String CHART_VIDS_STRING = "chart_vids";
	public static final String UID_STRING = "uid";
	public static final String FROM_DATE_STRING = "from_date";
	public static final String TO_DATE_STRING = "to_date";
	public static final String FORCE_DOWNLOAD_STRING = "force_download";
	public static final String FORCE_DONOT_DOWNLOAD_STRING = "force_donot_download";
	public static final String MOVE_BACK_IN_TIME_STRING = "move_back_in_time";
	public static final String MULT_FACTOR_STRING = "mult_factor";
	public static final String GROUP_CHART_VID_STRING = "group_chart_vid";
	public static final String DISPLAY_Y_RANGE_STRING = "display_y_range";
	public static final String CURRENT_DISPLAY_FROM_DATE_STRING = "current_display_from_date";
	public static final String CURRENT_DISPLAY_TO_DATE_STRING = "current_display_to_date";
	public static final String DOWNLOAD_FAILED_STRING = "download_failed";
	/**
	 * The FORCE_DOWNLOAD, DONOT_FORCE_DOWNLOAD and MOVE_BACK_IN_TIME constants are aliases of each
	 * other: each *_TRUE is true and each *_FALSE is false.
	 */
	public static final Boolean FORCE_DOWNLOAD_TRUE = true;
	public static final Boolean FORCE_DOWNLOAD_FALSE = false;
	public static final Boolean DONOT_FORCE_DOWNLOAD_TRUE = FORCE_DOWNLOAD_TRUE;
	public static final Boolean DONOT_FORCE_DOWNLOAD_FALSE = FORCE_DOWNLOAD_FALSE;
	public static final Boolean MOVE_BACK_IN_TIME_TRUE = DONOT_FORCE_DOWNLOAD_TRUE;
	public static final Boolean MOVE_BACK_IN_TIME_FALSE = DONOT_FORCE_DOWNLOAD_FALSE;
	// ONE YEAR IN MILLIS - also the span of the fallback display range
	public static final Long oneYearIntervalInMillis = 365 * 24 * 60 * 60
			* 1000l;
	// ONE DAY IN MILLIS
	public static final Long oneDayIntervalInMillis = 24 * 60 * 60 * 1000l;
	/**
	 * Sent as the "type" parameter of every download request.
	 */
	private static final String chartTypeExtraParamArg = "vital";
	// minimum age of the saved data before it is downloaded again
	private static final Long dataDownloadIntervalInMillis = oneDayIntervalInMillis;
	public static final String TAG = "MTGETCHARTDATANUPDATE";
	/**
	 * Computed once when the service instance is created, formatted yyyy-MM-dd, and used only as
	 * the to_date of the fallback range in setFromToDate.
	 */
	private String todayDate = Utils.getDateFromTimeStampInMillis(
			System.currentTimeMillis(), "yyyy-MM-dd");

	/**
	 * Job id 21 has to stay the same for every enqueue of this class, since JobIntentService
	 * expects one id per service class.
	 */
	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, GetVitalChartsDataIS.class,
				21, work);
	}

	@Override
	protected void onHandleWork(Intent intent) {

		// The application-wide context, not this service, is passed to the model calls and used
		// for the broadcast.
		Context context = MTAppLiveSingleton.MTAPPLICATION_CONTEXT;
		// vids must be non-null and non-empty, because vids[0] is read unconditionally below and
		// every later step loops over the array.
		String[] vids = intent.getStringArrayExtra(CHART_VIDS_STRING);
		    String group_chart_vid = intent.getStringExtra(GROUP_CHART_VID_STRING);
		String uid = intent.getStringExtra(UID_STRING);
		String from_date = intent.getStringExtra(FROM_DATE_STRING);
		String to_date = intent.getStringExtra(TO_DATE_STRING);
		// Defaults to true when the extra is missing, so a caller must pass false explicitly to
		// rely on the staleness check instead.
		Boolean force_download = intent.getBooleanExtra(FORCE_DOWNLOAD_STRING,
				FORCE_DOWNLOAD_TRUE);
		Boolean donot_force_download = intent.getBooleanExtra(
				FORCE_DONOT_DOWNLOAD_STRING, DONOT_FORCE_DOWNLOAD_FALSE);
		// Three-state value: null when the extra is absent, which setFromToDate treats as the
		// default one-year range ending today.
		Boolean move_back_in_time = intent.hasExtra(MOVE_BACK_IN_TIME_STRING) ? intent
				.getBooleanExtra(MOVE_BACK_IN_TIME_STRING, MOVE_BACK_IN_TIME_TRUE)
				: null;
		Float mult_factor = intent.getFloatExtra(MULT_FACTOR_STRING, 1);

		Integer SUCCESS = 1;
		Integer FAILURE = 0;
		Integer NOWEBDOZE = -1;
		// Long.MAX_VALUE marks the case of no usable saved time, so a missing or unparseable
		// download time counts as stale.
		Long updateTimeGap = Long.MAX_VALUE;


		String webUpdateTime = "";

			// Only the first vid's download time is checked; all vids are stamped together after a
			// full success, so their times stay in step.
			webUpdateTime = MTCharts.getSavedVitalChartForUidDownloadTime(
					vids[0], context, uid);


		// Example: a time saved 25 hours ago gives a gap of 90,000,000 ms, above the 86,400,000 ms
		// interval, so the data is downloaded again.
		if (webUpdateTime != null && !webUpdateTime.equals("")) {
			Long updateTimeMillis = Utils.getTimeInMillisFromDateTime(
					webUpdateTime, "dd/MM/yyyy HH:mm:ss");
			if (updateTimeMillis != null) {
				updateTimeGap = System.currentTimeMillis() - updateTimeMillis;
			}
		}
		Integer status = null;
		// donot_force_download overrides everything; otherwise a download runs when forced or when
		// the saved data is older than one day.
		if (!donot_force_download
				&& (force_download
						|| updateTimeGap > dataDownloadIntervalInMillis)) {
			// status stays null when no download is attempted, and the broadcast later treats null
			// like success.
			status = FAILURE;
			// Blocking requests make the loop fetch one vid at a time and wait for each response
			// before deciding whether to continue.
			Boolean blocking = true;
			for (String vid : vids) {

					String url = MTAppLiveSingleton.MT_BASE_URL + "/vtl/grdg";
					Bundle extra_params = new Bundle();
					extra_params.putString("vid", vid);
					extra_params.putString("type",
							chartTypeExtraParamArg);
					// The dates are sent empty whatever range the caller asked for; the requested
					// range only shapes the locally built chart.
					extra_params.putString("from_date", "");
					extra_params.putString("to_date", "");
					extra_params.putString("uid", uid);

					String requestStatusIntentsID = "records_images_upload";
					JSONObject response = MTVolleySingleton.getInstance()
							.submitBlockingJSONObjectRequest(context, url,
									Request.Priority.HIGH,
									requestStatusIntentsID, blocking,
									extra_params);
					Log.e(TAG, "response for " + url + " is " + response);
					JSONObject rsp_json = new JSONObject();
					// A null response ends the loop either way; the connectivity check only
					// chooses NOWEBDOZE when offline versus FAILURE.
					if (response == null) {
						ConnectivityModel connectivity = new ConnectivityModel(
								context);
						if(!connectivity.isConnected()){
							// no connectivity, so the remaining calls in this loop would fail as well
						status = NOWEBDOZE;
						}else{
							status = FAILURE;
						}

					} else {
						try {
							// A missing "ok" or "rsp" key throws JSONException, which the catch
							// below turns into FAILURE.
							if (response.getString("ok")
									.equals("1")) {
								rsp_json = response
										.getJSONObject("rsp");
								// Success needs both ok equal to "1" and the local save of the
								// "rsp" object returning true.
								if (MTCharts.saveSortedDatesVitalData(
										rsp_json.toString(), uid, vid)) {
									status = SUCCESS;
								} else {
									status = FAILURE;
								}
							} else {
								MTErrorHandler
										.reportError(
												TAG,
												"Got Ok=0 response for url="
														+ url + " response="
														+ response
														+ "; extra_params="
														+ extra_params);
								status = FAILURE;
							}

							// now check for version number
							Utils.checkForGcmUpdateInWebResponse(response);

						} catch (Exception e) {
							e.printStackTrace();
							MTErrorHandler
									.reportError(
											TAG,
											"unable to parse Ok/rsp/uid response in web meta save request for url="
													+ url + " response="
													+ response
													+ "; extra_params="
													+ extra_params, e);
							status = FAILURE;
						}
					}

				if (status != SUCCESS) {
					// if we did not have success, then we need to bail out of
					// this loop. Why download the other vids if this one was
					// not successful.
					break;
				}
			}
			// After a partial success no vid is stamped, so the staleness check triggers a
			// download for all of them on a later run.
			if (status == SUCCESS) {
				// mark all the vids as having been downloaded
				for (String vid : vids) {

						MTCharts.setSavedVitalChartForUidDownloadTime(vid,
								MTAppLiveSingleton.MTAPPLICATION_CONTEXT, uid);
				}
			}
		}

		// The resolved dates replace the requested ones and go out in the broadcast as the current
		// display range.
		String[] from_to_dates = setFromToDate(vids, from_date, to_date, uid,
				move_back_in_time);
		from_date = from_to_dates[0];
		to_date = from_to_dates[1];
		CombinedData mLineCombinedData = getCombinedChartData(uid, vids,
				from_date, to_date, mult_factor);
		// now restore the temporary memory
		MTAppLiveSingleton.TempMemory.removeAllCombinedData();
		// TempMemory was just emptied, so it now holds at most this group's chart; a failed build
		// leaves it empty.
		if (mLineCombinedData != null) {
			MTAppLiveSingleton.TempMemory.storeCombinedData(group_chart_vid,
					mLineCombinedData);
		}

		float minVal = Float.MAX_VALUE; // yes - it is supposed to be this -
										// Float.MIN_VALUE is positive
		float maxVal = Float.MIN_VALUE; // yes - it is supposed to be this
		// The y range uses each vid's overall stored min and max, not only the displayed dates;
		// vids with no min/max array are skipped.
		for (String vid : vids) {
			float[] minMaxDataArray = VitalChartsDataDbProxy.getVitalChartDataMinMaxData(vid, uid);
			if (minMaxDataArray != null) {
				if (minMaxDataArray[0] < minVal) {
					minVal = minMaxDataArray[0];
				}
				if (minMaxDataArray[1] > maxVal) {
					maxVal = minMaxDataArray[1];
				}
			}
		}
		// Now calculate the display min and max - what will be the range of the
		// y-axis
		float[] minMaxDisplayValues = MTCombinedChart.getMinMaxDisplayValueRange(
				maxVal, minVal, mult_factor);

		Bundle extra_bundle = new Bundle();
		extra_bundle.putString(GROUP_CHART_VID_STRING, group_chart_vid);
		extra_bundle.putFloatArray(DISPLAY_Y_RANGE_STRING, minMaxDisplayValues);
		extra_bundle.putString(CURRENT_DISPLAY_FROM_DATE_STRING, from_date);
		extra_bundle.putString(CURRENT_DISPLAY_TO_DATE_STRING, to_date);
		// download_failed is false both when no download was attempted and when every vid
		// succeeded.
		if (status == null || status.equals(SUCCESS)) {
			extra_bundle.putBoolean(DOWNLOAD_FAILED_STRING, false);
		} else {
			extra_bundle.putBoolean(DOWNLOAD_FAILED_STRING, true);
		}
		// The broadcast state shows only whether a chart was built, independently of the download
		// outcome.
		Integer return_status = mLineCombinedData == null ? 0
				: 1;
			new MTLocalBroadcast(MTAppLiveSingleton.MTAPPLICATION_CONTEXT)
					.broadcastIntentWithState(
							"com.lanberel.healthpie.broadcast.chartdata",
							return_status, extra_bundle);


	}

	/**
	 * Returns {from, to} in yyyy-MM-dd. The range comes from MTCombinedChart.getFromToDate, and
	 * the one-year fallback below applies only when that gives no 2-element array.
	 */
	private String[] setFromToDate(String[] vids, String from_date,
			String to_date, String uid, Boolean move_back_in_time) {
		// here we take a 3-tuple of (from_date, to_date, move_back_in_time)
		// and return a 2-tuple of (actual_from_date, actual_to_date)
		String[] from_to_dates = MTCombinedChart.getFromToDate(vids, from_date,
				to_date, uid, move_back_in_time);
		if (from_to_dates == null || from_to_dates.length != 2) {
			MTErrorHandler
					.reportError(
							TAG,
							"Could not get from_date and to_date when one of them was null");
			// With no direction the fallback is the year ending today; otherwise the caller's
			// current range is shifted by one year.
			if (move_back_in_time == null) {
				// 365*24*60*60 = 31,536,000 fits in an int, and the trailing 1000l makes the last
				// multiply long, giving 31,536,000,000 ms, beyond the int range.
				Long actual_from_date_mills = System.currentTimeMillis()
						- oneYearIntervalInMillis;
				from_date = Utils.getDateFromTimeStampInMillis(
						actual_from_date_mills, "yyyy-MM-dd");
				to_date = todayDate;
			} else {
				if (move_back_in_time) {
					// moving back in time - the new range ends where the
					// current one starts
					to_date = from_date;
					from_date = Utils.subtractTimeFromDateTime(to_date,
							"yyyy-MM-dd", oneYearIntervalInMillis);
				} else {
					// moving forward in time - the new range starts where the
					// current one ends
					from_date = to_date;
					// A negative interval makes the subtraction move the date one year forward.
					to_date = Utils.subtractTimeFromDateTime(from_date,
							"yyyy-MM-dd",
							-1 * oneYearIntervalInMillis);
				}
			}

		} else {
			from_date = from_to_dates[0];
			to_date = from_to_dates[1];
		}
		from_to_dates = new String[] { from_date, to_date };
		return from_to_dates;
	}

	/**
	 * Builds one line series per vid over the date range. If any series fails, it deletes the
	 * saved chart data of every vid and returns null.
	 */
	private CombinedData getCombinedChartData(String uid, String[] vids,
			String from_date, String to_date, Float mult_factor) {
		MTCombinedChart mtCombinedChart = new MTCombinedChart(
				MTCharts.LINECHART);
		Boolean x_values_set = mtCombinedChart.setXValues(from_date, to_date,
				"yyyy-MM-dd", MTCombinedChart.X_DATE,
				MTCombinedChart.X_DATE, true);
		Boolean all_values_set = true;
        // The same graph_colors array is passed to every series.
        int[] xy_label_colors = getResources().getIntArray(R.array.graph_colors);

		// If the x values cannot be set, no y series is added, yet all_values_set stays true and
		// an empty combined chart is returned.
		if (x_values_set) {
			// proceed further
			for (String vid : vids) {
				Log.v(TAG, "Setting y values=" + vid);
				// The short-circuit && skips setYValues once a series has failed, and the break
				// then stops the loop at that vid.
				all_values_set = all_values_set
						&& mtCombinedChart
								.setYValues(
										MTCharts.getChartData(uid, vid, from_date,
												to_date, "yyyy-MM-dd"),
										null,
										MTCombinedChart.Y_LABEL_CHART_NAME,
										MTCombinedChart.X_VALUE_DATE,
										xy_label_colors,
										Color.WHITE,
										2,
										mult_factor,
										Utils.getStringToLong(vid));
				if (!all_values_set) {
					break;
				}

			}

		}
		if (all_values_set) {
			// combine all the charts so that we can return a combined graph
			CombinedData combined_data = mtCombinedChart.getCombinedData();
			return combined_data;
		} else {
			// remove the saved data for these vids
			for (String vid : vids) {
				MTCharts.removeVitalChartForUid(vid, uid);
			}
			return null;
		}

	}

}
