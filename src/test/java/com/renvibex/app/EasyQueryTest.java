/*
 * Builds an in-memory stops table of five rows and checks EasyQuery's three lookups against it:
 * the stops nearest a place, the lines of a stop, and the destinations of a stop's line.
 */
package com.renvibex.app;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The queries over a city's stops table. */
@RunWith(RobolectricTestRunner.class)
public class EasyQueryTest {

	private EasyQuery query;

	@Before
	public void setUp() {
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE stops (name TEXT, lng REAL, lat REAL, line TEXT, dest TEXT, bgCol TEXT)");
		Object[][] rows = { { "Far", 6.20, 46.20, "1", "Nord" }, { "Near", 6.1401, 46.2001, "1", "Nord" },
				{ "Near", 6.1401, 46.2001, "1", "Sud" }, { "Near", 6.1401, 46.2001, "12", "Est" },
				{ "Mid", 6.145, 46.20, "1", "Ouest" } };
		for (Object[] row : rows)
			db.execSQL("INSERT INTO stops VALUES (?, ?, ?, ?, ?, '#000000')", row);
		query = new EasyQuery(db);
	}

	private static List<String> first(Cursor c) {
		List<String> out = new ArrayList<>();
		while (c.moveToNext())
			out.add(c.getString(0));
		c.close();
		return out;
	}

	@Test
	public void nearestStopsLinesOfAStopAndDestinationsOfALine() {
		// getArretProche takes longitude first; Mid, 0.005 degrees east, is about 385 m away,
		// which places it between Near and Far.
		assertEquals(Arrays.asList("Near", "Mid", "Far"), first(query.getArretProche(6.14, 46.20)));
		assertEquals(Arrays.asList("1", "12"), first(query.getLine("Near")));
		assertEquals(Arrays.asList("Nord", "Sud"), first(query.getDestinations("Near", "1")));
	}
}
