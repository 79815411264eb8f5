/*
 * Builds MPAndroidChart data for values plotted against calendar dates and applies it to a
 * combined (line, scatter, bar) or bubble chart. An instance is used in order: the date-range
 * setXValues turns a date span into one axis label per day, month, quarter or year, and records
 * which label index each yyyy-MM-dd date falls under. setYValues then maps each series' date-keyed
 * values onto those indexes, merges values that share an index, and appends a data set to the
 * CombinedData or BubbleData chosen by the constructor's chart type. The static show methods push
 * that data into a chart view with axis formatting. getMinMaxDisplayValueRange, getFromToDate and
 * parseMergedSortedYValueDates pick the visible value range and date window, using yyyyMMdd
 * numbers in which one year is 10000, and getClickLocation maps a highlighted index back to a
 * date.
 */
package com.lanberel.healthpie.model;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.github.mikephil.charting.charts.BubbleChart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.BubbleData;
import com.github.mikephil.charting.data.BubbleDataSet;
import com.github.mikephil.charting.data.BubbleEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;

public class MTCombinedChart {
	
	private static final String TAG = "MTCOMBINEDCHART";
	
	/**
	 * These set the granularity of x-axis labels built by setXValues and of steps in
	 * getClickLocation. The Y_LABEL_ and X_VALUE_ aliases below reuse the same four values, so an
	 * alias and its X_ counterpart compare equal.
	 */
	public static final Integer X_DATE = 1;
	public static final Integer X_MONTH = 2;
	public static final Integer X_QUARTER = 3;
	public static final Integer X_YEAR = 4;
	
	public static final Integer Y_LABEL_ASIS = X_DATE;
	public static final Integer Y_LABEL_UID = X_MONTH;
	public static final Integer Y_LABEL_CHART_NAME = X_QUARTER;
	public static final Integer Y_LABEL_CHART_DISPNAME = X_YEAR;
	public static final Integer X_VALUE_ASIS = Y_LABEL_ASIS;
	public static final Integer X_VALUE_DATE = Y_LABEL_UID;
		
	/**
	 * Becomes true only after the date-range setXValues completes; the list-based overload leaves
	 * it untouched.
	 */
	private Boolean xValuesSet = false;
	/**
	 * Counts data sets added by every setYValues call on this instance. It indexes the colors
	 * array, so a second call continues with the next color rather than restarting at the first.
	 */
	private Integer totalYDataSets = 0;
	
	/**
	 * These hold the smallest and largest merged y values seen by setYValues across all calls.
	 * maxDataValue starts at Float.MIN_VALUE, the same value getMinMaxDisplayValueRange checks
	 * for.
	 */
	private float minDataValue = Float.MAX_VALUE;
	private float maxDataValue = Float.MIN_VALUE;
	
	private CombinedChart combinedChart;
	private BubbleChart bubbleChart;
	
	private CombinedData combinedData;
	private BubbleData bubbleData;
	/**
	 * Decides whether labels go into bubbleData or combinedData, and is the chart type setYValues
	 * falls back to when it receives a negative one.
	 */
	private Integer chartType;
	
	private Bundle unitOptions = null;
	
	/**
	 * Maps yyyy-MM-dd to the index of the label that date falls under. The date-range setXValues
	 * fills it and setYValues reads it for X_VALUE_DATE; a date mapped to -1 came before the first
	 * label.
	 */
	private HashMap<String, Integer> dateToXIndex = new HashMap<String, Integer>();
	
	/**
	 * Result of getClickLocation: xValue is a dd/MM/yyyy date, and yValue is the rounded chart
	 * maximum or empty.
	 */
	public static class ChartPoint {
		public String xValue, yValue;
	}
	
	public MTCombinedChart(Integer chartType) {
		this.chartType = chartType;
	}
	
	public Boolean isXValuesSet(){
		return xValuesSet;
	}
	
	/**
	 * Uses the given labels directly without updating dateToXIndex or xValuesSet, so X_VALUE_DATE
	 * lookups in setYValues need the date-range overload instead.
	 */
	public void setXValues(ArrayList<String> xVals) {
		if ( this.chartType.equals(MTCharts.BUBBLECHART) )
			this.bubbleData = new BubbleData(xVals);
		else this.combinedData = new CombinedData(xVals);
	}
	
	public void setUnitOptions(Bundle options)
	{
		this.unitOptions = options;
	}
	
	/**
	 * When set_only_if_not_set is true and labels were already built, this returns true and does
	 * no work. Otherwise it parses both dates with date_format, keeps only their calendar day, and
	 * walks the days between them. On any exception it reports the dates and returns false.
	 */
	public synchronized Boolean setXValues(String from_date, String to_date, String date_format, Integer label_x_val_type, Integer hiddden_label_x_val_type, Boolean set_only_if_not_set){
		if ( set_only_if_not_set==true && xValuesSet==true ){			
		} else {
			Log.v(TAG, "Setting x values");
			try {
				Calendar c = null;
				
				Long start_time = Utils.getTimeInMillisFromDateTime(from_date, date_format);
				String year = Utils.getDateFromTimeStampInMillis(start_time, "yyyy");
				String month = Utils.getDateFromTimeStampInMillis(start_time, "MM");
				String day = Utils.getDateFromTimeStampInMillis(start_time, "dd");
				
				c = new GregorianCalendar( Utils.getStringtoInteger(year).intValue(), (Utils.getStringtoInteger(month).intValue()-1), Utils.getStringtoInteger(day).intValue() );				
				
				Long end_time = Utils.getTimeInMillisFromDateTime(to_date, date_format);
				String year2 = Utils.getDateFromTimeStampInMillis(end_time, "yyyy");
				String month2 = Utils.getDateFromTimeStampInMillis(end_time, "MM");
				String day2 = Utils.getDateFromTimeStampInMillis(end_time, "dd");
				
				Calendar lower_cal = new GregorianCalendar( Utils.getStringtoInteger(year2).intValue(), (Utils.getStringtoInteger(month2).intValue()-1), Utils.getStringtoInteger(day2).intValue());
				
				ArrayList<String> xVals = new ArrayList<String>();
				Integer year_short_val = Integer.MIN_VALUE;
				int year_prev_val = year_short_val;
				
				// start one day early, the loop advances the calendar before using it
				c.add(Calendar.DATE, -1);
				// Because the add comes first, the final pass lands on to_date, so both ends are
				// included. When to_date equals from_date only that day is processed, and an
				// earlier to_date gives no labels.
				while ( c.before(lower_cal) ) {
					c.add(Calendar.DATE, 1);
					
					Integer date_val = c.get(Calendar.DATE);
			        Integer month_val_num = c.get(Calendar.MONTH) + 1;
			        String month_val = "";
			        if ( month_val_num < 10 ) month_val = "0" + month_val_num;
			        else month_val = month_val_num + "";
			        
			        Integer year_val = c.get(Calendar.YEAR);
				    String month_name = MTProfiles.getMMtoMMM(month_val);
					if ( month_name.length() > 3 ) month_name = month_name.substring(0, 3);
			        
			        // X_DATE adds a label for every day and appends the two-digit year, such as
			        // '20, on the first day and whenever the year changes. The other types add a
			        // label only on the first day of a month, of a quarter's first month (1, 4, 7,
			        // 10), or of January. Days matching only the hidden type get an empty label,
			        // and the remaining days add nothing.
			        if ( label_x_val_type.equals(X_DATE) ) {
			        	year_short_val = year_val%100;
			        	if ( year_short_val != year_prev_val ){
			        		xVals.add(date_val + " " + month_name + "'" + year_short_val);
			        	} else xVals.add(date_val + " " + month_name);
					} else if ( label_x_val_type.equals(X_MONTH) && date_val == 1 ) {
						year_short_val = year_val%100;
						xVals.add(month_val_num + "/" + year_short_val);
					} else if ( label_x_val_type.equals(X_QUARTER) && date_val == 1 && ((month_val_num%3)==1) ) {
						year_short_val = year_val%100;
						xVals.add(month_name + "'" + year_short_val);
					} else if ( label_x_val_type.equals(X_YEAR) && date_val == 1 && month_val_num == 1 ) {
						xVals.add(year_val + "");
					} else if ( hiddden_label_x_val_type.equals(X_DATE) ) xVals.add("");
					else if ( hiddden_label_x_val_type.equals(X_MONTH) && date_val == 1 ) xVals.add("");
					else if ( hiddden_label_x_val_type.equals(X_QUARTER) && date_val == 1 && ((month_val_num%3)==1) ) xVals.add("");
					else if ( label_x_val_type.equals(X_YEAR) && date_val == 1 && month_val_num == 1 ) xVals.add("");
					
					String day_val = (date_val < 10 ? "0" + date_val : "" + date_val);
					// Maps the day to the last label added, so days that add no label share the
					// index of the label before them. Example with X_MONTH, a hidden type that
					// adds nothing, and a span from 2020-01-15 to 2020-03-10: the labels are 2/20
					// and 3/20, January days map to -1, February days to 0, and March days to 1.
					dateToXIndex.put(year_val + "-" + month_val + "-" + day_val, xVals.size()-1);
					
					year_prev_val = year_short_val;
			    }

			    // Replaces any earlier data object, so data sets added by previous setYValues
			    // calls are dropped.
			    if ( this.chartType.equals(MTCharts.BUBBLECHART) )
			    	this.bubbleData = new BubbleData(xVals);
			    else this.combinedData = new CombinedData(xVals);				
			} catch ( Exception e ) {
				e.printStackTrace();
				MTErrorHandler.reportError(TAG, "Could not parse dates and convert them to calendars from_date=" + from_date + ", to_date="+ to_date + ", date_format=" + date_format, e);
				xValuesSet = false;
				return xValuesSet;
			}
			xValuesSet = true;
		}
		
		return xValuesSet;
	}
	
	/**
	 * Adds one data set per key of yValues, where each inner map goes from an x key to a value.
	 * setXValues must run first, because a missing combinedData or bubbleData throws and the catch
	 * then returns false. For line, scatter and bar types the new sets are appended to those the
	 * combined data already holds, so repeated calls stack series on one chart.
	 */
	@SuppressWarnings("unchecked")
	public synchronized Boolean setYValues( LinkedHashMap<String, LinkedHashMap<String, Float>> yValues, String y_val_name, Integer y_label_type, Integer x_value_type, 
				int[] colors, Integer chart_type, Integer operation, Float value_multiplicand, Long chart_id ){
		
		// A negative chart_type means the type given to the constructor is used.
		if ( chart_type < 0 ) chart_type = this.chartType;
		
		try {
			LineData lineData = null;
			ScatterData scatterData = null;
			BarData barData = null;
			
			lineData = new LineData(); 
			LineData oldLineData = new LineData();
			scatterData = new ScatterData();
			ScatterData oldScatterData = new ScatterData();
			barData = new BarData(); 
			BarData oldBarData = new BarData();
			
			// Bubble sets are written straight into bubbleData, so only the combined types pick up
			// existing data objects to append to.
			if ( !chart_type.equals( MTCharts.BUBBLECHART ) ) {
				oldLineData = this.combinedData.getLineData();
				if ( oldLineData == null || oldLineData.getDataSetCount() == 0 )
					oldLineData = new LineData();
				lineData = oldLineData;
				oldScatterData = this.combinedData.getScatterData();
				if ( oldScatterData == null || oldScatterData.getDataSetCount() == 0 )
					oldScatterData = new ScatterData();
				scatterData = oldScatterData;
				oldBarData = this.combinedData.getBarData();
				if ( oldBarData == null || oldBarData.getDataSetCount() == 0 )
					oldBarData = new BarData(); 
				barData = oldBarData;
			}
			
			int y_index = 0;
			int this_color = Color.RED;
			for ( String key : yValues.keySet() )
			{
				Log.v(TAG, "Setting " + this.totalYDataSets + "th Y dataset");
				
				// The color is chosen by the running data set count; once colors runs out, the
				// previous color is reused, starting with red.
				if ( colors.length > this.totalYDataSets )
					this_color = colors[this.totalYDataSets];				
				
				LinkedHashMap<String, Float> yvals = yValues.get(key);
				
				// Series number starting at 1, used as the row of every bubble in this series.
				y_index += 1;
				
				HashMap<Integer, ArrayList<Float>> date_diff_to_entry1 = new HashMap<Integer, ArrayList<Float>>();				
				
				for ( String x_val_raw : yvals.keySet() ) {
					Float y_val = yvals.get(x_val_raw);
					
					String x_val_after = x_val_raw.trim();
					// Drops everything from the first whitespace, so a key such as 2020-02-03
					// 08:15 becomes 2020-02-03 and matches the dateToXIndex keys.
					String x_val = x_val_after.replaceAll("\\s.+", "");
					
					Float yvall = y_val * value_multiplicand;
					
					Integer x_index = -1;
					// X_VALUE_ASIS reads the key as the index itself, while X_VALUE_DATE looks it
					// up. With any other type x_index stays -1 and the value is dropped, as are
					// dates mapped to -1.
					if ( x_value_type.equals(X_VALUE_ASIS) ) {
						x_index = Utils.getStringtoInteger(x_val);
						if ( x_index == null ) {
							MTErrorHandler.reportError(TAG, "x val could not be converted into int. x_val=" + x_val + " in yValuesMap=" + yvals);
							continue;
						}
					} else if ( x_value_type.equals(X_VALUE_DATE) ) {
						if ( !dateToXIndex.containsKey(x_val) ) {
							MTErrorHandler.reportError(TAG, "could not find index for x_val=" + x_val);
							continue;
						} else x_index = dateToXIndex.get(x_val);
					}
					
					if ( x_index > -1 ) {
						// Values landing on the same index are collected together, for instance
						// several readings in one month when labels are monthly.
						if ( date_diff_to_entry1.containsKey(x_index) ) {
							ArrayList<Float> eachentry = date_diff_to_entry1.get(x_index);
							eachentry.add(yvall);
							date_diff_to_entry1.put(x_index, eachentry);
						} else date_diff_to_entry1.put( x_index, new ArrayList<Float>(Arrays.asList(yvall)) );
					}
				}
				
				ArrayList<Entry> yVals1 = new ArrayList<Entry>();
				ArrayList<BubbleEntry> yBubbleVals1 = new ArrayList<BubbleEntry>();
				ArrayList<BarEntry> barVals1 = new ArrayList<BarEntry>();
				
				// The TreeSet orders the indexes ascending so entries are added left to right, and
				// getArrayOperation combines each index's values according to operation.
				for ( Integer entry_date : new TreeSet<Integer>(date_diff_to_entry1.keySet()) ) {
					ArrayList<Float> yentry = date_diff_to_entry1.get(entry_date);
					Float final_y_val = Utils.getArrayOperation(yentry, operation);
							
					if ( chart_type.equals(MTCharts.BUBBLECHART) ){
						// Bubble size is capped at 10.
						if ( final_y_val > 10 ) yBubbleVals1.add(new BubbleEntry(entry_date, y_index, 10));
						else yBubbleVals1.add(new BubbleEntry(entry_date, y_index, final_y_val));
					} else if ( chart_type.equals(MTCharts.BARCHART) ) {
						barVals1.add(new BarEntry(final_y_val, entry_date));
					} else yVals1.add(new Entry(final_y_val, entry_date));
					
					// Tracked on the merged value, which already includes value_multiplicand.
					if ( final_y_val < minDataValue ) minDataValue = final_y_val;
					if ( final_y_val > maxDataValue ) maxDataValue = final_y_val;
				}
				
				String y_val_name_arr = key;
	    		// A non-empty y_val_name names every series in this call. Otherwise the label type
	    		// picks the raw key, the first name for a uid key, or the chart's name or display
	    		// name; an unknown type gives an empty name.
	    		if ( y_val_name!=null && !y_val_name.equals("") ) {
	    			y_val_name_arr = y_val_name;			
	    		} else if ( !y_label_type.equals(Y_LABEL_ASIS) ) { 
	    			if ( y_label_type.equals(Y_LABEL_UID)) y_val_name_arr = MTProfiles.getUidToFirstName(key);
	    			else if ( y_label_type.equals(Y_LABEL_CHART_NAME) ) y_val_name_arr = MTCharts.getChartName(chart_id);
	    			else if ( y_label_type.equals(Y_LABEL_CHART_DISPNAME) ) y_val_name_arr = MTCharts.getChartDisplayName(chart_id);
	    			else y_val_name_arr = "";
	    		}
	    		
	    		// A type that is none of the four builds no data set and does not advance
	    		// totalYDataSets.
	    		if ( chart_type.equals(MTCharts.SCATTERCHART) ) {
		        	ScatterDataSet set1;
					set1 = new ScatterDataSet(yVals1, y_val_name_arr);
			        set1.setColor(this_color);
			        scatterData.addDataSet(set1); 
			        this.totalYDataSets += 1;
			    }	    		
	    		else if ( chart_type.equals(MTCharts.LINECHART) ) {
		        	LineDataSet set1;
					set1 = new LineDataSet(yVals1, y_val_name_arr);
			        set1.setColor(this_color);
			        set1.setLineWidth(2f);
			        set1.setCircleColor(this_color);
			        lineData.addDataSet(set1);
			        this.totalYDataSets += 1;
		        } else if ( chart_type.equals(MTCharts.BUBBLECHART) ) {
		        	BubbleDataSet bubbleDataSet;
					bubbleDataSet = new BubbleDataSet(yBubbleVals1, y_val_name_arr);
			        bubbleDataSet.setColor(this_color);
			        bubbleDataSet.setHighLightColor(this_color);
			        bubbleDataSet.setVisible(true);
			        bubbleDataSet.setDrawValues(false);
			        this.bubbleData.addDataSet(bubbleDataSet);
			        this.totalYDataSets += 1;
		        } else if ( chart_type.equals(MTCharts.BARCHART) ) {
		        	BarDataSet barDataSet;
		        	barDataSet = new BarDataSet(barVals1, y_val_name_arr);
			        barDataSet.setColor(this_color);
			        barData.addDataSet(barDataSet);
			        this.totalYDataSets += 1;
		        }
			}	
			
			// The old sets are removed from the combined data before the updated object, which
			// holds both the old and the new sets, is set back.
			if ( chart_type.equals(MTCharts.SCATTERCHART) ) {
				if ( oldScatterData != null && oldScatterData.getDataSetCount() > 0 ) {
					for (ScatterDataSet oldDataSet : oldScatterData.getDataSets())
						this.combinedData.removeDataSet(oldDataSet);					
				}
				this.combinedData.setData(scatterData);
			} else if ( chart_type.equals(MTCharts.LINECHART) ) {
				if ( oldLineData != null && oldLineData.getDataSetCount() > 0 ) {
					for (LineDataSet oldDataSet : oldLineData.getDataSets())
						this.combinedData.removeDataSet(oldDataSet);					
				}
				this.combinedData.setData(lineData);
			} else if ( chart_type.equals(MTCharts.BUBBLECHART) ) {

			} else if ( chart_type.equals(MTCharts.BARCHART) ) {
				if ( oldBarData != null && oldBarData.getDataSetCount() > 0 ) {
					for (BarDataSet oldDataSet : oldBarData.getDataSets())
						this.combinedData.removeDataSet(oldDataSet);					
				}
				this.combinedData.setData(barData);
			}
			
		} catch ( Exception e ) {
			e.printStackTrace();
			MTErrorHandler.reportError(TAG, "Could not add data =" + yValues, e);
			return false;
		}
				
		return true;
	}
	
	public CombinedData getCombinedData() {
		return this.combinedData;
	}
	
	public BubbleData getBubbleData() {
		return this.bubbleData;
	}
	
	/**
	 * Sets the data, a white background and the description, hides both Y axes, and turns off
	 * double-tap zoom. The listener is attached only when given, and invalidate then triggers a
	 * redraw.
	 */
	public static void showBubbleChart( Activity parent, String chartDescription, OnChartGestureListener listener, BubbleChart bubbleChart, BubbleData bubbleData){
		bubbleChart.setData(bubbleData);
		bubbleChart.setBackgroundColor(parent.getResources().getColor(android.R.color.white));
		
		bubbleChart.getXAxis().setGridLineWidth(0.5f);
		bubbleChart.getAxisLeft().setEnabled(false);
		bubbleChart.setDescription(chartDescription);
		bubbleChart.setDescriptionTypeface(Typeface.DEFAULT_BOLD);
		bubbleChart.getAxisRight().setEnabled(false);
		bubbleChart.setDoubleTapToZoomEnabled(false);
		
		if ( listener != null )
			bubbleChart.setOnChartGestureListener(listener);
		
		bubbleChart.invalidate();
	}
	
	
	/**
	 * Does nothing when combinedChart is null. chartOptionsBundle must not be null, because its
	 * per-identifier bundle is read first.
	 */
	public static void showCombinedChart( Activity parent, String chartDescription, OnChartGestureListener listener, CombinedChart combinedChart, CombinedData combinedData, 
			int totalDataSets, float[] display_range, Bundle chartOptionsBundle,String identifier ){
		
		
		if ( combinedChart != null ) {
			int which_decimals = 1, y_axis_decimals;
			// prec_val sets the decimals on value labels, and prec_axis sets them on both Y axes,
			// defaulting to prec_val. Without an options bundle for identifier, both are 1.
			Bundle opt = chartOptionsBundle.getBundle(identifier);
			if ( opt!=null ) {
				which_decimals = opt.getInt("prec_val", 1);
				y_axis_decimals = opt.getInt("prec_axis", which_decimals);
			} else {
				y_axis_decimals = 1;
			}
			
			YAxis combinedChartLeftAxis = combinedChart.getAxisLeft();		
			YAxis combinedChartRightAxis = combinedChart.getAxisRight();
				
			combinedChartLeftAxis.setEnabled(true);
			combinedChartRightAxis.setEnabled(true);		
			combinedChartLeftAxis.setValueFormatter(new PrecisionValueFormatter(y_axis_decimals));
			combinedChartRightAxis.setValueFormatter(new PrecisionValueFormatter(y_axis_decimals));
			combinedChartLeftAxis.setStartAtZero(false);
			combinedChartRightAxis.setStartAtZero(false);
			
			// Only a two-element range fixes the axes; the empty array that
			// getMinMaxDisplayValueRange can return leaves them to the chart.
			if ( display_range.length == 2 ) {
				combinedChartLeftAxis.setAxisMinValue(display_range[0]);
				combinedChartLeftAxis.setAxisMaxValue(display_range[1]);
				combinedChartRightAxis.setAxisMinValue(display_range[0]);
				combinedChartRightAxis.setAxisMaxValue(display_range[1]);
			}
			
			combinedData.setValueFormatter(new PrecisionValueFormatter(which_decimals));
			combinedChart.setData(combinedData);
			
			combinedChart.setBackgroundColor(parent.getResources().getColor(android.R.color.white));
			
			combinedChart.getXAxis().setGridLineWidth(0.3f);
			combinedChartLeftAxis.setGridLineWidth(0.3f);
			
			combinedChart.setDescription(chartDescription);
			combinedChart.setDescriptionTypeface(Typeface.DEFAULT_BOLD);
			// The legend is shown only when more than one data set is plotted.
			if ( totalDataSets > 1 )
				combinedChart.getLegend().setEnabled(true);
			else combinedChart.getLegend().setEnabled(false);
			combinedChart.setDoubleTapToZoomEnabled(false);
			
			combinedChart.setHighlightEnabled(true);
			combinedChart.setHighlightIndicatorEnabled(true);	
			combinedChart.setHighlightPerDragEnabled(false);
		
			// Both callbacks are empty, so selecting a value only draws the highlight.
			combinedChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

				@Override
				public void onNothingSelected() {
				}

				@Override
				public void onValueSelected(Entry entry, int dataSetIndex, Highlight highlight) {
				}

			});
			
			if ( listener != null )
				combinedChart.setOnChartGestureListener(listener);
			
			combinedChart.invalidate();
		}
		
	}
	
	/**
	 * Turns the first highlighted x index into a date by adding index steps to from_date, read as
	 * yyyy-MM-dd. A step is one day for X_DATE, 30 days for X_MONTH, 120 for X_QUARTER and 365 for
	 * X_YEAR. Example: from_date 2020-01-01, index 3 and X_DATE give 04/01/2020. With a null event
	 * both fields stay null.
	 */
	public static ChartPoint getClickLocation(CombinedChart combinedChart, MotionEvent me, String from_date, Integer x_value_type ) {
		
		ChartPoint chartPoint = new ChartPoint();
		if ( me != null ) {
			String datex=null;
			Highlight[] highlight = combinedChart.getHighlighted();
			try {				
			    if( null != highlight && highlight.length > 0 ){
			    	Integer index = highlight[0].getXIndex();
					
					Long ftimeinms=Utils.getTimeInMillisFromDateTime(from_date,"yyyy-MM-dd");			// 	Passing the from date and format to convert in milliseconds
					if ( ftimeinms != null ) {		
						Long timeval = ftimeinms;
						
						if ( x_value_type.equals(MTCombinedChart.X_DATE) ) timeval = ftimeinms + (GetVitalChartsDataIS.oneDayIntervalInMillis*index);
						else if ( x_value_type.equals(MTCombinedChart.X_MONTH) ) timeval = ftimeinms + (30*GetVitalChartsDataIS.oneDayIntervalInMillis*index);
						else if ( x_value_type.equals(MTCombinedChart.X_QUARTER) ) timeval = ftimeinms + (30*4*GetVitalChartsDataIS.oneDayIntervalInMillis*index);
						else if ( x_value_type.equals(MTCombinedChart.X_YEAR) ) timeval = ftimeinms + (365*GetVitalChartsDataIS.oneDayIntervalInMillis*index);
						else timeval = System.currentTimeMillis();
						
						datex = Utils.getDateFromTimeStampInMillis(timeval, "dd/MM/yyyy");		//	Converting milliseconds to date format 
					}
			    }
			} catch ( Exception e ) { ; }
			// No highlight, an unknown x_value_type, a swallowed exception or an invalid result
			// all end with today's date.
			if ( datex != null ) {
				Boolean valid_time = Utils.isValidDateString(datex, "dd/MM/yyyy");		
				if ( !valid_time ) datex = Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(), "dd/MM/yyyy");
			} else datex = Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(), "dd/MM/yyyy");			//	Taking the current time if date parsing is unsuccessful
			chartPoint.xValue = datex;
	        
	        // yValue is the chart's overall maximum rounded to a whole number, not the value of
	        // the tapped entry.
	        Float ymax = combinedChart.getYMax();
	        if ( ymax == null || ymax.isNaN() ) chartPoint.yValue = "";
	        else chartPoint.yValue = Math.round(ymax) + "";		
		}
		
		return chartPoint;
	}
	
	/**
	 * Returns the label at index, or null when the index is out of range or the lookup throws.
	 */
	private static String getXIndexToDate(CombinedData combinedData, Integer index) {
		try {
			List<String> xVals = combinedData.getXVals();
			if ( xVals.size() > index )
				return xVals.get(index);
		} catch ( Exception e ) { ; }
		return null;
	}
	
	/**
	 * Formats with at least one integer digit, thousands grouping and exactly digits decimals,
	 * using the default locale's symbols. With digits 2, 1234.5 becomes 1,234.50; zero or fewer
	 * digits give no fraction.
	 */
	public static class PrecisionValueFormatter implements ValueFormatter {

	    private DecimalFormat mFormat;
	    public PrecisionValueFormatter(int digits) {
	    	if ( digits <= 0 )
	    		mFormat = new DecimalFormat("###,###,##0");  
	    	else {
	    		String precision = "";
	    		for ( int i=0; i<digits; i++ ) precision += "0";
	    		mFormat = new DecimalFormat("###,###,##0." + precision); 
	    	}
	    }
	    
	    @Override
	    public String getFormattedValue(float value) {
	        return mFormat.format(value);
	    }
	}
	
	/**
	 * Pads the data range so points sit inside the chart, then scales both ends by
	 * finalMultiplicand. Example with max 10 and min 6: diff is 4, the top is min(13, 18) = 13 and
	 * the bottom is max(0, 6 - 8) = 0, giving [0, 13]; max 60 and min 50 give [30, 78]. Of the
	 * remaining cases, both values zero or max equal to Float.MIN_VALUE give an unscaled [0, 10],
	 * and anything else gives an empty array.
	 */
	public static float[] getMinMaxDisplayValueRange(Float maxVal, Float minVal, float finalMultiplicand){
		Float diff = maxVal - minVal;
		
		if ( diff > 0 ) {
			Float chart_y_min = 0f;
	  		Float chart_y_max = Math.min(maxVal * 1.3f, maxVal + (diff*2));
	  		Float chart_y_lowest_min_bottom = Math.max(chart_y_min, minVal - (2*diff));
			
			return new float[] { finalMultiplicand * chart_y_lowest_min_bottom, finalMultiplicand * chart_y_max };
		} else if ( diff == 0 && maxVal != 0 ) {
			Float chart_y_max = maxVal * 1.2f;
			Float chart_y_min = minVal * 0.8f;			
			return new float[] { finalMultiplicand * chart_y_min, finalMultiplicand * chart_y_max };			
		} else if ( maxVal == Float.MIN_VALUE || ( maxVal == 0 && minVal == 0 ) )
			return new float[] { 0f, 10f };
		else return new float[] {};
	}
	
	/**
	 * Reads a JSON object whose members are series objects keyed by date-time strings, and returns
	 * every distinct date found as a yyyyMMdd number, latest first. Each date is also appended to
	 * details, which is created when null and may collect duplicates. Example: a holding
	 * 2020-01-02 10:00 and 2020-01-01, and b holding 2020-01-02, give [20200102, 20200101].
	 */
	public static ArrayList<Long> parseMergedSortedYValueDates( String yValuesMap, ArrayList<Long> details ) {
		if ( details == null ) details = new ArrayList<Long>();
		
		HashMap<String, LinkedHashMap<String, String>> y_values_raw = new HashMap<String, LinkedHashMap<String, String>>();
		
		try {
			JSONObject jsonObject = new JSONObject();
			// A null or empty string leaves an empty object, so the result is an empty list.
			if ( yValuesMap != null && !yValuesMap.equals("") ) jsonObject = new JSONObject( yValuesMap );
			
			Iterator<?> keys = jsonObject.keys();
			while ( keys.hasNext() ) {
				String y_val_name = (String) keys.next();								
				JSONObject inside_obj = null;
				// A member that is not an object is treated as an empty series.
				try {
					inside_obj = jsonObject.getJSONObject(y_val_name);
				} catch ( Exception e ){
					inside_obj = new JSONObject();
				}
				
				LinkedHashMap<Long, String> y_vals_local = new LinkedHashMap<Long, String>();
				Iterator<?> keys2 = inside_obj.keys();
				while ( keys2.hasNext() ) {
					String x_val_key = (String) keys2.next();
					String x_val = x_val_key.trim().replaceAll("\\s.+", "");
					String yvall = inside_obj.getString(x_val_key);
					Long dt_x_val = Utils.getStringToLong( Utils.convertDateTimeFormat(x_val, "yyyy-MM-dd", "yyyyMMdd") );
					
					// Keys that do not convert from yyyy-MM-dd are reported and skipped.
					if ( dt_x_val == null ) {
						MTErrorHandler.reportError(TAG, "Wrong date format=" + x_val + " in json=" + yValuesMap);
						continue;
					}
					
					y_vals_local.put(dt_x_val, yvall);
					details.add(dt_x_val);
				}
								
				// Sorting
				TreeSet<Long> yvalsSet = new TreeSet<Long>(y_vals_local.keySet());
				
				LinkedHashMap<String, String> y_vals = new LinkedHashMap<String, String>();
				for ( Long eachdate : yvalsSet.descendingSet() ) {
					String yval = y_vals_local.get(eachdate);
					y_vals.put( Utils.convertDateTimeFormat(eachdate+"", "yyyyMMdd", "yyyy-MM-dd"), yval);
				}
				y_values_raw.put(y_val_name, y_vals);
			}
		} catch ( Exception e ) { 
			e.printStackTrace();
			// Any other parse error returns an empty list, while details keeps the dates appended
			// before the failure.
			MTErrorHandler.reportError(TAG, "Could not parse data =" + yValuesMap, e);
			return new ArrayList<Long>();
		}
		
		// Sorting
		TreeSet<Long> date_arr_set_temp = new TreeSet<Long>(details);
		
		// descendingSet both removes duplicates and puts the latest date first.
		ArrayList<Long> date_arr_set = new ArrayList<Long>(date_arr_set_temp.descendingSet());
		
		LinkedHashMap<Long, Boolean> dateMapper = new LinkedHashMap<Long, Boolean>();
		for ( Long eachDate : date_arr_set )
			dateMapper.put(eachDate, true);
		
		return new ArrayList<Long>(dateMapper.keySet());
	}
	
	/**
	 * Chooses the start and end dates, as yyyy-MM-dd strings, for the charts of the given ids.
	 * Without a current window, it shows all data when the largest per-chart count is 2 to 40, and
	 * otherwise a one-year slot holding the latest data. With a window, move_back_in_time shifts
	 * it a year earlier or later. Subtracting 10000 from a yyyyMMdd number moves back one year,
	 * for example 20200315 to 20190315.
	 */
	public static String[] getFromToDate( String[] v_chart_ids, String from_date, String to_date, String date_format, Boolean move_back_in_time ) {
		// search across all v_chart_ids
		Long num_values = 0L;
		Long start_date = Long.MAX_VALUE;
		Long end_date = Long.MIN_VALUE;
		// Takes the earliest start and the latest end over all charts, and the largest single
		// count rather than their sum; charts that return null are ignored.
		for ( String chart_vid : v_chart_ids ) {
			long[] date_count = VitalChartsDataDbProxy.getVitalChartDataMinMaxDateTimeNCount(chart_vid, date_format);
			if ( date_count != null ) {
				if ( date_count[0] < start_date ) start_date = date_count[0];
				if ( date_count[1] > end_date ) end_date = date_count[1];
				if ( date_count[2] > num_values ) num_values = date_count[2]; 
			}
		}
		
		String start_date_str = "";
		String end_date_str = "";		
		
		Long start_date_raw = start_date;
		// Scaled down by 1000000 so they can be compared with the yyyyMMdd numbers below;
		// start_date_raw keeps the unscaled start for the error report.
		start_date /= 1000000;
		end_date /= 1000000;
		
		// The default window runs from one year interval before today up to today.
		String most_recent_year = Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(),"yyyy-MM-dd");
		String most_recent_year_ymd = Utils.getDateFromTimeStampInMillis(System.currentTimeMillis()-GetVitalChartsDataIS.oneYearIntervalInMillis,"yyyy-MM-dd");
		
		Long end_time_default = Utils.getStringToLong( Utils.convertDateTimeFormat(most_recent_year, "yyyy-MM-dd", "yyyyMMdd") );
		Long start_time_default = Utils.getStringToLong( Utils.convertDateTimeFormat(most_recent_year_ymd, "yyyy-MM-dd", "yyyyMMdd") );
		
		if ( from_date != null && to_date != null && move_back_in_time != null ) {
			Long current_from_date_ymd = Utils.getStringToLong( Utils.convertDateTimeFormat(from_date, "yyyy-MM-dd", "yyyyMMdd") );
			Long current_to_date_ymd = Utils.getStringToLong( Utils.convertDateTimeFormat(to_date, "yyyy-MM-dd", "yyyyMMdd") );
			
			// The candidate window is the year before from_date. If the data ends inside it and
			// the count is 2 to 40, the whole data span is shown instead.
			if ( move_back_in_time ) {
				// it means go move backwards on the x axis and see if valid values can be displayed in that interval
				start_time_default = current_from_date_ymd - 10000L;
				if ( num_values >= 2 && num_values <= 40 && isValueInRange(start_time_default, current_from_date_ymd, start_date, end_date, move_back_in_time) ) {
					start_time_default = start_date;
					end_time_default = end_date;
				} else end_time_default = current_from_date_ymd;
			} else {
				// make start date go forward, which means to reduce from_date difference,
				Long new_from_date = current_from_date_ymd;
				Long new_to_date = current_to_date_ymd + 10000L;		// add 1 year
				// Moving forward, the window covers a full year after to_date if that year ends by
				// today. Otherwise it runs up to today when more than 2 days remain, and if not,
				// the end stays at to_date and the case is reported. When to_date is already at or
				// past today, the window stays as it is.
				if ( current_to_date_ymd < end_time_default ) {
					if ( new_to_date <= end_time_default ) {
						new_from_date = current_to_date_ymd;
						new_to_date = new_to_date;
					} else {
						if ( Utils.diffTwoDateTimesInDays(end_time_default+"", "yyyyMMdd", current_to_date_ymd+"", "yyyyMMdd") > 2 ) {
							new_from_date = current_to_date_ymd;
							new_to_date = end_time_default;
						} else {
							MTErrorHandler.reportError(TAG, "A case happening where only 2 days date range is forming - total_num_values=" + num_values + ", min_date" + start_date_raw + ", max_date" + end_date + ", current_from_date=" + from_date + ", current_to_date=" + to_date + ", chart_vid=" + v_chart_ids[0] + ", move_back_in_time=" + move_back_in_time);
							new_to_date = current_to_date_ymd;
						}
					}
				} else {
					new_to_date = current_to_date_ymd;
					new_from_date = current_from_date_ymd;
				}
				
				// Here the test is whether the data starts inside the new window.
				if ( num_values >= 2 && num_values <= 40 && isValueInRange(new_from_date, new_to_date, start_date, end_date, move_back_in_time) ) {
					end_time_default = end_date;
					start_time_default = start_date;
				} else {
					start_time_default = new_from_date;
					end_time_default = new_to_date;
				}
			}
		} else if ( num_values != 0 ) {
			// With no window given, a count of 2 to 40 shows the full data span; otherwise the
			// window is the one-year slot, aligned to today's month and day, that holds the latest
			// data.
			if ( num_values >= 2 && num_values <= 40 ) {
				end_time_default = end_date;
				start_time_default = start_date;
			} else {
				end_time_default = findFirstYearSlotBack(end_time_default, end_date);
				start_time_default = end_time_default - 10000L;
			}
		}
		
		start_date_str = Utils.convertDateTimeFormat(start_time_default+"", "yyyyMMdd", "yyyy-MM-dd");
		end_date_str = Utils.convertDateTimeFormat(end_time_default+"", "yyyyMMdd", "yyyy-MM-dd");
				
		return new String[] { start_date_str, end_date_str };
	}
	
	/**
	 * Moving backwards, this is true when end_date lies in (from_date, to_date]; moving forwards,
	 * when start_date lies in [from_date, to_date).
	 */
	private static Boolean isValueInRange(Long from_date, Long to_date, long start_date, long end_date, Boolean move_back_int_time) {
		if ( move_back_int_time ) {
			if ( end_date > from_date && end_date <= to_date ) return true;
		} else {
			if ( start_date >= from_date && start_date < to_date ) return true;
		}
		return false;
	}
	
	/**
	 * Steps back from last_year_val_raw in whole years to the first one-year slot containing
	 * last_val_raw. Example with today 20240610 and last value 20220301: the year gap is 2. i = 1
	 * tries the slot 20220610 to 20230610 and misses; i = 2 tries 20210610 to 20220610 and hits,
	 * returning 20220610. A later last value, the same year, or no match returns
	 * last_year_val_raw.
	 */
	private static Long findFirstYearSlotBack(Long last_year_val_raw, Long last_val_raw) {
		if ( last_val_raw > last_year_val_raw ) return last_year_val_raw;
		
		Long last_year_val = last_year_val_raw/10000L;
		Long last_val = last_val_raw/10000L;
		
		Long year_diff = last_year_val - last_val;
		
		if ( year_diff == 0 ) return last_year_val_raw;
		
		for ( long i=(year_diff-1); i<(year_diff+1); i = i + 1L ) {
			Long temp_year = last_year_val_raw - (i*10000L);
			if ( last_val_raw >= temp_year - 10000 && last_val_raw <= temp_year )
				return temp_year;
		}
				
		return last_year_val_raw;
	}

}
