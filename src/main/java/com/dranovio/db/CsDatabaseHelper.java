package com.dranovio.db;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dranovio.csattendee.e685a.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds the schema from a bundled database or from the XML statements. On upgrade it only adds
 * missing tables and columns and never drops anything.
 */
public final class CsDatabaseHelper extends SQLiteOpenHelper {
	public SQLiteDatabase database;
	private List<String> sqlStatements = new ArrayList<String>();
	//Directory the bundled database is copied to.
	public String databasePath; 
	//Directory the bundled settings file is copied to.
	private String prefsPath;
	private String[] tableNames;
	//Our context object.
	private Context context = null;
	//Name of the bundled database asset.
	public String assetDbName = "CSCommunity"; 
	
    private final String settingsFileName = "Settings.xml";
    //XML resource holding the schema statements and table names.
    private int xmlResId;
	
	public CsDatabaseHelper(Context context, String databaseName, String databasePath, String prefsPath) {
		// Version 12: a device holding a lower version runs onUpgrade the next time the database
		// is opened.
		super(context, databaseName, null, 12);
		this.context = context;
		this.xmlResId =  R.xml.connectmedatabase;
		this.databasePath = databasePath;
		this.prefsPath = prefsPath;
	}	
	
	/**
	 * prefsPath is joined to the file name with no separator, so it must end with one. Failures of
	 * either copy are swallowed, and the database copy still runs when the settings copy failed.
	 */
	private void copyPreferences() {
		Log.v("V3", "-------------In createDatabase of DBOpenHelper!! ");
	    try {
	        // Open the bundled settings file as the input stream
	        InputStream prefStream = context.getAssets().open(settingsFileName);
	        OutputStream prefOutput = null;
	        try {
	        	// Destination path of the settings file
	        	
	        	String outFileName = prefsPath + settingsFileName;
	        	// Open the destination file as the output stream
	        	prefOutput = new FileOutputStream(outFileName);
	        	// Transfer bytes from the input file to the output file
	        	byte[] buffer = new byte[1024];
	        	int length;
	        	// read returns -1 at end of stream, which ends the loop.
	        	while ((length = prefStream.read(buffer))>0){
	        		prefOutput.write(buffer, 0, length);
	        	}
	        	prefOutput.flush();
	        } finally {
	        	// Close the streams
	        	try {
	        		if (prefOutput != null) {
	        			prefOutput.close();
	        		}
	        	} finally {
	        		prefStream.close();
	        	}
	        }
	        
			//This a debugging test
	        File checkSharedPreference = new File(prefsPath + settingsFileName);
			Log.v("V3", "-------------checkSharedPreference exists: " + checkSharedPreference.exists());
	        Log.v("V3", "-------------Done copying prefs: " + checkSharedPreference.exists());
	    } catch (IOException e) {
	    	// Copy failures are ignored.
	    }
	    //Copy the database  
	    Log.v("V3", "___________About to copyDatabase");
	    try {
	    	copyDatabase(); //try copying database now.
	    } catch (IOException db_e) {
	    	// Copy failures are ignored.
	    }
	}
	
	/**
	 * databasePath must end with a separator, since the file name is appended directly. An
	 * IOException goes to the caller.
	 */
	private void copyDatabase() throws IOException{
		//Open your local db as the input stream
    	InputStream myInput = context.getAssets().open(assetDbName);
    	OutputStream myOutput = null;
    	try {
			// Destination path of the database file
    		String outFileName = this.databasePath + assetDbName;
			// Open the destination file as the output stream
    		myOutput = new FileOutputStream(outFileName);
        	// Transfer bytes from the input file to the output file
    		byte[] buffer = new byte[1024];
    		int length;
    		while ((length = myInput.read(buffer))>0){
    			myOutput.write(buffer, 0, length);
    		}
    		myOutput.flush();
    	} finally {
        	// Close the streams
    		try {
    			if (myOutput != null) {
    				myOutput.close();
    			}
    		} finally {
    			myInput.close();
    		}
    	}
    	Log.v("V3", "-------------Done copying");
	}	
	
	//Load sql code from resource xml file.
	private void loadSqlFromXml() {
		//Parse the schema XML resource.
		XmlResourceParser in = context.getResources().getXml(xmlResId);
		try {
			// Steps past START_DOCUMENT so the loop starts at the first real event.
			in.next();
			int eventType = in.getEventType();
			String tag = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tag = in.getName();
				} else if (eventType == XmlPullParser.END_TAG) {
					// Clearing the tag keeps text after a closing tag from being taken as
					// statement text.
					tag = "";
				} else if (eventType == XmlPullParser.TEXT) {
					if (tag.equals("sqlstatement")) {
						// Each sqlstatement text is one entry, and the entries run in document
						// order.
						sqlStatements.add(in.getText());
					} else if (tag.equals("tablenames")) {
						// For example, "users, events" gives {"users", "events"}. A later
						// tablenames element replaces the earlier list.
						tableNames = in.getText().split(",");
						for (int i = 0; i < tableNames.length; i++) {
							tableNames[i] = tableNames[i].trim();
						}
					}
				}

				eventType = in.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			in.close();
		}
	}
	
	
    @Override
    public final void onCreate(SQLiteDatabase db) {
	    //First, check if a database exist in assets. Also Check for if shared preference exist.
	    try {
			// Both files must sit at the asset root. "CSCommunity" matches the default
			// assetDbName.
			boolean preloadFileFound = Arrays.asList(this.context.getResources().getAssets().list("")).contains("CSCommunity");
			boolean sharedPrefFound = Arrays.asList(this.context.getResources().getAssets().list("")).contains(settingsFileName);
		    Log.v("V3", "FROM DB create<<<<<preloadFileFound:" +  preloadFileFound);
		    Log.v("V3", "FROM DB create<<<<<sharedPrefFound:" + sharedPrefFound);
		    //If both files exist, copy them. 
		    //If not, create database according to xml.
			if(preloadFileFound && sharedPrefFound){
				// The db passed in gets no tables here. The bundled files are copied to prefsPath
				// and databasePath instead.
				copyPreferences(); 
			} else { 
			    // Statements are loaded once per helper, because loading again would append
			    // duplicates.
			    if (sqlStatements.size() == 0) {
			    	loadSqlFromXml(); 
			    }
			    db.execSQL("PRAGMA foreign_keys=ON;");
			    db.beginTransaction();
				// If any statement fails, setTransactionSuccessful is skipped and endTransaction
				// rolls back every table, and with it SQLiteOpenHelper's own transaction, so the
				// version stays 0 and onCreate runs again at the next open. The error is only
				// logged.
				try {
					for (String createTableStmt : sqlStatements) {
						db.execSQL(createTableStmt);
					}
					db.setTransactionSuccessful();
				} catch (Exception e) {
					Log.e("Error", e.toString());
				} finally {
					db.endTransaction();
				}
			}
	    } catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v("V3", "------------onUpgrade,db" + db);
	    //First, check if a database exist in assets. Also Check for if shared preference exist.
	    try {
			boolean preloadFileFound = Arrays.asList(this.context.getResources().getAssets().list("")).contains("CSCommunity");
			boolean sharedPrefFound = Arrays.asList(this.context.getResources().getAssets().list("")).contains(settingsFileName);
		    Log.v("V3", "FROM DB create<<<<<preloadFileFound:" +  preloadFileFound);
		    Log.v("V3", "FROM DB create<<<<<sharedPrefFound:" + sharedPrefFound);
		    //If both files exist, copy them. 
			if(preloadFileFound && sharedPrefFound){
				copyPreferences(); 
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	    
		// Get the old DB structure.
		Hashtable<String, ArrayList<String>> oldDBStructure = new Hashtable<String, ArrayList<String>>();
		// Maps each existing table name, including internal ones, to its column names.
		Cursor c = db.rawQuery(
				"SELECT name FROM sqlite_master WHERE type='table' ORDER BY name",
				null);
		c.moveToFirst();
		if (!c.isAfterLast()) {
			do {
				ArrayList<String> fields = new ArrayList<String>();
				oldDBStructure.put(c.getString(0), fields);

			} while (c.moveToNext());
		}
		c.close();
		
		for (String table : oldDBStructure.keySet()){
			ArrayList<String> fields = oldDBStructure.get(table);
			Cursor tblField = db.rawQuery("PRAGMA table_info(" + table + ")" ,null);
			if(tblField.moveToFirst()){
				do{
					// Column 1 of table_info is the column name.
					fields.add( tblField.getString(1).trim());
				}while( tblField.moveToNext() );
			}
			
			tblField.close();
		}
		
		Log.v("V3", "------------onUpgrade,oldDBStructure: " + oldDBStructure);
		
	    if (sqlStatements.size() == 0) {
	    	loadSqlFromXml(); 
	    }
	    
		Log.v("V3", "------------onUpgrade,xmlStrings: " +  sqlStatements);
	    
		// End of getting old structure.
		// Get the new DB structure 
		Hashtable<String, ArrayList<String>> newDBStructure = new Hashtable<String, ArrayList<String>>();;
		
		// Only tables listed in tablenames receive column definitions below, so tableNames must
		// have been set by the XML.
		for( String tbl : tableNames){
			ArrayList<String> fields = new ArrayList<String>();
			newDBStructure.put(tbl, fields);
		}
		// Pull down the DB structure from sql statements
		String sqlstring;
		
		// Group 1 is the table name. Group 2 is everything after the opening parenthesis up to the
		// first '$' or ';'. For example, "CREATE TABLE t (id INTEGER, name TEXT);" gives "t" and
		// "id INTEGER, name TEXT)".
		Pattern p = Pattern.compile("CREATE\\s+TABLE\\s+(\\w+)\\s+\\(([^$\\;]+)", Pattern.DOTALL);
		Matcher m;
		
		for(String sql : sqlStatements){ 
			Log.d("CSLIBTAG", "<--for outer-->");
			// Newlines are removed, not replaced with spaces, before matching.
			sqlstring = sql.replace("\n", ""); 
			m = p.matcher(sqlstring);
			if(m.find()){
				if(m.toMatchResult().groupCount() > 1){
					Log.d("CSLIBTAG", "<--if-->");
					MatchResult rst = m.toMatchResult();
					Log.d("CSLIBTAG", "*****table: " + rst.group(1));
					Log.d("CSLIBTAG", "*****count: " + rst.groupCount());
					ArrayList<String> fds = newDBStructure.get(rst.group(1));
					Log.d("CSLIBTAG", "--------Before split----------");
					String[] flds = rst.group(2).split(",");
					for(int i = 0; i < flds.length; i++){
						Log.d("CSLIBTAG", "--------After split-------Field is:---" + flds[i]);
						try{
					   // The last piece still carries the closing parenthesis, so its final
					   // character is cut: "name TEXT)" becomes "name TEXT". If the table is
					   // missing from tableNames, fds is null and each add ends in the catch.
					   if(i == flds.length - 1) {
							   fds.add(flds[i].trim().substring(0,flds[i].trim().length()-1));
						   } else {
							   fds.add(flds[i].trim());
						   }
						}catch(Exception e){
							Log.d("CSLIBTAG", "CAUGHT out");
						}
						Log.d("CSLIBTAG", "--------done-------Field is:---" + flds[i]);
					}
				}
			}
			
		}
		// End of getting new structure.

		// Add any new fields into old DB key is table , value is arraylist of fields
        for (String table : oldDBStructure.keySet()){
                ArrayList<String> oldFields = oldDBStructure.get(table);
                List<String> newFields = newDBStructure.get(table);
                Log.d("CSLIBTAG", "**newFields:" + newFields);
                if(newFields != null) {
	                for (String field : newFields){
	                        // An existing column is matched by the first word of its definition,
	                        // so "name TEXT" checks for "name". The type and constraints of
	                        // existing columns are never changed.
	                        if (!oldFields.contains(field.split(" ")[0])){
	                                // Add it!
	                                String sqlstmt = "ALTER TABLE "+ table + " ADD " + field + ";";
	                                Log.d("CSLIBTAG", "*****Alter sql: " + sqlstmt);
	                                db.execSQL(sqlstmt);
	                        }
	                }
                } else {
                	// Tables not listed in tablenames keep their columns as they are.
                	Log.d("CSLIBTAG", "newFields null for table " + table);
                }
        }
        Log.d("CSLIBTAG", "*****newDBStructure: " + newDBStructure);
        // Create any tables that don't currently exist
        for(String table : newDBStructure.keySet()){
            if (!oldDBStructure.containsKey(table)){
                    ArrayList<String> fields = newDBStructure.get(table);
                    Log.d("CSLIBTAG", "*****New Table: " + table + " field : " + fields);
                    // A new table needs at least one collected column, since fields.get(0) is read
                    // first.
                    StringBuilder sqlstmt = new StringBuilder("CREATE TABLE " + table + " (" + fields.get(0));
                    for (int i = 1; i < fields.size(); i++){
                            sqlstmt.append( ", " + fields.get(i));
                    }
                    sqlstmt.append(");");
                    Log.d("CSLIBTAG", "*****Create sql: " + sqlstmt);
                    db.execSQL(sqlstmt.toString());
            }
    }
		
		
    }
}
