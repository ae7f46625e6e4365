/*
 * Renders the city chooser's list, giving each Datasets item a list_row_datsets row whose
 * textCityName shows that dataset's city.
 */
package com.renvibex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Vector;

/**
 * The city list: one list_row_datsets row per dataset, showing its city.
 */
public class AdapterDataset extends ArrayAdapter<Datasets> {

	public AdapterDataset(Activity a, Vector<Datasets> d) {
		super(a, R.layout.list_row_datsets, R.id.textCityName, d);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ArrayAdapter's own getView inflates or reuses the row and writes the item's toString
		// into textCityName; the setText below then replaces that text with the city.
		View vi = super.getView(position, convertView, parent);
		TextView city = (TextView) vi.findViewById(R.id.textCityName);
		city.setText(getItem(position).getCity());
		return vi;
	}
}
