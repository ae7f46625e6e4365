/*
 * Imports one complete stop and one with only a name through DAOBase.insertJson, then reads Stops
 * back through the database from open. Only the complete stop should be there, with its bgCol in
 * the column named Stops.
 */
package com.renvibex.app;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DAOBase.insertJson, the public call that imports stops into the app's database. */
@RunWith(RobolectricTestRunner.class)
public class StopsImportTest {

	@Test
	public void insertJsonStoresEachStopAndSkipsAnIncompleteOne() throws Exception {
		DAOBase dao = new DAOBase(RuntimeEnvironment.getApplication());
		dao.insertJson(new JSONArray("[{\"name\":\"Cornavin\",\"line\":\"15\",\"dest\":\"Nations\","
				+ "\"lat\":\"46.2100\",\"lng\":\"6.1420\",\"bgCol\":\"#8b4513\"},{\"name\":\"Molard\"}]"));
		Cursor c = dao.open().rawQuery("SELECT stopName, lines, routeDestination, latitude, longitude, Stops FROM Stops", null);
		// Molard has no line, dest or coordinates, so it must add no row.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		String[] row = { c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5) };
		// 46.2100 keeps its trailing zeros, so the coordinates must come back as the same text.
		assertEquals("[Cornavin, 15, Nations, 46.2100, 6.1420, #8b4513]", java.util.Arrays.toString(row));
		c.close();
		dao.close();
	}
}
