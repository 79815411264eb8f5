/*
 * Shows a user's stored readings for one or more vital charts as a table inside a dialog, with
 * edit and delete buttons on each row. onCreate copies the caller's arguments into fields.
 * onCreateDialog inflates the layout, wires the close button, builds the dialog and then fills the
 * table through setUpContentWindow, which renders each reading with updateItemWindowContent. Row
 * buttons carry the reading's database id and open an edit or delete dialog that reports back
 * here; this fragment then refreshes or hides the matching row, found by its view tag, and records
 * that data changed. On close, the outer listener is told about changes only if any occurred.
 */
package com.lanberel.healthpie.charts;

import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTDialogFragment;
import com.lanberel.healthpie.model.MTCharts;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.VitalChartsDataDbProxy;
import com.lanberel.healthpie.model.greenadogen.VitalChartData;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Serves as the listener for both child dialogs it opens, so their callbacks arrive in
 * chartDataEntryUpdated(long) and chartDataEntryDeleted.
 */
public class VitalTabularViewFragment extends MTDialogFragment implements EditChartEntryFragment.OnChartEntryChangeListner, DeleteChartEntryFragment.OnChartEntryDeleteListner  {
	private static final String TAG = "MTTABULARVITALFRAG";
	
	private View contentWindow;
	private Dialog dialog;
	
	private String uid_arg;
	private String chartGroupDisplayName_arg;
	/**
	 * Vital ids to show. Its length picks the layout: more than one id groups rows by date under a
	 * single header, while exactly one gives a header with rows labelled by date.
	 */
	private long[] chartNames_arg;
	private String entryValueUnit_arg;
	private String chartDefaultUNit_arg = null;;
	private Bundle unitOptions_arg = null;;
	/**
	 * Expected as yyyy-MM-dd, since setUpContentWindow appends a time and parses the result with
	 * that pattern.
	 */
	private String fromDate_arg;
	private String toDate_arg;
	/**
	 * Multiplier applied to each stored value before it is displayed; onCreate replaces this
	 * initial 1 with the mult_factor argument.
	 */
	private Float multFactor = (float)1;
	
	private HashMap<Long, EditText> entryValueETList = new HashMap<Long, EditText>();
	
	private EditText entryDateET;
	
	/**
	 * Each row layout is tagged with this prefix plus its reading's id, which lets the
	 * child-dialog callbacks find the row with findViewWithTag.
	 */
	private String readingItemWindowTagPrefix = "reading_item_window_ll_"; 
	
	/**
	 * Set by either child-dialog callback and read only when the close button is pressed.
	 */
	private Boolean chartDataChanged = false;
	private OnChartEntryChangeListner onChartEntryChangeListener = null;
	
	/**
	 * Callback for this fragment's owner, fired at most once, on close, if any entry was edited or
	 * deleted; it is not fired per change.
	 */
	public interface OnChartEntryChangeListner {
		public void chartDataEntryUpdated();
	}

	public void setOnChartEntryChangeListener(OnChartEntryChangeListner li) {
		this.onChartEntryChangeListener = li;
	}
	
	private View.OnClickListener editCliCkListener = new View.OnClickListener() {
        public void onClick(View v) {

        	// The reading id comes from the tag set in updateItemWindowContent; a button without
        	// that tag does nothing.
        	Long contentCdId = (Long) v.getTag(R.id.vital_chart_data_db_id);
        	
        	if (contentCdId != null) {
        		showEditEntryDialog(contentCdId);
	        }
         }
    };
    
    
	private View.OnClickListener deleteCliCkListener = new View.OnClickListener() {
        public void onClick(View v) {

        	Long contentCdId = (Long) v.getTag(R.id.vital_chart_data_db_id);
        	
        	if (contentCdId != null) {
        		showDeleteEntryDialog(contentCdId);
	        }
         }
    };
    
    
	@Override
	public void chartDataEntryUpdated(long cdId) {
		// Needs contentWindow, so this works only after onCreateDialog has inflated it. The
		// reading is reloaded from the database so the row shows the saved value.
		LinearLayout parentView = (LinearLayout) contentWindow.findViewWithTag(readingItemWindowTagPrefix + cdId);
		
		VitalChartData vcd = VitalChartsDataDbProxy.getVitalChartDataForId(cdId);
		
		if (parentView != null && vcd != null) {
			// Rebuilds the label the way setUpContentWindow chose it: the chart name when several
			// charts are listed, otherwise the reading's date converted from yyyyMMddHHmmss to
			// dd/MM/yyyy.
			updateItemWindowContent(parentView, vcd, ((chartNames_arg.length > 1) ? (MTCharts.getChartName(Utils.getStringToLong(vcd.getSvr_vital_id()))) : (Utils.convertDateTimeFormat("" + vcd.getDatetime(), "yyyyMMddHHmmss", "dd/MM/yyyy"))));
		}
		
		// Marked as changed even when no row was found, so the owner is still notified on close.
		chartDataChanged = true;
	}


	@Override
	public void chartDataEntryDeleted(long cdId) {
		LinearLayout parentView = (LinearLayout) contentWindow.findViewWithTag(readingItemWindowTagPrefix + cdId);
		
		if (parentView != null) {
			// The row is hidden rather than removed, so any date header above it stays visible
			// even if it no longer has visible rows.
			parentView.setVisibility(View.GONE);
		}

		chartDataChanged = true;
	}

	
    private void setUpContentWindow() {
    	LinearLayout vitalReadingsList = (LinearLayout) contentWindow.findViewById(R.id.vital_tabular_container);
    	LinearLayout header = null;
		TextView headerText = null;
		TextView descText = null;
		
		// Turns the yyyy-MM-dd range into 14-digit yyyyMMddHHmmss numbers that cover whole days:
		// the start gets 000000 appended and the end 235959, so a reading at any time on the last
		// day is still below toDate.
		Long fromDate = Utils.getStringToLong(Utils.convertDateTimeFormat(fromDate_arg + " 00:00:00", "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss"));
		Long toDate = Utils.getStringToLong(Utils.convertDateTimeFormat(toDate_arg + " 23:59:59", "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss"));
		
		// Total reading count across all listed charts for this user. Above 40, both layouts show
		// only the chosen date range instead of everything; for example, two charts with 25 and 20
		// readings give 45, so the range filter applies.
		long entriesSize = 0;
		Bundle nameMap = new Bundle();
		
		for (long vitalId : chartNames_arg) {
			entriesSize += VitalChartsDataDbProxy.getVitalChartDataCountForVidNUid(""+(vitalId), uid_arg);
			// Maps each id, as a string, to its chart name; the multi-chart branch looks up this
			// map to label its rows.
			nameMap.putString(""+vitalId, MTCharts.getChartName(vitalId));
		}
		
		// With several charts there is one top header, named after the first id's display name,
		// followed by the readings of all charts grouped by date.
		if (chartNames_arg.length > 1) {
			header = (LinearLayout) baseActivity.getLayoutInflater().inflate(R.layout.vital_tabular_header_item, null);
			headerText = (TextView) header.findViewById(R.id.vital_tabular_header_item_header_tv);
			descText = (TextView) header.findViewById(R.id.vital_tabular_header_item_desc_tv);
			descText.setVisibility(View.GONE);
	        
			String hText = MTCharts.getChartDisplayName(chartNames_arg[0]);
			
	        LinkedHashMap<String, LinkedHashMap<String, VitalChartData>>  chartListMap = null;
    		
    		//Sort the data by the date 
			if (entriesSize > 40) {
				chartListMap = MTCharts.getSortedDESCValuesByDateTime(chartNames_arg, uid_arg, fromDate, toDate);
				hText += " " + getString(R.string.readingsText) + " (" + entryValueUnit_arg + ") : " + fromDate_arg + " To " + toDate_arg;
				
				headerText.setText(hText);
				if (chartListMap.size() == 0) {
					descText.setVisibility(View.VISIBLE);
					descText.setText(getString(R.string.vital_no_readings) + " " + getString(R.string.vital_select_different_date));
				}
			} else { 
				// At 40 or fewer readings the span 0 to Long.MAX_VALUE is passed, so every reading
				// is listed whatever dates were chosen.
				chartListMap = MTCharts.getSortedDESCValuesByDateTime(chartNames_arg, uid_arg, 0L, Long.MAX_VALUE);
				hText += " " + getString(R.string.readingsText) + " (" + entryValueUnit_arg + ")";
				
				headerText.setText(hText);
				if (chartListMap.size() == 0) {
					descText.setVisibility(View.VISIBLE);
					descText.setText(getString(R.string.vital_no_readings));
				}
			}
			
			vitalReadingsList.addView(header);
			// Each outer key is a date and gets its own header row. The inner map holds that
			// date's readings, whose keys are resolved to chart names through nameMap, and rows
			// follow the order the sort returned.
			for (String date : chartListMap.keySet()) {
				header = (LinearLayout) baseActivity.getLayoutInflater().inflate(R.layout.vital_tabular_header_item, null);
				headerText = (TextView) header.findViewById(R.id.vital_tabular_header_item_header_tv);
				descText = (TextView) header.findViewById(R.id.vital_tabular_header_item_desc_tv);
				descText.setVisibility(View.GONE);
				
				headerText.setText(date);
				vitalReadingsList.addView(header);
				
				LinkedHashMap<String, VitalChartData> dateDataEntries = chartListMap.get(date);
				LinearLayout row;
				for (String vName : dateDataEntries.keySet()) {
					VitalChartData vitalChartData = dateDataEntries.get(vName);
					row = updateItemWindowContent((LinearLayout) baseActivity.getLayoutInflater().inflate(R.layout.vital_tabular_item, null), vitalChartData, nameMap.getString(vName));
					vitalReadingsList.addView(row);
				}
			}
		} else {
			LinearLayout row;
			List<VitalChartData> chartData;
			String hText;
			// This branch has at most one id, so the loop builds at most one header followed by
			// that chart's readings, each labelled with its date.
			for (long vId : chartNames_arg) {
				hText = MTCharts.getChartName(vId);
				
				header = (LinearLayout) baseActivity.getLayoutInflater().inflate(R.layout.vital_tabular_header_item, null);
				headerText = (TextView) header.findViewById(R.id.vital_tabular_header_item_header_tv);
				descText = (TextView) header.findViewById(R.id.vital_tabular_header_item_desc_tv);
				descText.setVisibility(View.GONE);
				
				//query by the date
				if (entriesSize > 40) {
					// Over 40 readings only the chosen range is queried, and the header shows the
					// range.
					chartData = VitalChartsDataDbProxy.getVitalChartDataOrderedDESCByDateTime(""+vId, uid_arg, fromDate, toDate);
		        	hText += " " + getString(R.string.readingsText) + " (" + entryValueUnit_arg + ") : " + fromDate_arg + " To " + toDate_arg;
		        	
                    headerText.setText(hText);
                    if (chartData.size() == 0) {
        				descText.setVisibility(View.VISIBLE);
        				descText.setText(getString(R.string.vital_no_readings) + " " + getString(R.string.vital_select_different_date));
        			}
				} else { 
					chartData = VitalChartsDataDbProxy.getAllVitalChartDataOrderedDESCByDateTime(""+vId, uid_arg);
                	hText += " " + getString(R.string.readingsText) + " (" + entryValueUnit_arg + ")";
                	
                    headerText.setText(hText);
                    if (chartData.size() == 0) {
        				descText.setVisibility(View.VISIBLE);
        				descText.setText(getString(R.string.vital_no_readings));
        			}
				}
				
				vitalReadingsList.addView(header);
								
				for (VitalChartData vitalChartData: chartData) {
					row = updateItemWindowContent((LinearLayout) baseActivity.getLayoutInflater().inflate(R.layout.vital_tabular_item, null), vitalChartData, Utils.convertDateTimeFormat("" + vitalChartData.getDatetime(), "yyyyMMddHHmmss", "dd/MM/yyyy"));
					
				    vitalReadingsList.addView(row);
				}
			}
		}
    }


	/**
	 * Fills one inflated row with its label and scaled value, stores the reading id on both
	 * buttons and tags the row so the callbacks can find it later. The parameter hides the field
	 * of the same name. It returns the same layout, so callers can add it directly, and
	 * chartDataEntryUpdated reuses it to refresh an existing row.
	 */
	private LinearLayout updateItemWindowContent(LinearLayout contentWindow, VitalChartData vitalChartData, String dateStr) {
    	TextView dateText = (TextView) contentWindow.findViewById(R.id.vital_date_tv);
    	TextView valueText = (TextView) contentWindow.findViewById(R.id.vital_value_tv);
    	
    	dateText.setText(dateStr);
    	// For example, a stored value of 5.0 with multFactor 2.0 displays as "10.0".
    	valueText.setText("" + (vitalChartData.getValue() * multFactor));
    	
    	ImageButton editButton = (ImageButton) contentWindow.findViewById(R.id.vital_edit_btn);
    	editButton.setTag(R.id.vital_chart_data_db_id, vitalChartData.getId());
    	editButton.setTag(R.id.parent_view, contentWindow);
    	editButton.setOnClickListener(editCliCkListener);
    	
    	ImageButton deleteButton = (ImageButton) contentWindow.findViewById(R.id.vital_delete_btn);
    	deleteButton.setTag(R.id.vital_chart_data_db_id, vitalChartData.getId());
    	deleteButton.setTag(R.id.parent_view, contentWindow);
    	deleteButton.setOnClickListener(deleteCliCkListener);
    	
    	contentWindow.setTag(readingItemWindowTagPrefix + vitalChartData.getId());
    	
		return contentWindow;
	}
    
   
	/**
	 * Opens the edit dialog as a tagged fragment through a transaction. It passes the unit details
	 * the dialog needs and registers this fragment, so the dialog's change callback reaches
	 * chartDataEntryUpdated(long).
	 */
	private void showEditEntryDialog(long cdId) {
    	Bundle args = new Bundle();
  	   	
  	  	args.putLong("vital_chart_data_id", cdId);
  	  	args.putString("chart_group_display_name", chartGroupDisplayName_arg);
  	  	args.putString("entry_value_unit", entryValueUnit_arg);
  	  	args.putString("default_unit", chartDefaultUNit_arg);
  	  	args.putBundle("unit_options", unitOptions_arg);
  	  	
  	 	EditChartEntryFragment editChartEntry = new EditChartEntryFragment();
  	 	
  	 	editChartEntry.setArguments(args);
  	 	editChartEntry.setOnChartEntryChangeListener(this);
  	 	FragmentTransaction transaction = baseActivity.getFragmentManager().beginTransaction();
		transaction.add(editChartEntry, "editentry_chart");
		transaction.commit();
    }
	
	
	/**
	 * The delete dialog gets only the id and unit; its callback reaches chartDataEntryDeleted.
	 */
	private void showDeleteEntryDialog(long cdId) {
    	Bundle args = new Bundle();
  	   	
  	  	args.putLong("vital_chart_data_id", cdId);
  	  	args.putString("entry_value_unit", entryValueUnit_arg);
  	  	
  	 	DeleteChartEntryFragment delChartEntry = new DeleteChartEntryFragment();
  	 	
  	 	delChartEntry.setArguments(args);
  	 	delChartEntry.setOnChartEntryChangeListener(this);
  	 	FragmentTransaction transaction = baseActivity.getFragmentManager().beginTransaction();
		transaction.add(delChartEntry, "editentry_chart");
		transaction.commit();
    }
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

        // getArguments must be non-null; every value the table needs is copied here before
        // onCreateDialog runs.
        Bundle args = getArguments();
  	  	
  	  	this.uid_arg = args.getString("uid");
  	  	this.chartGroupDisplayName_arg = args.getString("chart_group_display_name");
  	  	this.chartNames_arg = args.getLongArray("chart_vids");
  	  	this.entryValueUnit_arg = args.getString("entry_value_unit");
  	  	this.chartDefaultUNit_arg = args.getString("default_unit");
		this.unitOptions_arg = args.getBundle("unit_options");
  	  	this.fromDate_arg = args.getString("from_date");
  	  	this.toDate_arg = args.getString("to_date");
  	  	this.multFactor = args.getFloat("mult_factor");
    }


	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	//init the dialog layout
    	LayoutInflater i = getActivity().getLayoutInflater();
        // Inflated before the dialog is built and kept in the field, because setUpContentWindow
        // and both child-dialog callbacks search it for rows.
        contentWindow = i.inflate(R.layout.vital_tabular_view_fragment, null);
    	super.setViewParams("", contentWindow, null, 0);
    	super.setNoTitleBar();
    	super.getCurrentBuilder().setPositiveButton(R.string.closeText, new DialogInterface.OnClickListener() {
       		public void onClick(DialogInterface dialog, int id) {
       			// user touched the dialog's positive button
       			if (chartDataChanged && onChartEntryChangeListener != null) {
       				onChartEntryChangeListener.chartDataEntryUpdated();
       	    	}
            	dialog.cancel();
       		}
    	});
    	        
    	Utils.setGATrackerOnFragEnter(baseActivity, "vital_tabular_view_fr");
    	dialog = super.onCreateDialog(savedInstanceState);
        // The table is filled after the dialog is created; header and row views come from
        // baseActivity's inflater.
        setUpContentWindow();
        
        return dialog;
        
    }
	


}
