/*
 * Shows magazines from the local database in a grid and keeps that grid in step with a server
 * fetch and with broadcasts. onCreate opens the database, fills the adapter from it and starts a
 * background task. That task downloads the magazine list, saves it and reloads the grid only when
 * new rows were inserted. A receiver registered in onStart reloads the grid on each broadcast of
 * the custom action. Each row shows a read, download or downloading button according to the
 * magazine's status. Reading opens actRead with the magazine ID, and downloading hands the ID to
 * clsGeneralUtil and then reloads.
 */
package com.norritro.pacbuzz.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norritro.pacbuzz.R;
import com.norritro.pacbuzz.entities.entMagazine;
import com.norritro.pacbuzz.utils.clsGeneralUtil;
import com.norritro.pacbuzz.utils.clsLazyLoad;
import com.norritro.pacbuzz.utils.dbHelper;

import java.util.ArrayList;
import java.util.List;

public class actMain extends Activity implements View.OnClickListener {
	
	private RelativeLayout LAY_PARENT;
	private ImageButton BTN_SHARE;
	private Button BTN_ALL, BTN_DOWNLOADS;
	private GridView GRID_MAGAZINES;
	/**
	 * Set true in the fetch task's onPreExecute and back to false in its onPostExecute, so it is
	 * true only while that task runs.
	 */
	private boolean FLAG_LOADING_MAGAZINES_FROM_SERVER = false;
	/**
	 * Null until the first onStart; onDestroy unregisters this same instance.
	 */
	private recCustomBroadcastReceiver CUSTOM_BROADCAST;
	private adptMainMagazineList ADAPTER;
	/**
	 * Read by loadMagazinesFromDatabase on every reload, so it has to be set before a reload, as
	 * onClick does.
	 */
	private String MODE = "A"; // A for AllMagazines, D for Downloaded Magazines
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
		
		initiatePageControls();
		
		/* Create Database */
		dbHelper _dbHelper = new dbHelper(this.getApplicationContext());
		// Opens the database before the adapter's first query, so it exists when
		// loadMagazinesFromDatabase reads it.
		_dbHelper.getReadableDatabase();
		
		// The application context serves the inflater and lazy loader; the activity itself is
		// passed on to DisplayImage.
		ADAPTER = new adptMainMagazineList(this.getApplicationContext(), this);
		// Has to run before setAdapter, because getCount reads MAGAZINES, which stays null until
		// the first load.
		ADAPTER.loadMagazinesFromDatabase();
		GRID_MAGAZINES.setAdapter(ADAPTER);
		
		/* Start thread to load magazines from server */
		new asyncLoadMagazinesFromInternetServer().execute();
	}
	
	private void initiatePageControls() {
		LAY_PARENT = (RelativeLayout)findViewById(R.id.layParent);
		GRID_MAGAZINES = (GridView)findViewById(R.id.gridMagazines);
		BTN_ALL = (Button)findViewById(R.id.btnAll);
		BTN_ALL.setOnClickListener(this);
		BTN_DOWNLOADS = (Button)findViewById(R.id.btnDownload);
		BTN_DOWNLOADS.setOnClickListener(this);
		BTN_SHARE = (ImageButton)findViewById(R.id.btnShare);
		BTN_SHARE.setOnClickListener(this);
		
		clsGeneralUtil.changeFonts(this.getApplicationContext(), LAY_PARENT);
		
		/* Hide splash screen after 3 seconds */
		hideSplashScreen();
		
	}
	
	private void hideSplashScreen() {
		final LinearLayout _laySplash = (LinearLayout)findViewById(R.id.laySplashBack);
		// The Runnable runs on the UI thread 3000 ms later; the layout is captured as a final
		// local so the anonymous class can use it.
		_laySplash.postDelayed(new Runnable() {
			@Override
			public void run() {
				_laySplash.setVisibility(View.GONE);
			}
		}, 3000);
	}
	
	private void readMagazine(int _id) {
		Intent _intentReadMagazine = new Intent(this, actRead.class);
		_intentReadMagazine.putExtra("ID", _id);
		startActivity(_intentReadMagazine);
	}
	
	private void downloadMagazine(int _id) {
		// The grid is reloaded straight after the call, so any status change the call has already
		// written shows in the row.
		clsGeneralUtil.downloadMagazine(this.getApplicationContext(), _id);
		ADAPTER.loadMagazinesFromDatabase();
		ADAPTER.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
		// Buttons are matched by view ID; MODE changes before the reload because the adapter's
		// query filters on it.
		if(v.getId() == BTN_ALL.getId()) {
			MODE = "A";
			ADAPTER.loadMagazinesFromDatabase();
			ADAPTER.notifyDataSetChanged();
		}
		else if(v.getId() == BTN_DOWNLOADS.getId()) {
			MODE = "D";
			ADAPTER.loadMagazinesFromDatabase();
			ADAPTER.notifyDataSetChanged();
		}
		else if(v.getId() == BTN_SHARE.getId()) {
			// Opens the system chooser with a plain-text share message.
			Intent _shareIntent = new Intent();
			_shareIntent.setAction(Intent.ACTION_SEND);
			_shareIntent.putExtra(Intent.EXTRA_TEXT, "Hello, Download this PacBuzz Application");
			_shareIntent.putExtra(Intent.EXTRA_EMAIL, "Hello, Download this PacBuzz Application");
			_shareIntent.setType("text/plain");
			startActivity(Intent.createChooser(_shareIntent, "Share via..."));
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// register only once; the receiver stays until onDestroy
		if(CUSTOM_BROADCAST == null) {
			IntentFilter _filter = new IntentFilter(getString(R.string.custom_broadcast_name));
			CUSTOM_BROADCAST = new recCustomBroadcastReceiver();
			registerReceiver(CUSTOM_BROADCAST, _filter);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(CUSTOM_BROADCAST);
	}

//================== BROADCAST_RECEIVER_CLASS =============================================/
	class recCustomBroadcastReceiver extends BroadcastReceiver  {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast of the registered action re-queries the database in the current MODE
			// and redraws the grid.
			ADAPTER.loadMagazinesFromDatabase();
			ADAPTER.notifyDataSetChanged();			
		}		
	}
	
//================= ASYNC TASK CLASS FOR FETCHING MAGAZINES FROM INTERNET SERVER =========/
	class asyncLoadMagazinesFromInternetServer extends AsyncTask<Void, Void, Void> {
		/**
		 * Rows added by saveMagazinesToDatabase; stays 0 if the fetch or the save throws.
		 */
		private int NEW_MAGAZINES_INSERTED;
		/**
		 * doInBackground cannot show a Toast off the UI thread, so the failure is kept here for
		 * onPostExecute.
		 */
		private Exception EXCEPTION = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			FLAG_LOADING_MAGAZINES_FROM_SERVER = true;
		}

		@Override
		protected Void doInBackground(Void ... params) {
			try {
				List<entMagazine> _magazinesOnInternet = new entMagazine().getAllMagazinesFromInternetServer(actMain.this.getApplicationContext());
				// Fetch and save run in one background pass; if the fetch throws, the save is
				// skipped.
				NEW_MAGAZINES_INSERTED = new entMagazine().saveMagazinesToDatabase(actMain.this.getApplicationContext(), _magazinesOnInternet);
			}
			catch(Exception ex) {
				EXCEPTION = ex;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			FLAG_LOADING_MAGAZINES_FROM_SERVER = false;
			
			if(EXCEPTION == null) {
				// Reload Adapter
				if(NEW_MAGAZINES_INSERTED > 0) {
					ADAPTER.loadMagazinesFromDatabase();
					ADAPTER.notifyDataSetChanged();
				}
			}
			else {
				// The grid keeps its database rows; the user is told why the refresh failed.
				Toast.makeText(actMain.this, EXCEPTION.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}
	
// ================= BASE ADAPTER CLASS FOR MAIN PAGE MAGAZINE LISTING ====================/
	class adptMainMagazineList extends BaseAdapter {
		
	    /**
	     * Application context passed in by actMain; used for the inflater, the lazy loader and the
	     * database query.
	     */
	    private Context CONTEXT;
	    LayoutInflater INFLATER;
	    private List<entMagazine> MAGAZINES;
	    clsLazyLoad LAZY_LOADER;
	    /**
	     * The hosting activity, passed to clsLazyLoad.DisplayImage for each row.
	     */
	    Activity ACTIVITY;
	 
	    public adptMainMagazineList(Context context, Activity activity) {
	        CONTEXT = context;
	        INFLATER = (LayoutInflater)CONTEXT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        LAZY_LOADER = new clsLazyLoad(CONTEXT, true);
	        ACTIVITY = activity;
	    }
	    
	    public void loadMagazinesFromDatabase() {
	    	// The list is created once and then refilled in place, so the adapter keeps one list
	    	// instance.
	    	if(MAGAZINES == null) {
	    		MAGAZINES = new ArrayList<entMagazine>();
	    	}
	    	
	    	// Clearing first makes a reload replace the rows; switching from "A" to "D" shows only
	    	// the downloaded ones, not both sets.
	    	MAGAZINES.clear();
	    	List<entMagazine> _magazinesFromDatabase = new entMagazine().getAllMagazinesFromDatabase(CONTEXT, MODE);
	        for(int _i = 0; _i < _magazinesFromDatabase.size(); _i++) {
	        	MAGAZINES.add(_magazinesFromDatabase.get(_i));
	        }
	    }
	 
	    @Override
	    public int getCount() {
	        return MAGAZINES.size();
	    }
	 
	    @Override
	    public Object getItem(int position) {
	        return MAGAZINES.get(position);
	    }
	 
	    @Override
	    public long getItemId(int position) {
	        // The row ID is the magazine ID, not the position.
	        return MAGAZINES.get(position).getID();
	    }
	 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder _holder;
	        entMagazine _magazine = MAGAZINES.get(position);
	 
	        if(convertView == null) {
	            convertView = INFLATER.inflate(R.layout.main_magazin_list_row, null);
	            _holder = new ViewHolder();
	            _holder.TV_ID = (TextView)convertView.findViewById(R.id.tvId);
	            _holder.TV_NAME = (TextView)convertView.findViewById(R.id.tvName);
	            _holder.IV_THUMBNAIL = (ImageView)convertView.findViewById(R.id.ivThumbnail);
	            _holder.BTN_READ = (Button)convertView.findViewById(R.id.btnRead);
	            _holder.BTN_DOWNLOAD = (Button)convertView.findViewById(R.id.btnDownload);
	            _holder.BTN_DOWNLOADING = (Button)convertView.findViewById(R.id.btnDownloading);
	            convertView.setTag(_holder);
	        }
	        else {
	            _holder = (ViewHolder)convertView.getTag();
	        }
	        
            _holder.TV_ID.setText(String.valueOf(_magazine.getID()));
            // "--" in the description becomes a line break, so "Issue 4--Spring" shows on two
            // lines.
            String _description = _magazine.getDESCRIPTION().replace("--", "\n");
	        _holder.TV_NAME.setText(_description);
	        
	        _holder.BTN_READ.setTag(_magazine.getID()); // do NOT change this sequence, _holder is common, so button values change with each row
	        _holder.BTN_READ.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View tempView) {
					// The tag holds the ID set for the row this view last showed; it is turned
					// back into an int through its string form.
					readMagazine(Integer.valueOf(String.valueOf(tempView.getTag())));					
				}
			});
	        
	        _holder.BTN_DOWNLOAD.setTag(_magazine.getID());
	        _holder.BTN_DOWNLOAD.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View tempView) {
					downloadMagazine(Integer.valueOf(String.valueOf(tempView.getTag())));
				}
			});	        
	        
	        // Show button according to magazine status
	        if(_magazine.getDOWNLOAD_STATUS().equals("N")) {
	        	_holder.BTN_READ.setVisibility(View.GONE);
	        	_holder.BTN_DOWNLOAD.setVisibility(View.VISIBLE);
	        	_holder.BTN_DOWNLOADING.setVisibility(View.GONE);
	        }
	        else if(_magazine.getDOWNLOAD_STATUS().equals("R")) {
	        	_holder.BTN_READ.setVisibility(View.GONE);
	        	_holder.BTN_DOWNLOAD.setVisibility(View.GONE);
	        	_holder.BTN_DOWNLOADING.setVisibility(View.VISIBLE);
	        }
	        else if(_magazine.getDOWNLOAD_STATUS().equals("S")) {
	        	_holder.BTN_READ.setVisibility(View.VISIBLE);
	        	_holder.BTN_DOWNLOAD.setVisibility(View.GONE);
	        	_holder.BTN_DOWNLOADING.setVisibility(View.GONE);
	        }
	        
	        String _url = _magazine.getCOVER();
	        // The cover URL is set as the image view's tag before DisplayImage is called for that
	        // view.
	        _holder.IV_THUMBNAIL.setTag(_url);
	        LAZY_LOADER.DisplayImage(_url, ACTIVITY, _holder.IV_THUMBNAIL);
	        
	        return convertView;
	    }
	 
	    class ViewHolder {	    	
	    	TextView TV_ID;
	    	TextView TV_NAME;
	        ImageView IV_THUMBNAIL;
	        Button BTN_READ, BTN_DOWNLOAD, BTN_DOWNLOADING;
	    }
	}
}
