/*
 * Base fragment that records its current lifecycle stage in fragmentStatus and whether it is in
 * the foreground. It keeps the host activity and its base context for subclasses. When the host
 * implements OnDataPassFromFragment, it is kept as the data passer. inForeGround is true only
 * between onResume and onPause; every other callback sets it false.
 */
package com.lanberel.healthpie.commonComponents;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanberel.healthpie.model.Utils;

public class MTBaseFragment extends Fragment  {
    protected Context currentContext;
    protected Activity baseActivity;
    protected Utils.FragmentStatus fragmentStatus = Utils.FragmentStatus.INIT;

    protected boolean inForeGround = false;
    public Boolean inForeGround(){
        return this.inForeGround;
    }

    public interface OnDataPassFromFragment {
        public void onDataRecievedFromFragment(String id, Bundle bundle);
    }
    /**
     * Stays null when the host activity does not implement the interface, so callers must check
     * before use.
     */
    protected OnDataPassFromFragment activityDataPasser ;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        fragmentStatus = Utils.FragmentStatus.ATTACH;
        inForeGround = false;
        if(activity instanceof OnDataPassFromFragment)
            activityDataPasser =  (OnDataPassFromFragment) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        fragmentStatus = Utils.FragmentStatus.CREATE;
        inForeGround = false;
        // Set here rather than in onAttach, so subclasses can rely on baseActivity and
        // currentContext from onCreate onward.
        baseActivity =  getActivity();
        currentContext = baseActivity.getBaseContext();
    }


    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentStatus = Utils.FragmentStatus.CREATEVIEW;
        inForeGround = false;
        // Returning null gives no view; subclasses that show content override this.
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keep the saved state bundle non-empty
        outState.putString("MT_WA_BUG_19917", "MT_WA");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {

        super.onStart();
        // Entry callbacks update the status after the superclass call, while onPause through
        // onDetach update it before.
        fragmentStatus = Utils.FragmentStatus.START;
        inForeGround = false;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        fragmentStatus = Utils.FragmentStatus.RESUME;
        inForeGround = true;
    }


    @Override
    public void onPause()
    {
        fragmentStatus = Utils.FragmentStatus.PAUSE;
        inForeGround = false;
        super.onPause();
    }
    @Override
    public void onStop()
    {
        fragmentStatus = Utils.FragmentStatus.STOP;
        inForeGround = false;
        super.onStop();
    }
    @Override
    public void onDestroyView()
    {
        fragmentStatus = Utils.FragmentStatus.DESTROYVIEW;
        inForeGround = false;
        super.onDestroyView();
    }
    @Override
    public void onDestroy()
    {
        fragmentStatus = Utils.FragmentStatus.DESTROY;
        inForeGround = false;
        super.onDestroy();
    }
    @Override
    public void  onDetach()
    {
        fragmentStatus = Utils.FragmentStatus.DETACH;
        inForeGround = false;
        super.onDetach();
    }

}
