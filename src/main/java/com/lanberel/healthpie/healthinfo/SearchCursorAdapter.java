/*
 * Supplies rows for a search suggestion list: each row inflates the platform's single-line list
 * item and takes its text from the items list at the cursor's current position. The items list
 * therefore has to line up with the cursor rows.
 */
package com.lanberel.healthpie.healthinfo;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Search suggestions of the health info SearchView: one line per name, in cursor order.
 */
public class SearchCursorAdapter extends CursorAdapter {

    /**
     * Labels indexed by cursor row; it must hold at least as many entries as the cursor has rows.
     */
    private List<String> items;

    public SearchCursorAdapter(Context context, Cursor cursor, List<String> items) {
        // Flags 0 turn off both auto-requery and content-observer registration, so the cursor is
        // never re-queried by the adapter itself.
        super(context, cursor, 0);
        this.items = items;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1)).setText(items.get(cursor.getPosition()));
    }
}
