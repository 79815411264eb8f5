package com.lanberel.healthpie.commonComponents;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.customviews.HelpOverlayView;

/**
 * Adds a full-window help layer over an activity, pages through help layouts, and disables the
 * activity's own content while it is shown.
 */
public class MTHelpOverlay implements HelpOverlayView.onHelpOverlayViewNavigationListener{
    final private static String TAG = "MTHELPOVERLAY";

    // The HelpOverlay
    private HelpOverlayView helpOverlayView;

    // Listener for show and hide events
    private OnMTHelpOverlayEventListener mtHelpOverlayEventListener = null;

    // Pointer to current active Activity
    private Activity currentActivity;

    // Pager arrays
    private int[] helpPagesViewResIds = null;

    // HelpView Navigation
    private int currentPageIndexDisplay = 0;
    private ViewPager mPager = null;
    private PagerAdapter mPagerAdapter = null;

    public MTHelpOverlay(Activity currentActivity) {
        this.currentActivity = currentActivity;
        // Instance of HelpOverlay
        helpOverlayView = new HelpOverlayView(this.currentActivity);

        // First child of the content view
        ViewGroup decorView = (ViewGroup) ((ViewGroup) currentActivity.findViewById(android.R.id.content)).getChildAt(0);
        // Add onClickListener to close button
        helpOverlayView.getButtonView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MTHelpOverlay.this.hide();
            }
        });

        // Added to disable focus on all views not in HelpOverlay
        helpOverlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes every touch so nothing underneath the overlay reacts.
                return true;
            }
        });

        // Adding listener for page navigation
        helpOverlayView.setNavigationListener(this);

        // Disable focus on objects other than help overlay
        decorView.setEnabled(false);
    }

    @Override
    public void onForward(){
        // The index is raised before the bounds check, so a press on the last page leaves it one
        // past the end; onPageSelected later sets it back to the real page.
        currentPageIndexDisplay++;
        // Requires addCustomViewList to have been called first, because helpPagesViewResIds is
        // null until then.
        if (helpPagesViewResIds.length > currentPageIndexDisplay){
            if (mPager != null){
                mPager.setCurrentItem(currentPageIndexDisplay);
            }
        } else {
            helpOverlayView.hideForwardNav();
        }
    }

    public void setNavigationArrowsVisibility(){
        helpOverlayView.showNoneNav();
        if (helpPagesViewResIds.length > currentPageIndexDisplay + 1){
            helpOverlayView.showForwardNav();
        }
        if (currentPageIndexDisplay > 0){
            helpOverlayView.showBackNav();
        }
    }

    @Override
    public void onBack(){
        // The index can drop to -1 here; onPageSelected corrects it on the next page change.
        currentPageIndexDisplay--;
        if (currentPageIndexDisplay >=0){
            // Unlike onForward, there is no null check here, so this fails after hide() has
            // cleared mPager.
            mPager.setCurrentItem(currentPageIndexDisplay);
        } else {
            helpOverlayView.hideBackNav();
        }
    }

    /**
     * Display the Help Overlay
     * @return The MTHelpOverlay
     */
    public MTHelpOverlay build() {

        //Add the view to the root view of the window decor
        ViewGroup rootView = (ViewGroup)
                currentActivity.getWindow().getDecorView().getRootView();
        // The overlay is added as the last child of the window root, which draws it on top of all
        // existing views.
        rootView.addView(helpOverlayView);

        if (mtHelpOverlayEventListener != null){
            mtHelpOverlayEventListener.onMTHelpOverlayShow(this);
        }
        return this;
    }

    /**
     * Hide the Help Overlay
     */
    public void hide() {
        //Get the first child of the content view
        ViewGroup decorView = (ViewGroup) ((ViewGroup) currentActivity.findViewById(android.R.id.content)).getChildAt(0);

        //Enable views
        decorView.setEnabled(true);

        //Remove the HelpOverlay View
        ViewGroup rootView = (ViewGroup)
                currentActivity.getWindow().getDecorView().getRootView();
        // The pager fields are cleared below, so a hidden overlay cannot be navigated afterwards.
        rootView.removeView(helpOverlayView);

        if (mtHelpOverlayEventListener != null){
            mtHelpOverlayEventListener.onMTHelpOverlayHide(this);
        }

        // Release memory for pager elements
        mPager = null;
        mPagerAdapter = null;
    }

    /**
     * Set the {@link MTHelpOverlay.OnMTHelpOverlayEventListener}
     * @param onMTHelpOverlayEventListener
     * @return The MTHelpOverlay
     */
    public MTHelpOverlay setMTHelpOverlayEventListener(OnMTHelpOverlayEventListener onMTHelpOverlayEventListener) {
        this.mtHelpOverlayEventListener = onMTHelpOverlayEventListener;
        return this;
    }

    /**
     * Set the title text of the HelpOverlay.
     * @param title
     * @return The MTHelpOverlay
     */
    public MTHelpOverlay setTitleText(String title) {
        helpOverlayView.setTitleText(title);
        return this;
    }

    /**
     * Set the title text of the HelpOverlay.
     * @param title String Resource ID
     * @return The MTHelpOverlay
     */
    public MTHelpOverlay setTitleText(Integer title) { helpOverlayView.setTitleText(title); return this; }

    /**
     * Set the content text of the HelpOverlay.
     * @param content
     * @return The MTHelpOverlay
     */
    public MTHelpOverlay setContentText(String content) {
        helpOverlayView.setContentText(content);
        return this;
    }

    /**
     * Set the content text of the HelpOverlay.
     * @param content String Resource ID
     * @return The MTHelpOverlay
     */
    public MTHelpOverlay setContentText(Integer content) {
        helpOverlayView.setContentText(content);
        return this;
    }

    /**
     * Set the content of the button
     * @param buttonText The buttons content
     * @return The MTHelpOverlay
     */
    public MTHelpOverlay setCloseButtonText(String buttonText) {
        helpOverlayView.setCloseButtonText(buttonText);
        return this;
    }

    /**
     * Set the content of the button
     * @param buttonText String Resource ID
     * @return The MTHelpOverlay
     */
    public MTHelpOverlay setCloseButtonText(Integer buttonText) {
        helpOverlayView.setCloseButtonText(buttonText);
        return this;
    }

    /**
     * set the background colour of the button
     * @param bgColor The background colour of the button
     * @return The MTHelpOverlay
     */
    public MTHelpOverlay setCloseButtonBg(Integer bgColor) {
        helpOverlayView.setCloseButtonBg(bgColor);
        return this;
    }

    /**
     * set the foreground colour of the button
     * @param fgColor The foreground colour of the button
     * @return The MTHelpOverlay
     */
    public MTHelpOverlay setCloseButtonFg(Integer fgColor) {
        helpOverlayView.setCloseButtonFg(fgColor);
        return this;
    }

    /**
     * Set the background colour of the whole view
     * @param bgColor The background colour of the overlay
     * @return The MTHelpOverlay
     */
    public MTHelpOverlay setBackgroundColor(Integer bgColor) {
        helpOverlayView.setBackgroundColor(bgColor);
        return this;
    }

    /**
     * Set the foreground colour of the title
     * @param fgColor The foreground colour of the title
     * @return The MTHelpOverlay
     */
    public MTHelpOverlay setTitleColor(Integer fgColor) {
        helpOverlayView.setTitleColor(fgColor);
        return this;
    }

    /**
     * Set the foreground colour of the content
     * @param fgColor The foreground colour of the content
     * @return The MTHelpOverlay
     */
    public MTHelpOverlay setContentColor(Integer fgColor) {
        helpOverlayView.setContentColor(fgColor);
        return this;
    }

    /**
     * For addition of multiple views in an array
     * @param customViewListResId
     * @return The MTHelpOverlay
     */
    public MTHelpOverlay addCustomViewList(int[] customViewListResId) {
        this.helpPagesViewResIds = customViewListResId;

        // Hiding if array is empty
        if (helpPagesViewResIds.length == 0){
            // An empty list hides at once, which also enables the content again.
            hide();
        } else {
            mPager = (ViewPager) helpOverlayView.findViewById(R.id.view_pager);
            mPagerAdapter = new MTHelpOverlay.ViewSlidePagerAdapter(currentActivity.getFragmentManager());
            // Keeps one page on each side of the current page in memory.
            mPager.setOffscreenPageLimit(1);
            mPager.setAdapter(mPagerAdapter);

            // Assess if viewpager is empty & then hide
            if (helpPagesViewResIds.length == 0) {
                hide();
            }

            currentPageIndexDisplay = 0;
            if (helpPagesViewResIds.length > 1) {
                // The forward arrow appears only when there is more than one page; after that the
                // arrows follow the selected page.
                helpOverlayView.showForwardNavOnly();
            }

            mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {
                    currentPageIndexDisplay = i;
                    setNavigationArrowsVisibility();
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
        }

        return this;
    }

    private class ViewSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ViewSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // A new fragment is created for each position; when the position is out of range no
            // layout is set, and HelpPageFragment then fails to inflate.
            HelpPageFragment helpPageFragment = new HelpPageFragment();

            if (helpPagesViewResIds.length > position) {
                helpPageFragment.setInputs(helpPagesViewResIds[position]);
            }

            return helpPageFragment;
        }

        @Override
        public int getCount() {
            return helpPagesViewResIds.length;
        }
    }

    /**
     * Event Callbacks definitions
     */
    public interface OnMTHelpOverlayEventListener {
        public void onMTHelpOverlayShow(MTHelpOverlay mtHelpOverlay);
        public void onMTHelpOverlayHide(MTHelpOverlay mtHelpOverlay);
    }

}
