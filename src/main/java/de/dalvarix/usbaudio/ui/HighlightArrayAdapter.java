/*
 * List adapter that colours one chosen row white and every other row grey.
 */
package de.dalvarix.usbaudio.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.dalvarix.usbaudiorecord.R;

import java.util.ArrayList;

/**
 * Array adapter that highlights one selected item.
 */
public final class HighlightArrayAdapter extends ArrayAdapter {

	/**
	 * -1 matches no position, so every row starts grey.
	 */
	private int highlighted = -1;

	public HighlightArrayAdapter(Context activity, ArrayList items) {
		super(activity, R.layout.list_item, items);
	}

	public final void setHighlighted(int index) {
		highlighted = index;
		// Forces the list to redraw so the colour moves to the new row at once.
		notifyDataSetChanged();
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		// Assumes the row layout is a TextView. Both branches set a colour, so recycled rows never
		// keep an old highlight.
		TextView item = (TextView) super.getView(position, convertView, parent);

		if (position == highlighted)
			item.setTextColor(Color.WHITE);
		else
			item.setTextColor(Color.GRAY);

		return item;
	}
}
