/*
 * Read-only queries on the "stops" table, whose columns are name, lng, lat, line, dest and bgCol.
 * The caller supplies an open database and closes the cursors it gets back.
 */
package com.renvibex.app;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public class EasyQuery {

	
	
	private SQLiteDatabase db;
	
	public static final String NAME_TABLE= "stops";
	
	
	
    public static final String LAT = "lat";

    public static final String LNG= "lng";

    public static final String LINE = "line";

    public static final String DEST = "dest";
    
    public static final String STOP_NAME = "name";

	
	public EasyQuery(SQLiteDatabase db){
		
		this.db=db;
		
	}
	
	
	
	/**
	 * Orders by the sum of the absolute degree differences, with no limit. A stop at lng 1.5, lat
	 * 48.1 scores 0.2 from (1.4, 48.0). The coordinates are concatenated into the SQL.
	 */
	public Cursor getArretProche(Double longitude,Double latitude){
		
		
		String selectArretProche="SELECT DISTINCT name, lng, lat FROM "+NAME_TABLE
				+" order by( abs("+LNG+" - "+longitude+")+"+"abs( "+LAT+ "-"+latitude+")) ;";
		
		return (db.rawQuery(selectArretProche, null));
	}
	
	
	public Cursor getLine(String stpName){
		String selectLine="select DISTINCT line from "+NAME_TABLE+" where name = ?;";
		return (db.rawQuery(selectLine, new String[]{String.valueOf(stpName)}));
		
	}
	
	/**
	 * The line is matched with LIKE, so "%" and "_" act as wildcards. The nested selects reduce to
	 * line LIKE ? and name = ?.
	 */
	public Cursor getDestinations(String stpName, String line){
		String selectLine="select DISTINCT dest, lng, lat from "
		+NAME_TABLE+" where line in (select line from " + NAME_TABLE + " where line LIKE ?) and name in (select name from "
				+NAME_TABLE+" where name = ?);";
		return (db.rawQuery(selectLine, new String[]{String.valueOf(line), String.valueOf(stpName)}));
		
	}
	
	
	
	
	/**
	 * Clears and then fills the caller's map with line to colour entries. If a line appears with
	 * several colours, the last row read wins. On an empty table, isAfterLast is true straight
	 * away, so the map stays empty.
	 */
	public void getLineCol(HashMap<String, String> colLine){
		String selectLine="select DISTINCT line, bgCol from "+NAME_TABLE+";";
		Cursor c =db.rawQuery(selectLine, null);
		c.moveToFirst();
		String keyLine;
		String valueColor;
		if(colLine.size()>0)
			colLine.clear();
		while (!c.isAfterLast()) {
			keyLine= c.getString(0);
			valueColor= c.getString(1);
			colLine.put(keyLine,valueColor);
			c.moveToNext();
		}
		c.close();
		
	}
	
	    
	
}
