/*
 * Sets up a vital-sign chart for one chart group before the base fragment builds the view. It
 * reads the group id and chart ids from the arguments, turns the ids into strings, and loads the
 * group's metadata for its top id, default unit and display name. It also loads the user's
 * preferred unit. Every field must be filled before super.onCreateView runs.
 */
package com.lanberel.healthpie.charts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanberel.healthpie.model.MTCharts;
import com.lanberel.healthpie.model.MTSettings;
import com.lanberel.healthpie.model.greenadogen.VitalChartMeta;

public class VitalChartFragment extends VitalChartsBaseFragment
{

    protected final String TAG = "VITALCHARTFRAGMENT";
    private VitalChartMeta vitalChartMeta;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle arguments = getArguments();
        long chartGroupIdLong = arguments.getLong("chart_group_id");
        chartGroupVid = chartGroupIdLong + "";
        chartVids_long = arguments.getLongArray("chart_vids");
        chartVids = new String[chartVids_long.length];
        for(int i=0;i< chartVids_long.length;i++) chartVids[i] = chartVids_long[i] + "";

        vitalChartMeta = MTCharts.getGroupVitalChartMeta(chartGroupIdLong);
        long chartGroupTopId = vitalChartMeta.getId();
        chartGroupTopVid = chartGroupTopId+"";
        chartDefaultUnit = vitalChartMeta.getDefault_unit();
        userUnit = MTSettings.getPreferenceChartUnit(chartGroupIdLong);

        // The preferred unit goes in with multiplier 1. The group's options are merged in next,
        // and they replace it when they use the same unit name.
        Bundle unitData = new Bundle(); unitData.putString("name",userUnit); unitData.putFloat("mult",1.0f);
        unitOptions.putBundle(userUnit,unitData); // adding default unit

        groupDisplayName = vitalChartMeta.getDisplay_name();
        chartDisplayName = groupDisplayName+" Chart";
        unitOptions.putAll(MTCharts.getUnitOptions(Long.valueOf(chartGroupTopId)));
        chartTypeExtraParamArg = "vital";
        super.onCreateView(inflater,container,savedInstanceState);

        return contentWindow;
    }


    @Override
    protected String getYAxisLabel()
    {
        return chartDisplayName+" ("+userUnit+")";
    }

    @Override
    protected Float getMultFactor() {
        // Gives the multiplier stored for the chosen unit: 1.0 unless the group's options supplied
        // another value.
        return unitOptions.getBundle(userUnit).getFloat("mult");
    }
}
