/*
 * Reacts to a broadcast by checking every magazine whose status is "R" against DownloadManager,
 * using its stored download id. A successful download is unzipped into the app folder on external
 * storage and marked "S"; a failed one is reset to "N"; any other state is left as is. Magazines
 * that were marked or are still in progress lead to an app-specific broadcast so other parts of
 * the app can refresh. unpackZip does the extraction and reports failure through its return value.
 */
package com.norritro.pacbuzz.receivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.norritro.pacbuzz.R;
import com.norritro.pacbuzz.entities.entMagazine;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class recDownloadComplete extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		// "A" is any mode other than "D", so all stored magazines are loaded and the "R" ones are
		// picked out below.
		List<entMagazine> _magazines = new entMagazine().getAllMagazinesFromDatabase(context, "A");
		for(int _i = 0; _i < _magazines.size(); _i++) {
			entMagazine _magazine = _magazines.get(_i);
			// Every pending magazine is checked on every broadcast, whichever download triggered
			// it.
			if(_magazine.getDOWNLOAD_STATUS().equals("R")) {
				DownloadManager.Query _query = new DownloadManager.Query();
				// Long.valueOf throws NumberFormatException if the stored id is not numeric.
				_query.setFilterById(Long.valueOf(_magazine.getDOWNLOAD_ID()));
				DownloadManager _manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				Cursor _cursor = _manager.query(_query);
				// A zero count means DownloadManager no longer knows this id; the magazine keeps
				// status "R".
				if(_cursor.getCount()!=0) {
					_cursor.moveToFirst();
					int _downloadStatus = _cursor.getInt(_cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
					int _reasonIfFail = _cursor.getInt(_cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
					_cursor.close();
					if(_downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
						File _file = new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.pacbuzz_folder_name));
						String _folderPath = _file.getAbsolutePath();
						String _zipFileName = _magazine.getNAME() + ".zip";
						// If extraction fails the status stays "R", so the magazine is tried again
						// on the next broadcast.
						if(!unpackZip(_folderPath, _zipFileName)) {
							continue;
						}
					}
					// States other than successful or failed, such as pending or running, fall
					// through to the broadcast below without changing the stored status.
					if(_downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
						_magazine.updateDownloadStatusForMagazine(context, _magazine.getID(), "S", 0L);
						Toast.makeText(context, context.getString(R.string.msg_magazine_download_complete), Toast.LENGTH_LONG).show();
					}
					else if(_downloadStatus == DownloadManager.STATUS_FAILED) {
						_magazine.updateDownloadStatusForMagazine(context, _magazine.getID(), "N", 0L);
						Toast.makeText(context, context.getString(R.string.err_downloading_magazine), Toast.LENGTH_LONG).show();
						Log.d(context.getString(R.string.app_name), "DOWNLOAD FAIL REASON: " + _reasonIfFail);
						// A failed download sends no app broadcast.
						continue;
					}
					Intent _intentBroadcast = new Intent();
					_intentBroadcast.setAction(context.getString(R.string.custom_broadcast_name));
					context.sendBroadcast(_intentBroadcast);
				}
				else {
					_cursor.close();
				}
			}	
		}
	}

	
	private boolean unpackZip(String _zipFilePath, String zipFileName) {		
		InputStream _is;
	     ZipInputStream _zis = null;
	     FileOutputStream fout = null;
	     try {
	         String _filename;
	         _is = new FileInputStream(_zipFilePath + "/" + zipFileName);
	         _zis = new ZipInputStream(new BufferedInputStream(_is));          
	         ZipEntry _ze;
	         // Entries are copied in 1024-byte chunks.
	         byte[] buffer = new byte[1024];
	         int count;
	         // The separator is appended so that the prefix test rejects sibling folders; with
	         // target "/sd/mags/", an entry resolving to "/sd/mags2/a" does not match.
	         String _targetDir = new File(_zipFilePath).getCanonicalPath() + File.separator;
	         while ((_ze = _zis.getNextEntry()) != null) {
	             _filename = _ze.getName();
	             // skip entries that would be written outside the target folder
	             if (!new File(_zipFilePath + "/" + _filename).getCanonicalPath().startsWith(_targetDir)) {
	                _zis.closeEntry();
	                continue;
	             }
	             if (_ze.isDirectory()) {
	                File fmd = new File(_zipFilePath + "/" + _filename);
	                fmd.mkdirs();
	                continue;
	             }
	             // Parent folders are created only by directory entries, so a file entry whose
	             // folder does not exist yet makes this throw, and the method returns false.
	             fout = new FileOutputStream(_zipFilePath + "/" + _filename);
	             while ((count = _zis.read(buffer)) != -1) {
	                     fout.write(buffer, 0, count);             
	             }
	             fout.close();               
	             _zis.closeEntry();
	         }	     
	         _zis.close();
	         return true;
	     } catch(IOException e) {
	         e.printStackTrace();
	         // close what the failed extraction left open
	         try {
	             if(fout != null) fout.close();
	             if(_zis != null) _zis.close();
	         } catch(IOException _e) { }
	    	 return false;
	     }
	}
}
