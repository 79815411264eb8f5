/*
 * Builds the records filter submenu fresh on each opening. A choice is sent as a
 * recordtypeselection local broadcast carrying the clicked entry's title.
 */
package com.lanberel.healthpie.records;

import android.content.Context;
import android.os.Bundle;
import android.view.ActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.lanberel.healthpie.model.MTLocalBroadcast;
import com.lanberel.healthpie.model.MTRecords;

/**
 * The record type filter of the records browser: a submenu of "All Records" and the record types;
 * picking one broadcasts its display name to RecordsBwrActivity.
 */
public class RecordTypeActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener {

    private final Context context;

    public RecordTypeActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public View onCreateActionView() {
        // No custom action view, because the item works only through its submenu.
        return null;
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // Cleared first, because this runs on every opening and would otherwise add the entries
        // again.
        subMenu.clear();
        subMenu.add(Menu.NONE, 0, 0, MTRecords.RECORD_ALL_DISPLAY_NAME).setOnMenuItemClickListener(this);
        String[] names = MTRecords.getAllRecordTypeDisplayNames();
        for (int i = 0; i < names.length; i++) {
            // "All Records" has id and order 0, so each type is shifted by one: names[0] gets 1,
            // names[1] gets 2, and so on.
            subMenu.add(Menu.NONE, i + 1, i + 1, names[i]).setOnMenuItemClickListener(this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Bundle bundle = new Bundle();
        // The title is sent rather than the item id, so the receiver matches types by display
        // name. The broadcast state is 1.
        bundle.putString("clicked_rec_type_name", item.getTitle().toString());
        new MTLocalBroadcast(context).broadcastIntentWithState("com.lanberel.healthpie.broadcast.recordtypeselection", 1, bundle);
        return true;
    }
}
