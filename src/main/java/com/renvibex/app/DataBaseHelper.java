/*
 * Replaces the local stops database with a file downloaded for a chosen city. createDataBase
 * deletes any existing database, opens it through the helper so a database exists, then streams
 * the remote bytes over the file at DB_NAME_PATH. getDb and openDataBase open that file read-only
 * and hand the handle to the caller to close. onCreate and onUpgrade do nothing, so the downloaded
 * file supplies the whole schema.
 */
package com.renvibex.app;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DataBaseHelper extends SQLiteOpenHelper{
    
    
    private static String DB_PATH = SignalEvenement.DB_PATH;
 
    
    private SQLiteDatabase myDataBase; 
    
    private final Context myContext;
    
    public DataBaseHelper(Context context) {
        super(context, SignalEvenement.DB_NAME, null, 1);
        this.myContext = context;
    }    
 
    /**
     * Returns false when the download or the file write throws, and true otherwise.
     */
    public boolean createDataBase(String ville) throws IOException{
        boolean dbExist = checkDataBase();
 
        if(dbExist){
        	myContext.deleteDatabase(SignalEvenement.DB_NAME);
        }
 
            this.getReadableDatabase();
            boolean res= true;

        	try { 
        		copyDataBase(ville); 
        	} catch (Exception e) { 
        		res=false;
        	} 
 
        
        return res;
    }
 
    /**
     * Tests whether the file exists by opening it read-only. An SQLiteException, from a missing or
     * unreadable file, means false. A handle that does open is closed immediately.
     */
    public boolean checkDataBase(){
    	
 
    	SQLiteDatabase checkDB = null;
    	
    	try{
    		String myPath;
    		Context application  = myContext.getApplicationContext();
    		myPath = application.getDatabasePath(SignalEvenement.DB_NAME).toString();
    	    checkDB = SQLiteDatabase.openDatabase(SignalEvenement.DB_NAME_PATH, null, SQLiteDatabase.OPEN_READONLY);
    	}catch(SQLiteException e){
    	}
 
    	if(checkDB != null){
     
    		checkDB.close();
     
    	}
     
    	return checkDB == null ? false : true;
    }
    
    public SQLiteDatabase getDb() {
    	 
    	return SQLiteDatabase.openDatabase(SignalEvenement.DB_NAME_PATH, null, SQLiteDatabase.OPEN_READONLY);
    }
    /**
     * The URL is a fixed base, then BustedAffichage.genUrl(), then the city name appended
     * unencoded. Bytes are copied in 1024-byte chunks until read returns -1.
     */
    private void copyDataBase(String ville) throws IOException{
     
    	String path = "https://stops-data.example/"+BustedAffichage.genUrl()+ville;
    	URL url = new URL(path);
    	
    	URLConnection ucon = url.openConnection();
    	
    	InputStream is = ucon.getInputStream();
     
     
    	OutputStream myOutput = new FileOutputStream(SignalEvenement.DB_NAME_PATH);
     
    	byte[] buffer = new byte[1024];
    	int length;
    	while ((length = is.read(buffer))>0){
    		myOutput.write(buffer, 0, length);
    	}
    	myOutput.flush();
    	myOutput.close();
    	is.close();
    	
    	// Closes the handle left open by getReadableDatabase in createDataBase.
    	close();
    }
 
    public SQLiteDatabase openDataBase() throws SQLException{
    	
        
        SQLiteDatabase myDataBase = SQLiteDatabase.openDatabase(SignalEvenement.DB_NAME_PATH, null, SQLiteDatabase.OPEN_READONLY);
    	return myDataBase;
    }
 
    @Override
	public synchronized void close() {
    	    if(myDataBase != null)
    		    myDataBase.close();
    	    super.close();
	}
    
	@Override
	public void onCreate(SQLiteDatabase db) {}
 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
 
}
