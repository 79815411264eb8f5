/*
 * Displays one help page whose layout resource id is given through setInputs before the view is
 * built, for use as a page in a pager.
 */
package com.lanberel.healthpie.commonComponents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.model.MTErrorHandler;

public class HelpPageFragment extends MTBaseFragment {
    final private String TAG = "MTHELPPAGEFRAGMENT";
    private int viewResId;

    public HelpPageFragment() {
        // Required empty public constructor
    }

    public void setInputs(int viewId) {
        viewResId = viewId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        try {
            // Skips the base onCreateView, so fragmentStatus keeps the value set in onCreate.
            View view = inflater.inflate(viewResId, container, false);
            return view;
        } catch (Exception e) {
            MTErrorHandler.reportError(TAG, "inflate failed. viewResId=" + viewResId, e);
            // When inflating fails, the host activity is finished, and an empty frame is still
            // returned so the fragment has a view.
            baseActivity.finish();
            return inflater.inflate(R.layout.empty_framelayout, container, false);
        }
    }

}
