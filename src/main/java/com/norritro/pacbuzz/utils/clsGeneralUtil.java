package com.norritro.pacbuzz.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norritro.pacbuzz.R;
import com.norritro.pacbuzz.entities.entMagazine;

import java.io.File;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class clsGeneralUtil {
	
	/**
	 * Method to change typeface of all fonts in screen
	 * @param context
	 * @param view
	 */
	@SuppressWarnings("unused")
	public static void changeFonts(Context context, View view) {
		try {
			// Containers are walked recursively so views at any depth get the asset font; a
			// container is never given a typeface itself.
			if (view instanceof ViewGroup) {
				ViewGroup _viewGroup = (ViewGroup) view;
				for (int i = 0 ; i < _viewGroup.getChildCount() ; i++) {
					View _child = _viewGroup.getChildAt(i);
					changeFonts(context,_child);
				}
			} else if (view instanceof TextView) {
				((TextView) view).setTypeface(Typeface.createFromAsset(context.getAssets(),"MuseoSansRounded-500.otf"));
			} else if (view instanceof Button) {
				((Button) view).setTypeface(Typeface.createFromAsset(context.getAssets(),"MuseoSansRounded-500.otf"));
			} else if (view instanceof EditText) {
				((EditText) view).setTypeface(Typeface.createFromAsset(context.getAssets(),"MuseoSansRounded-500.otf"));
			}
		} catch (Exception e) { }
	}
	
	/**
	 * Method to check internet connection
	 * @param context Context of the Activity
	 * @return boolean TRUE if internet connection available, FALSE otherwise
	 */
	public static boolean checkInternetConnection(Context context) {
		
		ConnectivityManager _connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean _isConnected = false;
		// getActiveNetworkInfo returns null when no network is active, which counts as not
		// connected.
		NetworkInfo _activeNetwork = _connManager.getActiveNetworkInfo();
		
		// A network that is still connecting already counts as connected, so a later request can
		// still fail.
		if(_activeNetwork!=null)
			_isConnected = _activeNetwork.isConnectedOrConnecting();
		
		return _isConnected;
	}
	
	
	/**
	 * Method to get the JSON response from server
	 * @param context Context of the Calling Activity
	 * @param parameters NameValuePair of POST parameters
	 * @param checkInternetConnectivity TRUE if you need to check internet connectivity before sending a request, FALSE otherwise 
	 * @return String JSON response
	 * @throws Exception 
	 */
	@SuppressWarnings("deprecation")
	public String getJSONContentFromInternetService(Context context, List<NameValuePair> parameters, Boolean checkInternetConnectivity) throws Exception{
		
		// The check runs only when the flag is set; a null Boolean here throws
		// NullPointerException on unboxing.
		if(checkInternetConnectivity && !checkInternetConnection(context))
			throw new Exception(context.getResources().getString(R.string.err_no_internet_connection));
		
		try{
			HttpClient _httpClient = new DefaultHttpClient();
            HttpPost _httpPost = new HttpPost(context.getResources().getString(R.string.server_service_path));
            // With null parameters the POST is sent with no body.
            if(parameters!=null)
            	_httpPost.setEntity(new UrlEncodedFormEntity(parameters));
            HttpResponse _httpResponse = _httpClient.execute(_httpPost);
            HttpEntity _httpEntity = _httpResponse.getEntity();
            // The body is returned as a string for any HTTP status; only transport or read
            // failures reach the catch below.
            return EntityUtils.toString(_httpEntity);
		}catch(Exception e){
			// The original cause is dropped, so callers see only this localized message.
			throw new Exception(context.getResources().getString(R.string.err_connecting_server));
		}

	}
	
	/**
	 * Method to download the mazagine
	 * @param context Context of the calling Activity
	 * @param magazineId Id of the mazagine
	 */
	public static void downloadMagazine(Context context, int magazineId){
		// If no magazine comes back for this id, nothing is downloaded or updated.
		entMagazine _magazine = new entMagazine().getMagazineFromDatabase(context, magazineId);
		if (_magazine != null) {
			if (!isExternalStorageWritable())
				Toast.makeText(context,context.getString(R.string.err_external_storage_not_writable), Toast.LENGTH_LONG).show();
			else {
				
				// Built from the same folder and name as the download destination below, so an
				// older copy is removed before the new one is queued.
				String _existingFileName = Environment.getExternalStorageDirectory()+"/"+context.getString(R.string.pacbuzz_folder_name)+"/"+_magazine.getNAME()+".zip";
				
				//Delete the file if exits
				File _existingFile = new File(_existingFileName);
				if(_existingFile.exists())
					_existingFile.delete();
				
				// mkdir creates only this one folder, directly under the external storage root.
				File _file = new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.pacbuzz_folder_name));
				if(!_file.exists())
					_file.mkdir();
				String _url = _magazine.getCONTENT();
		        DownloadManager.Request _request = new DownloadManager.Request(Uri.parse(_url));
		        _request.setTitle(_magazine.getNAME());
		        _request.setDescription(context.getString(R.string.pacbuzz_download_description));
		        _request.setDestinationUri(Uri.fromFile(_existingFile));
		        
		        DownloadManager _manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		        long _downloadId = _manager.enqueue(_request);
		        
				// The id returned by enqueue is stored with status "R" so this download can be
				// matched later.
				_magazine.updateDownloadStatusForMagazine(context, _magazine.getID(), "R", _downloadId);
			}
		}
	}
	
	/**
	 * Checks if external storage is available for read and write
	 */
	public static boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    // A read-only mount is not writable; only MEDIA_MOUNTED passes.
	    if (Environment.MEDIA_MOUNTED.equals(state))
	        return true;
	    return false;
	}

	/**
	 * Checks if external storage is available to at least read
	 */
	public static boolean isExternalStorageReadable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state) ||
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Method to get the Screen Pixel Density
	 * @param context
	 * @return float screen Pixel Density
	 * */
	public static float getScreenDensity(Context context) {
		DisplayMetrics _displayMetrics = context.getResources().getDisplayMetrics();
		float _density = _displayMetrics.density;
		// A zero density becomes 1 so callers can divide by it safely, e.g. 48 px at density 1.5
		// is 32 dp.
		if (_density == 0)
			_density = 1;
		return _density;
	}
}
