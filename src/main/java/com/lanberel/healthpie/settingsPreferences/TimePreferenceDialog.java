/*
 * A dialog preference that lets the user pick a time of day with a TimePicker and stores it as one
 * int in HHMM form, hour*100+minute. The default hour and minute come from styled attributes. A
 * Calendar field holds the chosen time, and the summary is formatted from it. When the dialog
 * opens, the picker is filled from the stored int. A positive close writes the picker back to the
 * calendar and to storage. When the preference is set up, onSetInitialValue rebuilds the calendar
 * as today's date plus the HHMM value, parsed through Utils.
 */
package com.lanberel.healthpie.settingsPreferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.model.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePreferenceDialog extends DialogPreference {
	private int mt_setHour;
	private int mt_setMinute;
	private TimePicker picker = null;
	private Calendar calendar;

	
    /**
     * Takes the hour and minute from the attributes first and copies them into the calendar, so
     * the summary has a time before onSetInitialValue runs.
     */
    public TimePreferenceDialog(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        setPositiveButtonText(R.string.timepreferece_set);
        setNegativeButtonText(R.string.timepreferece_cancel);
        calendar = new GregorianCalendar();
        init(context, attrs);
        calendar.set(Calendar.HOUR_OF_DAY, mt_setHour);
        calendar.set(Calendar.MINUTE, mt_setMinute);
    }
  
	public TimePreferenceDialog(Context context) {
        this(context,null);
    }

    private void init(Context context, AttributeSet attrs) {
        // Indices 0 and 1 are the first two attributes of the TimePrefernceDialog styleable, and
        // each falls back to 0 when unset.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.TimePrefernceDialog,
                0, 0);
        try {
            mt_setHour = a.getInteger(0,0);
            mt_setMinute = a.getInteger(1,0);
        } finally {
            a.recycle();
        }
    }

    public TimePreferenceDialog(Context context, AttributeSet attrs) {
       // Uses the platform dialogPreferenceStyle as the default style.
       this(context, attrs,android.R.attr.dialogPreferenceStyle);
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());

        return(picker);
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        
        
        // A stored 0 is the same as 00:00, and it also covers the case where nothing is stored, so
        // either way the picker shows the attribute defaults.
        int time = this.getPersistedInt(0);
        if(time==0)
        {
        	picker.setCurrentHour(mt_setHour);
        	picker.setCurrentMinute(mt_setMinute);
        }
        else{
        	// Splits the HHMM value, so 905 gives hour 9 and minute 5.
        	int hours = time/100;
        	int minutes= time%100;
        	picker.setCurrentHour(hours);
        	picker.setCurrentMinute(minutes);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {

        	calendar.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
            calendar.set(Calendar.MINUTE, picker.getCurrentMinute());
            
            // For example, 21:05 is stored as 2105.
            int time = (picker.getCurrentHour()*100)+(picker.getCurrentMinute());
            setSummary(getSummary());
            // The change listener gets epoch millis from the calendar, not the HHMM int, and the
            // int is stored only if the listener accepts the change.
            if (callChangeListener(calendar.getTimeInMillis())) {
                persistInt(time);
                notifyChanged();
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {

        return(a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String persistedTime = Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(), "yyyy-MM-dd");
    	if (restoreValue) {
            if (defaultValue == null) {

                Long calendarTimeFromPersistedInt = getCalendarTimeFromPersistedInt(null);
                calendar.setTimeInMillis((calendarTimeFromPersistedInt));
            } else {
                Long calendarTimeFromPersistedInt = getCalendarTimeFromPersistedInt(defaultValue);
                calendar.setTimeInMillis((calendarTimeFromPersistedInt));
            }
        } else {

            if (defaultValue == null) {
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY, mt_setHour);
                calendar.set(Calendar.MINUTE,mt_setMinute);
            } else {
                //old time i.e default time with format HHMM;
                String timeString = ""+defaultValue;
                // Zero-pads values with fewer than four digits, so 905 becomes "0905", to match
                // the HHmm pattern.
                while(timeString.length()<4)
                	timeString = "0"+timeString;
                String fullDateString = persistedTime+" "+timeString;
                Long parsedTime = Utils.getTimeInMillisFromDateTime(fullDateString, "yyyy-MM-dd HHmm");
                calendar.setTimeInMillis(parsedTime);
            }
        }

        setSummary(getSummary());
    }
    
	@Override
	public CharSequence getSummary() {
        // Returns null while the calendar has not yet been created.
        if (calendar == null) {
            return null;
        }
        return (DateFormat.getTimeFormat(getContext()).format(new Date(calendar.getTimeInMillis())));
    }
    

    /**
     * Reads the stored HHMM value, using 1200 (12:00) when no default is given or the given
     * default cast to Integer otherwise, and returns that time on today's date in millis.
     */
    private Long getCalendarTimeFromPersistedInt(Object defaultValue) {
        String persistedDate = Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(), "yyyy-MM-dd");
    	String hhMM="";
        if(defaultValue==null)
            hhMM = ""+this.getPersistedInt(1200);
        else
            hhMM = ""+this.getPersistedInt((Integer)defaultValue);


        while(hhMM.length()<4)
            hhMM = "0"+hhMM;
        String fullDateString = persistedDate+" "+hhMM;
        Long ret = Utils.getTimeInMillisFromDateTime(fullDateString, "yyyy-MM-dd HHmm");
        return ret;
    }
}
