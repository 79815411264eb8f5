/*
 * A MultiSelectListPreference that forces its chosen values to be persisted, overriding any XML
 * setting, and forwards each dialog click to the parent's handling.
 */
package com.lanberel.healthpie.settingsPreferences;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

public class MTMultiSelectListPreference
        extends MultiSelectListPreference
        implements DialogInterface.OnClickListener
{
    public MTMultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setPersistent(true);
    }

    /**
     * Passes the click on to the parent's click handling.
     */
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
    }
}
