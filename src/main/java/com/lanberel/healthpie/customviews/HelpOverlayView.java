/*
 * Builds a translucent overlay from the help_overlay_view layout and offers setters for its texts,
 * colours and arrow visibility. The back and forward arrows pass clicks to an optional navigation
 * listener. That listener is read at click time, so it can be set or changed after construction.
 * The close button is handed out through getButtonView for the caller to wire up; this view gives
 * it no action of its own.
 */
package com.lanberel.healthpie.customviews;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanberel.healthpie.R;

/**
 * Full-screen help layer with a title, a content text, a page pager (id view_pager), back and
 * forward arrows and a close button. Colour setters take colour resource ids.
 */
public class HelpOverlayView extends RelativeLayout {

    private TextView titleView;
    private TextView contentView;
    private Button closeButton;
    private View backNav;
    private View forwardNav;
    private onHelpOverlayViewNavigationListener navigationListener = null;

    public HelpOverlayView(Activity activity) {
        super(activity);
        inflate(activity, R.layout.help_overlay_view, this);
        titleView = (TextView) findViewById(R.id.help_overlay_title);
        contentView = (TextView) findViewById(R.id.help_overlay_content);
        closeButton = (Button) findViewById(R.id.help_overlay_close);
        backNav = findViewById(R.id.help_overlay_back);
        forwardNav = findViewById(R.id.help_overlay_forward);
        // Sets a raw ARGB colour (alpha 0xCC) through the inherited int method, not the Integer
        // overload below, which reads its argument as a resource id.
        super.setBackgroundColor(0xCC000000);

        backNav.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked on every click, because the listener may be null or set later.
                if (navigationListener != null)
                    navigationListener.onBack();
            }
        });
        forwardNav.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (navigationListener != null)
                    navigationListener.onForward();
            }
        });
    }

    /**
     * The caller attaches the close action to this view; nothing in this class hides or removes
     * the overlay.
     */
    public View getButtonView() {
        return closeButton;
    }

    public void setNavigationListener(onHelpOverlayViewNavigationListener listener) {
        navigationListener = listener;
    }

    public void showForwardNav() {
        forwardNav.setVisibility(View.VISIBLE);
    }

    public void hideForwardNav() {
        // INVISIBLE rather than GONE keeps the arrow's space, so hiding an arrow does not shift
        // the rest of the layout.
        forwardNav.setVisibility(View.INVISIBLE);
    }

    public void showBackNav() {
        backNav.setVisibility(View.VISIBLE);
    }

    public void hideBackNav() {
        backNav.setVisibility(View.INVISIBLE);
    }

    /**
     * Combines the single-arrow calls; showForwardNavOnly does the same with forward shown.
     */
    public void showNoneNav() {
        hideForwardNav();
        hideBackNav();
    }

    public void showForwardNavOnly() {
        showForwardNav();
        hideBackNav();
    }

    public void setTitleText(String title) {
        titleView.setText(title);
        // Setting text also makes the title visible, even if it was hidden before.
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * Resolves a string resource id, then reuses the String version so visibility is set as well.
     */
    public void setTitleText(Integer titleResId) {
        setTitleText(getResources().getString(titleResId));
    }

    public void setContentText(String content) {
        contentView.setText(content);
        contentView.setVisibility(View.VISIBLE);
    }

    public void setContentText(Integer contentResId) {
        setContentText(getResources().getString(contentResId));
    }

    public void setCloseButtonText(String text) {
        closeButton.setText(text);
    }

    public void setCloseButtonText(Integer textResId) {
        closeButton.setText(textResId);
    }

    public void setCloseButtonBg(Integer colorResId) {
        closeButton.setBackgroundColor(color(colorResId));
    }

    public void setCloseButtonFg(Integer colorResId) {
        closeButton.setTextColor(color(colorResId));
    }

    public void setTitleColor(Integer colorResId) {
        titleView.setTextColor(color(colorResId));
    }

    public void setContentColor(Integer colorResId) {
        contentView.setTextColor(color(colorResId));
    }

    /**
     * Overloads rather than overrides View.setBackgroundColor(int): an Integer argument is read as
     * a colour resource id, while a plain int still reaches the inherited method as a raw colour.
     */
    public void setBackgroundColor(Integer colorResId) {
        super.setBackgroundColor(color(colorResId));
    }

    /**
     * Resolves the colour resource through ContextCompat; a null id fails when it is unboxed.
     */
    private int color(Integer colorResId) {
        return ContextCompat.getColor(getContext(), colorResId);
    }

    public interface onHelpOverlayViewNavigationListener {
        void onForward();
        void onBack();
    }
}
