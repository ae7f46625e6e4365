/*
 * SQLite helper that creates the Stops table, holding stop names, lines, destinations, coordinates
 * and one further column, when the database file is first created. Callers pass the file name,
 * cursor factory and version straight through to SQLiteOpenHelper.
 */
package com.renvibex.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GereDatabase extends SQLiteOpenHelper {
	
	// Nom de la colonne utilise pour la clé primaire
	public static final String DATASET_KEY = "id";
	// Noms des colonnes
	public static final String DATASET_STOP_NAME = "stopName";
	public static final String DATASET_LINES = "lines";
	public static final String DATASET_ROUTE_DESTINATION = "routeDestination";
	public static final String DATASET_LATITUDE = "latitude";
	public static final String DATASET_LONGITUDE = "longitude";
	public static final String DATASET_BG_COL = "Stops";
    /**
     * Database table
     */
    public static final String DATASET_TABLE_NAME = "Stops";
    /**
     * Only id has a declared type; SQLite accepts the typeless columns and stores any value in
     * them. DATASET_BG_COL is also "Stops", so the last column shares the table's name.
     */
    public static final String DATASET_TABLE_CREATE =
                "CREATE TABLE " + DATASET_TABLE_NAME + " (" +
                "id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                DATASET_STOP_NAME + ", " +
                DATASET_LINES + ", " +
                DATASET_ROUTE_DESTINATION + ", " + 
                DATASET_LONGITUDE + ", " +
                DATASET_LATITUDE + ", " +
                DATASET_BG_COL + ");";
    public static final String TABLE_DROP = "DROP TABLE IF EXISTS " + DATASET_TABLE_NAME + ";";

    public GereDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file does not exist yet.
        db.execSQL(DATASET_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
