/*
 * Feeds the destination spinner from a Vector of names, showing each one in the weekofday text of
 * a row layout.
 */
package com.renvibex.app;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.Vector;

/**
 * The destination spinner's adapter. It holds the Vector it is given, which SignalEvenement
 * refills in place before notifyDataSetChanged.
 */
public class DestAdapter extends ArrayAdapter<String> {

	public DestAdapter(Activity a, Vector<String> destinations) {
		super(a, R.layout.row, R.id.weekofday, destinations);
	}
}
