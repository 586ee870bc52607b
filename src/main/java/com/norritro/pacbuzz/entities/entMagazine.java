/*
 * Keeps one magazine record and moves such records between the issue list web service, a local
 * SQLite table named MAGAZINES and the app's download tracking. Server records are parsed from
 * JSON and handed to saveMagazinesToDatabase, which inserts only IDs not yet stored. After that,
 * the table is the single source: readers rebuild instances column by column, and the update
 * methods rewrite a whole row keyed by ID. Each method opens its own dbHelper and closes it before
 * returning, so no connection is shared across calls.
 */
package com.norritro.pacbuzz.entities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.norritro.pacbuzz.R;
import com.norritro.pacbuzz.utils.clsGeneralUtil;
import com.norritro.pacbuzz.utils.dbHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class entMagazine {
	
	/*
	 * Download status values:
	 * N - not downloaded
	 * R - download requested
	 * S - downloaded successfully
	 */
	
	private int ID;
	private String NAME;
	private String DESCRIPTION;
	private String DATE;
	private String COVER;
	private String CONTENT;
	private int TOTAL_PAGES;
	/**
	 * Holds a DownloadManager id as text, "0" when no download is running; the receiver turns it
	 * back into a number with Long.valueOf, so it must stay numeric.
	 */
	private String DOWNLOAD_ID;
	private String DOWNLOAD_STATUS;
	
	public int getID() {
		return ID;
	}

	public String getNAME() {
		return NAME;
	}

	public String getDESCRIPTION() {
		return DESCRIPTION;
	}

	public String getDATE() {
		return DATE;
	}

	public String getCOVER() {
		return COVER;
	}

	public String getCONTENT() {
		return CONTENT;
	}

	public String getDOWNLOAD_ID() {
		return DOWNLOAD_ID;
	}

	public String getDOWNLOAD_STATUS() {
		return DOWNLOAD_STATUS;
	}
	
	public int getTOTAL_PAGES() {
		return TOTAL_PAGES;
	}
	
	
	/**************
	 * This function fetches all the magazines from the internet server and returns the same as a list
	 * @param context
	 * @return
	 * @throws Exception 
	 **************/
	public List<entMagazine> getAllMagazinesFromInternetServer(Context context) throws Exception {
		try {
			List<NameValuePair> _parameters = new ArrayList<NameValuePair>();
			// The service picks its action from the "function" parameter; this request asks for
			// the whole issue list.
			_parameters.add(new BasicNameValuePair("function", "GetIssuesList"));
			clsGeneralUtil _util = new clsGeneralUtil();
			String _jsonContent = _util.getJSONContentFromInternetService(context, _parameters, true);
			// The response must be a JSON array at top level, otherwise JSONArray throws and the
			// exception reaches the caller.
			JSONArray _jArr = new JSONArray(_jsonContent);
			List<entMagazine> _magazines = new ArrayList<entMagazine>();
			for (int _i = 0; _i < _jArr.length(); _i++) {
				JSONObject _jObj = _jArr.getJSONObject(_i);
				entMagazine _magazine = new entMagazine();
				// getInt and getString throw if a key is missing, so a single incomplete object
				// fails the whole list rather than being skipped.
				_magazine.ID = _jObj.getInt("Id");
				_magazine.NAME = _jObj.getString("Name");
				// The server's "Title" field is stored as DESCRIPTION, and "ContentAndroid" below
				// becomes CONTENT.
				_magazine.DESCRIPTION = _jObj.getString("Title");
				_magazine.DATE = _jObj.getString("Date");
				_magazine.COVER = _jObj.getString("Cover");
				_magazine.CONTENT = _jObj.getString("ContentAndroid");
				_magazine.TOTAL_PAGES = _jObj.getInt("TotalPages");
				// Fresh server records always start as not downloaded with no download id, and
				// saveMagazinesToDatabase stores them that way.
				_magazine.DOWNLOAD_ID = "0";
				_magazine.DOWNLOAD_STATUS = "N";
				_magazines.add(_magazine);
			}
			return _magazines;
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	
	/****************
	 * Returns the number of magazines stored in the database
	 * @param context
	 * @return
	 ****************/
	public int getMagazineCountsFromDatabase(Context context) {
		dbHelper _dbHelper = new dbHelper(context);
		SQLiteDatabase _db = _dbHelper.getReadableDatabase();
		// The count comes from the cursor size, so every row is loaded just to be counted.
		Cursor _cursor = _db.rawQuery("SELECT * FROM MAGAZINES", null);
		int _magazineCount = _cursor.getCount();
		_cursor.close();
		_db.close();
		_dbHelper.close();
		return _magazineCount;
	}
	
	
	/****************
	 * This function fetches all the magazines from the database
	 * @param context
	 * @param mode "D" returns only downloaded magazines, any other value returns all
	 * @return
	 ****************/
	public List<entMagazine> getAllMagazinesFromDatabase(Context context, String mode) {
		dbHelper _dbHelper = new dbHelper(context);
		SQLiteDatabase _db = _dbHelper.getReadableDatabase();
		// Filtering happens in Java after reading all rows, not in the SQL.
		Cursor _cursor = _db.rawQuery("SELECT * FROM MAGAZINES", null);
		List<entMagazine> _magazines = new ArrayList<entMagazine>();
		for(int _i = 0; _i < _cursor.getCount(); _i++) {
			_cursor.moveToPosition(_i);
			entMagazine _magazine = new entMagazine();
			_magazine.ID = _cursor.getInt(_cursor.getColumnIndex("ID"));
			_magazine.NAME = _cursor.getString(_cursor.getColumnIndex("NAME"));
			_magazine.DESCRIPTION = _cursor.getString(_cursor.getColumnIndex("DESCRIPTION"));
			_magazine.DATE = _cursor.getString(_cursor.getColumnIndex("DATE"));
			_magazine.COVER = _cursor.getString(_cursor.getColumnIndex("COVER"));
			_magazine.CONTENT = _cursor.getString(_cursor.getColumnIndex("CONTENT"));
			_magazine.TOTAL_PAGES = _cursor.getInt(_cursor.getColumnIndex("TOTAL_PAGES"));
			_magazine.DOWNLOAD_ID = _cursor.getString(_cursor.getColumnIndex("DOWNLOAD_ID"));
			_magazine.DOWNLOAD_STATUS = _cursor.getString(_cursor.getColumnIndex("DOWNLOAD_STATUS"));
			// mode must not be null, since equals is called on it. For stored statuses N, R and S,
			// mode "D" returns one magazine and "A" returns all three.
			if(mode.equals("D")) {
				if(_magazine.DOWNLOAD_STATUS.equals("S"))
					_magazines.add(_magazine);
			}
			else {
				_magazines.add(_magazine);
			}
		}
		_cursor.close();
		_db.close();
		_dbHelper.close();
		return _magazines;
	}
	
	
	/**********************
	 * Returns a single magazine by getting it from the database
	 * @param context
	 * @param id
	 * @return
	 **********************/
	public entMagazine getMagazineFromDatabase(Context context, int id) {
		entMagazine _magazine = null;
		dbHelper _dbHelper = new dbHelper(context);
		SQLiteDatabase _db = _dbHelper.getReadableDatabase();
		Cursor _cursor = _db.rawQuery("SELECT * FROM MAGAZINES WHERE ID = '" + String.valueOf(id) + "'", null);
		// An unknown id gives an empty cursor and the method returns null; callers must check for
		// that.
		if(_cursor.getCount()!=0) {
			_cursor.moveToFirst();
			_magazine = new entMagazine();
			_magazine.ID = _cursor.getInt(_cursor.getColumnIndex("ID"));
			_magazine.NAME = _cursor.getString(_cursor.getColumnIndex("NAME"));
			_magazine.DESCRIPTION = _cursor.getString(_cursor.getColumnIndex("DESCRIPTION"));
			_magazine.DATE = _cursor.getString(_cursor.getColumnIndex("DATE"));
			_magazine.COVER = _cursor.getString(_cursor.getColumnIndex("COVER"));
			_magazine.CONTENT = _cursor.getString(_cursor.getColumnIndex("CONTENT"));
			_magazine.TOTAL_PAGES = _cursor.getInt(_cursor.getColumnIndex("TOTAL_PAGES"));
			_magazine.DOWNLOAD_ID = _cursor.getString(_cursor.getColumnIndex("DOWNLOAD_ID"));
			_magazine.DOWNLOAD_STATUS = _cursor.getString(_cursor.getColumnIndex("DOWNLOAD_STATUS"));
		}
		_cursor.close();
		_db.close();
		_dbHelper.close();
		return _magazine;
	}
	
	
	/***********************
	 * This function saves the magazines fetched from the server that are not yet in the database
	 * @param context
	 * @param magazines
	 * @return
	 ***********************/
	public int saveMagazinesToDatabase(Context context, List<entMagazine> magazines) {
		int _totalMagazinesInserted = 0;
		// An empty list returns 0 at once without opening the database.
		if(magazines.size()==0)
			return _totalMagazinesInserted;
		dbHelper _dbHelper = new dbHelper(context);
		SQLiteDatabase _db = _dbHelper.getReadableDatabase();
		entMagazine _magazine = null;
		for(int _i = 0; _i < magazines.size(); _i++) {
			_magazine = magazines.get(_i);
			// Each check opens its own connection, so a list of n magazines makes n extra queries.
			// IDs already stored are skipped, which keeps their download state intact.
			if(!isMagazineAvailableInDatabase(context, _magazine.ID)) {
				ContentValues _values = new ContentValues();
				_values.put("ID", _magazine.ID);
				_values.put("NAME", _magazine.NAME);
				_values.put("DESCRIPTION", _magazine.DESCRIPTION);
				_values.put("DATE", _magazine.DATE);
				_values.put("COVER", _magazine.COVER);
				_values.put("CONTENT", _magazine.CONTENT);
				_values.put("TOTAL_PAGES", _magazine.TOTAL_PAGES);
				_values.put("DOWNLOAD_ID", _magazine.DOWNLOAD_ID);
				_values.put("DOWNLOAD_STATUS", _magazine.DOWNLOAD_STATUS);
				_db.insert("MAGAZINES", null, _values);
				// The count grows once per ID not found in the table, so a second sync of the same
				// three issues returns 0.
				_totalMagazinesInserted++;
			}
		}
		_db.close();
		_dbHelper.close();
		return _totalMagazinesInserted;
	}
	
	
	/****************
	 * This function updates details of the magazines in the database
	 * @param context
	 * @param id
	 * @param name
	 * @param description
	 * @param date
	 * @param downloadId
	 * @param downloadStatus
	 * @return
	 ****************/
	public int updateMagazineInDatabase(Context context, int id, String name, String description, String date, String cover, String content, int totalPages, String downloadId, String downloadStatus) {
		int _totalAffectedRows = 0;
		// The check ignores case, but the status is written exactly as passed, so "s" is accepted
		// and stored lowercase and then fails the equals("S") test in getAllMagazinesFromDatabase.
		// A null status throws here.
		if(!downloadStatus.toUpperCase().equals("N") && !downloadStatus.toUpperCase().equals("R") && !downloadStatus.toUpperCase().equals("S")) {
			// On a bad status a long Toast is shown and 0 is returned with no database access, so
			// this must run on a thread that can show a Toast.
			Toast.makeText(context, context.getResources().getString(R.string.err_invalid_download_status_to_upload), Toast.LENGTH_LONG).show();
			return _totalAffectedRows;
		}
		else {
			ContentValues _values = new ContentValues();
			_values.put("ID", id);
			_values.put("NAME", name);
			_values.put("DESCRIPTION", description);
			_values.put("DATE", date);
			_values.put("COVER", cover);
			_values.put("CONTENT", content);
			_values.put("TOTAL_PAGES", totalPages);
			_values.put("DOWNLOAD_ID", downloadId);
			_values.put("DOWNLOAD_STATUS", downloadStatus);
			dbHelper _dbHelper = new dbHelper(context);
			SQLiteDatabase _db = _dbHelper.getWritableDatabase();
			// Returns the number of rows changed, which is 0 when no row has this id.
			_totalAffectedRows = _db.update("MAGAZINES", _values, "ID=?", new String[] {String.valueOf(id)});
			_db.close();
			_dbHelper.close();
			return _totalAffectedRows;
		}
	}
	
			
	/*************
	 * Checks if the given magazine id is available in the database
	 * @param context
	 * @param id
	 * @return
	 *************/
	private boolean isMagazineAvailableInDatabase(Context context, int id) {
		dbHelper _dbHelper = new dbHelper(context);
		SQLiteDatabase _db = _dbHelper.getReadableDatabase();
		// Any matching row counts, so the result is true for count 1 or more.
		Cursor _cursor = _db.rawQuery("SELECT * FROM MAGAZINES WHERE ID = " + String.valueOf(id), null);
		boolean _isMagazineAvailable = false;
		if(_cursor.getCount() > 0) {
			_isMagazineAvailable = true;
		}
		_cursor.close();
		_db.close();
		_dbHelper.close();
		return _isMagazineAvailable;
	}
	
	
	/****************
	 * Functions updates the download status for a particular magazine in the database
	 * @param context
	 * @param id
	 * @param newStatus
	 * @param newDownloadId
	 * @return
	 ****************/
	public int updateDownloadStatusForMagazine(Context context, int id, String newStatus, long newDownloadId) {
		int _totalAffectedRows = 0;
		// Same case-insensitive status check as updateMagazineInDatabase, with the same Toast and
		// 0 result on a bad value.
		if(!newStatus.toUpperCase().equals("N") && !newStatus.toUpperCase().equals("R") && !newStatus.toUpperCase().equals("S")) {
			Toast.makeText(context, context.getResources().getString(R.string.err_invalid_download_status_to_upload), Toast.LENGTH_LONG).show();
			return _totalAffectedRows;
		}
		else {
			// The current row is read first so every other column is written back unchanged; only
			// the download id and status change.
			entMagazine _magazine = getMagazineFromDatabase(context, id);
			if(_magazine!=null) {
				ContentValues _values = new ContentValues();
				_values.put("ID", _magazine.ID);
				_values.put("NAME", _magazine.NAME);
				_values.put("DESCRIPTION", _magazine.DESCRIPTION);
				_values.put("DATE", _magazine.DATE);
				_values.put("COVER", _magazine.COVER);
				_values.put("CONTENT", _magazine.CONTENT);
				_values.put("TOTAL_PAGES", _magazine.TOTAL_PAGES);
				// Stored as a long, yet read back through getString, so 0L comes back as "0".
				_values.put("DOWNLOAD_ID", newDownloadId);
				_values.put("DOWNLOAD_STATUS", newStatus);
				dbHelper _dbHelper = new dbHelper(context);
				SQLiteDatabase _db = _dbHelper.getWritableDatabase();
				_totalAffectedRows = _db.update("MAGAZINES", _values, "ID=?", new String[] {String.valueOf(id)});
				_db.close();
				_dbHelper.close();
			}
			// Returns 0 both when the magazine is missing and when the update matched no row.
			return _totalAffectedRows;
		}
	}
}
