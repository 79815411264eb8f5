/*
 * Shows one vital group's readings for a user in a combined chart. Loading happens in a background
 * work service, and the result comes back as a local broadcast. onCreateView reads the arguments,
 * takes the axis label and multiplier from subclass hooks, and queues the first load. The receiver
 * is registered only between onResume and onPause; it checks the broadcast's group id, adopts the
 * reported date range, then either draws the chart from the in-memory store or shows an error page
 * with a retry button. Gestures, refresh and the callbacks from the add-entry and tabular
 * fragments all call startChartDownload, which reads the shared date range, group ids and chart
 * ids held in fields.
 */
package com.lanberel.healthpie.charts;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTBaseFragment;
import com.lanberel.healthpie.customviews.VerticalTextView;
import com.lanberel.healthpie.model.GetVitalChartsDataIS;
import com.lanberel.healthpie.model.MTAppLiveSingleton;
import com.lanberel.healthpie.model.MTCombinedChart;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.VitalChartsDataDbProxy;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the chart's gesture listener, so double taps open the add-entry dialog and horizontal
 * flings page the date window. It also implements both child-fragment callbacks, so any edit made
 * there triggers a reload.
 */
public abstract class VitalChartsBaseFragment extends MTBaseFragment
        implements OnChartGestureListener,
                   AddChartEntryFragment.UpdateHostOnChartEntry,
                   VitalTabularViewFragment.OnChartEntryChangeListner {
    final protected String                TAG                          = "MTCHARTSBASEFRAGMENT";

    protected View                        contentWindow;
    protected String                      currentUidInView, chartTypeExtraParamArg;
    protected ProgressDialog              progressDialog;
    /**
     * Computed once when the instance is created, in the same yyyy-MM-dd form as
     * currentDisplayToDate, so onChartFling can compare the two strings directly.
     */
    private String                        todayDate                    = Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(), "yyyy-MM-dd");
    /**
     * Both stay null until the first matching broadcast fills them, so the very first request
     * carries null dates.
     */
    protected String                      currentDisplayFromDate       = null, currentDisplayToDate = null; // Dates must be provided in "yyyy-MM-dd" format.
    protected String                      userUnit                     = null, chartDefaultUnit = null;
    /**
     * chartVids goes to the service and its length is the series count handed to the chart.
     * chartVids_long goes to the child fragments, and its length decides whether a tapped value is
     * prefilled.
     */
    protected String[]                    chartVids                    = null;
    protected long[]                      chartVids_long               = null;
    protected HashMap<Long, Boolean>      toBeDownloadedChartNames     = new HashMap<Long, Boolean>();
    protected String                      chartGroupVid                = "";
    protected String                      chartGroupTopVid             = "";
    protected String                      chartDisplayName             = null, groupDisplayName = null;
    /**
     * Handed unchanged to the chart, the add-entry dialog and the tabular view, so all three work
     * from the same unit choices.
     */
    protected Bundle                      unitOptions                  = new Bundle();
    private ArrayList<Long>               sortedYValueDates            = new ArrayList<Long>();
    private CombinedChart                 combinedChart                = null;
    private CombinedData                  combinedData                 = null;
    /**
     * Defaults to 1.0 but is replaced from getMultFactor in onCreateView before the first request.
     * It is then sent with every request and to the tabular view.
     */
    private Float                         multFactor                   = 1.0F;
    private String                        actionCmd                    = "";

    /**
     * Receives every chart-data broadcast in the app; the group check below is what limits it to
     * this fragment's chart.
     */
    private BroadcastReceiver onChartDataDownloadReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The request_log bundle echoes the request, with the group id, the resolved date
            // window, the y range and a failure flag.
            Bundle log = intent.getBundleExtra("request_log");
            int status = intent.getIntExtra("request_status", 0);
            String downloadEntityId = log.getString("group_chart_vid");
            float [] displayYRange = log.getFloatArray("display_y_range");
            Boolean downloadUnsuccessful = log.getBoolean("download_failed");
            Log.v(TAG, "Got download url response");
            // Ignores broadcasts whose group id is missing, empty or belongs to another chart, so
            // several chart fragments can share one action.
            if (downloadEntityId != null && !downloadEntityId.equals("") && downloadEntityId.equals(chartGroupVid)) {
                // The fragment never shifts these dates itself; it adopts whatever range the
                // result reports, which is how a fling ends up moving the window.
                currentDisplayFromDate = log.getString("current_display_from_date");
                currentDisplayToDate = log.getString("current_display_to_date");
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Checked apart from status, so a sync failure can still be followed by a chart
                // drawn from stored data when status is 1.
                if (downloadUnsuccessful) {
                    Toast.makeText(baseActivity, R.string.tst_chart_data_sync_failed, Toast.LENGTH_SHORT).show();
                }
                // The status falls back to 0 when the extra is missing, so such a broadcast is
                // handled as an error. Values other than 1, -1 and 0 only dismiss the dialog and
                // leave the view as it was.
                if ( status == 1) {
                    loadChart(downloadEntityId, displayYRange);
                }
                else if (status == -1)
                {
                    turnOnErrorPage(R.string.no_internet_error_loading_string, progressDialog);
                    // Re-attaches the retry listener each time the error page is shown; the retry
                    // forces a fresh download.
                    retryOnClick();
                }
                else if (status == 0)
                {
                    turnOnErrorPage(R.string.error_loading_retry_string, progressDialog);
                    retryOnClick();
                    MTErrorHandler.reportError(TAG, "Vital charts download causing error");
                }
            }
        }
    };

    /**
     * Text for the vertical left-axis label, read once in onCreateView.
     */
    abstract protected String getYAxisLabel();
    /**
     * Read once in onCreateView into multFactor, before the first request is built.
     */
    abstract protected Float getMultFactor();
    private void registerBroadcastReceiverListener()
    {
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(currentContext);
        IntentFilter intentFilter = new IntentFilter("com.lanberel.healthpie.broadcast.chartdata");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        bManager.registerReceiver(onChartDataDownloadReceiver, intentFilter);
    }
    /**
     * Uses the same flag pair as fling paging but with no direction, so the current window is
     * reloaded after an entry change.
     */
    @Override
    public void chartDataUpdated()
    {
        startChartDownload(GetVitalChartsDataIS.FORCE_DOWNLOAD_FALSE, GetVitalChartsDataIS.DONOT_FORCE_DOWNLOAD_TRUE, null);
    }
    @Override
    public void chartDataEntryUpdated()
    {
        startChartDownload(GetVitalChartsDataIS.FORCE_DOWNLOAD_FALSE, GetVitalChartsDataIS.DONOT_FORCE_DOWNLOAD_TRUE, null);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The instance survives configuration changes, so the date window, ids and actionCmd held
        // in fields carry over.
        setRetainInstance(true);
        contentWindow = inflater.inflate(R.layout.combinedchartsingle, container, false);
        // Load passed info
        Bundle args = getArguments();
        // getArguments must return a bundle here; a fragment created without arguments fails on
        // this line.
        currentUidInView = args.getString("uid");
        // actionCmd is null when the argument is absent, and loadChart then treats it as no command;
        // the value "aentry" opens the add entry dialog once after the first load.
        actionCmd = args.getString("action_command");
        VerticalTextView chartMainTitle = (VerticalTextView) contentWindow.findViewById(R.id.left_axis_label_tv);
        chartMainTitle.setText(getYAxisLabel());
        // Must run before the request below, because startChartDownload copies multFactor into the
        // intent.
        multFactor = getMultFactor();
        // Load or Download data
        startChartDownload(GetVitalChartsDataIS.FORCE_DOWNLOAD_FALSE, GetVitalChartsDataIS.DONOT_FORCE_DOWNLOAD_FALSE, null);
        return contentWindow;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The receiver is live only while resumed, so a result delivered while paused is not
        // received and the dialog is left for onStop to close.
        registerBroadcastReceiverListener();
    }
    @Override
    public void onPause()
    {
        super.onPause();
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(currentContext);
        bManager.unregisterReceiver(onChartDataDownloadReceiver);
    }
    @Override
    public void onStop()
    {
        // Closes the progress dialog before the activity window stops, so a load still in flight
        // does not leave it showing.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        super.onStop();
    }
    protected void retryOnClick() {
        Button turnRefreshOn = (Button) contentWindow.findViewById(R.id.mt_error_retry_button);
        turnRefreshOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnOffErrorPage();
                startChartDownload(GetVitalChartsDataIS.FORCE_DOWNLOAD_TRUE, GetVitalChartsDataIS.DONOT_FORCE_DOWNLOAD_FALSE, null);
            }
        });
    }
    /**
     * Same forced request as the retry button, but without touching the error page.
     */
    protected void refreshData() {
        startChartDownload(GetVitalChartsDataIS.FORCE_DOWNLOAD_TRUE, GetVitalChartsDataIS.DONOT_FORCE_DOWNLOAD_FALSE, null);
    }
    protected void addEntryDialog(MotionEvent e) {
        addEntryDialog(e, false);
    }
    /**
     * show_add_entry_dialog is passed through as the prompt argument. loadChart sets it to true
     * and the gesture path sets it to false.
     */
    protected void addEntryDialog(MotionEvent e, boolean show_add_entry_dialog) {
        Bundle args1 = new Bundle();
        String entryValue = null, entryDate = null;
        if (combinedChart != null) {
            MTCombinedChart.ChartPoint cP = MTCombinedChart.getClickLocation(combinedChart, e, currentDisplayFromDate, MTCombinedChart.X_DATE);
            entryValue = cP.yValue;
            entryDate = cP.xValue;
        }
        // A missing value or one that parses to zero, such as a tap on the baseline giving "0",
        // becomes empty, so the dialog never prefills a zero reading.
        if (entryValue == null || Utils.getStringToFloat(entryValue) == 0) {
            entryValue = "";
        }
        // The fallback is today's date in dd/MM/yyyy, a different form from the yyyy-MM-dd display
        // range.
        args1.putString("entry_date", (entryDate == null ) ? Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(), "dd/MM/yyyy") : entryDate);
        args1.putString("chart_group_display_name", groupDisplayName);
        args1.putLongArray("chart_vids", chartVids_long);
        args1.putString("uid", currentUidInView);
        args1.putString("svr_chart_type", chartTypeExtraParamArg);
        args1.putBoolean("prompt", show_add_entry_dialog);
        // Only a single-series chart prefills the tapped value. With two chart ids, for example,
        // the y position cannot be tied to one series, so the field starts empty.
        if (chartVids_long.length == 1) {
            args1.putString("entry_value", entryValue);
        } else {
            args1.putString("entry_value", "");
        }
        args1.putString("entry_value_unit", userUnit);
        args1.putString("default_unit", chartDefaultUnit);
        args1.putBundle("unit_options", unitOptions);

        AddChartEntryFragment mtAddChartEntryFragment = new AddChartEntryFragment();
        mtAddChartEntryFragment.setArguments(args1);
        mtAddChartEntryFragment.setUpdateHostOnChartEntryListener(this);
        FragmentManager fragmentManager = baseActivity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Added by tag with no container, so it is not placed inside this fragment's layout.
        fragmentTransaction.add(mtAddChartEntryFragment, "addentry_chart");
        fragmentTransaction.commit();
    }
    /**
     * Passes the current date window and multiplier, so the table covers the same range and
     * scaling as the chart on screen.
     */
    protected void showTabularView()
    {
        Bundle args1 = new Bundle();
        args1.putString("chart_group_display_name", groupDisplayName);
        args1.putLongArray("chart_vids", chartVids_long);
        args1.putString("uid", currentUidInView);
        args1.putString("entry_value_unit", userUnit);
        args1.putString("default_unit", chartDefaultUnit);
        args1.putBundle("unit_options", unitOptions);
        args1.putString("from_date", currentDisplayFromDate);
        args1.putString("to_date", currentDisplayToDate);
        args1.putFloat("mult_factor", multFactor);

        VitalTabularViewFragment vitalTabularViewFragment = new VitalTabularViewFragment();
        vitalTabularViewFragment.setArguments(args1);
        vitalTabularViewFragment.setOnChartEntryChangeListener(this);
        FragmentManager fragmentManager = baseActivity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(vitalTabularViewFragment, "editdeleteentry_chart");
        fragmentTransaction.commit();
    }
    private void loadChart(final String groupVid, float[] displayYRange) {
        // Looked up through the activity rather than contentWindow, and refreshed on every load.
        combinedChart = (CombinedChart) baseActivity.findViewById(R.id.single_combined_chart);
        // Makes the chart visible again, which undoes what turnOnErrorPage hid. turnOffErrorPage
        // alone leaves the chart hidden until this runs.
        contentWindow.findViewById(R.id.chart_scrollview_container).setVisibility(View.VISIBLE);
        contentWindow.findViewById(R.id.combinedchart_single_chart_container).setVisibility(View.VISIBLE);
        TextView bottomAxisLabelTv = (TextView) contentWindow.findViewById(R.id.top_axis_label_tv);
        String startDisplayDate = Utils.getDisplayFormatDate(currentDisplayFromDate);
        String endDisplayDate = Utils.getDisplayFormatDate(currentDisplayToDate);
        // If either date cannot be put into display form, the raw yyyy-MM-dd strings are shown
        // instead.
        if (startDisplayDate != null && !startDisplayDate.equals("") && endDisplayDate != null && !endDisplayDate.equals(""))
        {
            bottomAxisLabelTv.setText("Date (" + startDisplayDate + " to " + endDisplayDate + ")");
        }
        else
        {
            bottomAxisLabelTv.setText("Date (" + currentDisplayFromDate + " to " + currentDisplayToDate + ")");
        }
        //Get data for the vital chart and display chart
        combinedData = MTAppLiveSingleton.TempMemory.getCombinedData(groupVid);
        // Draws from the combined data cached in memory under this group id, not from the
        // broadcast itself.
        MTCombinedChart.showCombinedChart(baseActivity, chartDisplayName, this, combinedChart, combinedData, chartVids.length, displayYRange, unitOptions, userUnit);
        //Check if data of chart available in db.
        Long chartRowCount = VitalChartsDataDbProxy.getVitalChartDataCountForVidNUid(chartGroupTopVid, currentUidInView);
        //Open the add entry dialog if no data exists or an add entry action was requested
        if (chartRowCount == 0 || "aentry".equals(actionCmd)) {
            addEntryDialog(null, true);
            // Clearing only stops a repeat caused by the command. While the count stays 0, every
            // load still opens the dialog again.
            actionCmd = "";
        }
    }
    /**
     * moveBackInTime is null for plain loads and refreshes, so the extra is left out. Flings pass
     * true for earlier dates and false for later ones.
     */
    private void startChartDownload(Boolean forceDownload, Boolean doNotForceDownload, Boolean moveBackInTime)
    {
        // An already showing dialog is reused, so quick repeated calls such as several flings do
        // not stack dialogs.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = Utils.showProgressDialog(baseActivity, "", "Fetching chart data...");
        }
        Intent pdfReportDownloadUrlInfoServiceIntent = new Intent(currentContext, GetVitalChartsDataIS.class);
        pdfReportDownloadUrlInfoServiceIntent.putExtra("from_date", currentDisplayFromDate);
        pdfReportDownloadUrlInfoServiceIntent.putExtra("to_date", currentDisplayToDate);
        pdfReportDownloadUrlInfoServiceIntent.putExtra("group_chart_vid", chartGroupVid);
        pdfReportDownloadUrlInfoServiceIntent.putExtra("chart_vids", chartVids);
        pdfReportDownloadUrlInfoServiceIntent.putExtra("uid", currentUidInView);
        pdfReportDownloadUrlInfoServiceIntent.putExtra("force_download", forceDownload);
        pdfReportDownloadUrlInfoServiceIntent.putExtra("force_donot_download", doNotForceDownload);
        pdfReportDownloadUrlInfoServiceIntent.putExtra("mult_factor", multFactor);

        if (moveBackInTime != null)
        {
            pdfReportDownloadUrlInfoServiceIntent.putExtra("move_back_in_time", moveBackInTime);
        }
        // Queues the work; the result arrives later through onChartDataDownloadReceiver, not as a
        // return value.
        GetVitalChartsDataIS.enqueueWork(baseActivity, pdfReportDownloadUrlInfoServiceIntent);
    }
    /**
     * Hides the chart and its scroll container and shows the message from res. It also dismisses
     * the given dialog, which lets the receiver call it after its own dismissal without harm.
     */
    public void turnOnErrorPage(int res, ProgressDialog mtProgressDialog)
    {
        LinearLayout chartContainer = (LinearLayout) contentWindow.findViewById(R.id.combinedchart_single_chart_container);
        ScrollView scrollView = (ScrollView) contentWindow.findViewById(R.id.chart_scrollview_container);
        if (chartContainer != null)
        {
            chartContainer.setVisibility(View.GONE);
        }
        if (scrollView != null)
        {
            scrollView.setVisibility(View.GONE);
        }
        contentWindow.findViewById(R.id.mt_error_page_container).setVisibility(View.VISIBLE);
        ((TextView)contentWindow.findViewById(R.id.mt_error_tv)).setText(getResources().getString(res));
        contentWindow.findViewById(R.id.mt_error_page_container).invalidate();
        if (mtProgressDialog != null && mtProgressDialog.isShowing()) {
            mtProgressDialog.dismiss();
        }
    }
    /**
     * Leaves the chart hidden; it reappears only when a later successful load reaches loadChart.
     */
    public void turnOffErrorPage()
    {
        contentWindow.findViewById(R.id.mt_error_page_container).setVisibility(View.GONE);
        ((TextView)contentWindow.findViewById(R.id.mt_error_tv)).setText("");
    }
    @Override
    public void onChartLongPressed(MotionEvent me) {
        Log.i(TAG, "Chart longpressed.");
    }
    @Override
    public void onChartDoubleTapped(MotionEvent me) {
        Log.i(TAG, "Chart double-tapped. x=" + me.getX() + " y=" + me.getY());
        // Takes the one-argument overload, so the prompt flag is false and the dialog opens with
        // the tapped date and value.
        addEntryDialog(me);
    }
    @Override
    public void onChartSingleTapped(MotionEvent me) {

    }
    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
        Log.i(TAG, "Chart flinged. VeloX: " + velocityX + ", VeloY: " + velocityY);
        String currentStartDate = currentDisplayFromDate;
        String currentEndDate = currentDisplayToDate;
        // Only flings faster than 1500 in either direction page the chart; slower ones are
        // ignored. A negative velocityX asks for later dates, but not when the window already ends
        // on todayDate.
        if (velocityX < -1500) {  // Move chart in future direction
            if (!currentEndDate.equals(todayDate)) {
                startChartDownload(GetVitalChartsDataIS.FORCE_DOWNLOAD_FALSE, GetVitalChartsDataIS.DONOT_FORCE_DOWNLOAD_TRUE, GetVitalChartsDataIS.MOVE_BACK_IN_TIME_FALSE);
            }
        } else if (velocityX > 1500) {  // Move chart in past direction
            startChartDownload(GetVitalChartsDataIS.FORCE_DOWNLOAD_FALSE, GetVitalChartsDataIS.DONOT_FORCE_DOWNLOAD_TRUE, GetVitalChartsDataIS.MOVE_BACK_IN_TIME_TRUE);
        }
    }
    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

    }
    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {

    }
}
