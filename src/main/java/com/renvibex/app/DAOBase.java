/*
 * Writes stop rows from a downloaded JSON array into the local database opened through
 * GereDatabase. insertJson opens a writable handle, inserts one "Stops" row per array element,
 * then closes it. An element that fails to parse is logged and skipped, and the rest are still
 * inserted. close() needs a prior open(), since mDb starts null.
 */
package com.renvibex.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DAOBase {
	 
    protected final static int VERSION = 1;
 
    protected SQLiteDatabase mDb = null;

	protected GereDatabase mHandler = null;
 
    public DAOBase(Context pContext) {
          this.mHandler = new GereDatabase(pContext, SignalEvenement.DB_NAME, null, VERSION);
    }
 
    public SQLiteDatabase open() {
        mDb = mHandler.getWritableDatabase();
        return mDb;
    }
 
    public void close() {
       mDb.close();
    }
 
    public SQLiteDatabase getDb() {
        return mDb;
    }
    
    public void insertJson(JSONArray jDatasets) {
    	open();
    	for (int i = 0; i < jDatasets.length(); i++) {
			try {
				ContentValues value = new ContentValues();
				JSONObject row = jDatasets.getJSONObject(i);
				// Each value is read with getString, so a missing key throws and drops that whole
				// row.
				value.put("stopName", row.getString(GetOneDatasets.TAG_NAME));
				value.put("lines", row.getString(GetOneDatasets.TAG_LINE));
				value.put("routeDestination", row.getString(GetOneDatasets.TAG_DEST));
				value.put("longitude", row.getString(GetOneDatasets.TAG_LONGITUDE));
				value.put("latitude", row.getString(GetOneDatasets.TAG_LATITUDE));
				value.put("Stops", row.getString(GetOneDatasets.TAG_BG_COL));
				mDb.insert("Stops", null, value);
			} catch (JSONException e) {							
				e.printStackTrace();
			}
		}
    	close();
    }
}
