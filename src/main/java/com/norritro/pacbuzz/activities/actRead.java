/*
 * Shows the pages of one downloaded magazine, read from files on external storage. The magazine ID
 * arrives as an intent extra, and the matching database row gives the name and page count. Those
 * two values build one file path per page inside the folder named after the magazine. The paths
 * feed two views: a zoomable pager with one page per screen and a one-row thumbnail grid. The
 * grid's height is zero until the toggle button opens it. Tapping a thumbnail moves the pager to
 * that page and closes the grid again, and the title tracks the current page out of the total.
 */
package com.norritro.pacbuzz.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norritro.pacbuzz.R;
import com.norritro.pacbuzz.entities.entMagazine;
import com.norritro.pacbuzz.utils.BitmapWorker;
import com.norritro.pacbuzz.utils.HackyViewPager;
import com.norritro.pacbuzz.utils.clsGeneralUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class actRead extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private RelativeLayout LAY_PARENT;
	private LinearLayout LAY_LARGE_IMAGE_PAGER;
	private ImageButton BTN_SHOW_HIDE_SMALL_IMAGES;
	/**
	 * Mirrors the grid height: false while it is 0, true while it is 130dp.
	 */
	private boolean IS_SMALL_IMAGES_VISIBLE = false;
	TextView TV_TITLE;
	GridView GRID_SMALL_PAGES;
	private ViewPager LARGE_IMAGE_PAGER;
	private adptLargePages ADAPTER_LARGE_PAGES;
	private entMagazine MAGAZINE;
	private List<String> MAGAZINE_PAGE_PATHS;
	/**
	 * Holds the bitmap decoded by the most recent instantiateItem.
	 */
	private Bitmap LARGE_BITMAP;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.read_magazine);
		
		initiatePageControls();
		
		loadMagazineAndItsDetails();
	}
	
	private void loadMagazineAndItsDetails() {
		Intent _intent = getIntent();
		// The ID is the extra "ID" that actMain.readMagazine puts into the intent.
		int _magazineID = _intent.getExtras().getInt("ID");
		
		MAGAZINE = new entMagazine().getMagazineFromDatabase(getApplicationContext(), _magazineID);
		// "XI" is removed from the name for display; the counter starts at page 1.
		TV_TITLE.setText(MAGAZINE.getNAME().replace("XI", "") + ": 1/" + MAGAZINE.getTOTAL_PAGES());
		
		File _file = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.pacbuzz_folder_name) + "/" + MAGAZINE.getNAME());
		String _filePath = _file.getAbsolutePath() + "/";
		
		MAGAZINE_PAGE_PATHS = new ArrayList<String>();
		String _pagePath = "";
		int _currentPage = 0;
		for(int _i = 0; _i < MAGAZINE.getTOTAL_PAGES(); _i++) {
			// Page files are numbered from 101, so a three-page magazine gives 101.pbz, 102.pbz
			// and 103.pbz.
			_currentPage = _i + 1 + 100;
			_pagePath = _filePath + _currentPage + ".pbz";
			MAGAZINE_PAGE_PATHS.add(_pagePath);
		}
		
		// The pager is created in code and added to layLargePages rather than taken from the
		// layout.
		LARGE_IMAGE_PAGER = new HackyViewPager(getApplicationContext());
		
		LAY_LARGE_IMAGE_PAGER = (LinearLayout)findViewById(R.id.layLargePages);
		LAY_LARGE_IMAGE_PAGER.addView(LARGE_IMAGE_PAGER); 
		
        ADAPTER_LARGE_PAGES = new adptLargePages();
        LARGE_IMAGE_PAGER.setAdapter(ADAPTER_LARGE_PAGES);
        
        LARGE_IMAGE_PAGER.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageSelected(int position) {
				// position counts from zero, so the first page shows as 1.
				TV_TITLE.setText(MAGAZINE.getNAME().replace("XI", "") + ": " + (position+1) + "/" + MAGAZINE.getTOTAL_PAGES());
			}
		});
        
        GRID_SMALL_PAGES = (GridView)findViewById(R.id.grdSmallPages);
		GRID_SMALL_PAGES.setAdapter(new adptSmallPages(this.getApplicationContext()));
		// One column per page keeps all thumbnails in a single row.
		GRID_SMALL_PAGES.setNumColumns(MAGAZINE.getTOTAL_PAGES());
		
		// determine parent-gridview's width according to number of columns
		ViewGroup.LayoutParams _layoutParameters = GRID_SMALL_PAGES.getLayoutParams();
		// Width is pages × 90dp in pixels; 10 pages at density 2.0 gives 1800 px.
		_layoutParameters.width = (int)(MAGAZINE.getTOTAL_PAGES() * 90 * clsGeneralUtil.getScreenDensity(getApplicationContext())); // 90dp            
		// Height 0 starts the strip hidden, matching IS_SMALL_IMAGES_VISIBLE = false.
		_layoutParameters.height = 0;
		GRID_SMALL_PAGES.setLayoutParams(_layoutParameters);
		
		GRID_SMALL_PAGES.setOnItemClickListener(this);
	}
	
	private void initiatePageControls() {
		LAY_PARENT = (RelativeLayout)findViewById(R.id.layParent);
		BTN_SHOW_HIDE_SMALL_IMAGES = (ImageButton)findViewById(R.id.btnShowHideSmallImages);
		BTN_SHOW_HIDE_SMALL_IMAGES.setOnClickListener(this);
		TV_TITLE = (TextView)findViewById(R.id.tvTitle);
		
		clsGeneralUtil.changeFonts(this.getApplicationContext(), LAY_PARENT);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Both adapters index MAGAZINE_PAGE_PATHS, so a grid position is also a pager position;
		// false jumps there without a smooth scroll.
		LARGE_IMAGE_PAGER.setCurrentItem(position, false);
		
		hideSmallImages();
	}
	
	@Override
	public void onClick(View v) {

		if(v.getId() == BTN_SHOW_HIDE_SMALL_IMAGES.getId()) {
			if(IS_SMALL_IMAGES_VISIBLE) {
				hideSmallImages();
			}
			else {
				showSmallImages();
			}
		}
	}
	
	private void showSmallImages() {
		// show the thumbnail strip at 130dp height
		ViewGroup.LayoutParams _layoutParameters = GRID_SMALL_PAGES.getLayoutParams();
		// 130dp in pixels; at density 1.5 this is 195 px.
		_layoutParameters.height = (int)(130 * clsGeneralUtil.getScreenDensity(getApplicationContext()));
		GRID_SMALL_PAGES.setLayoutParams(_layoutParameters);
		
		IS_SMALL_IMAGES_VISIBLE = true;		
	}

	private void hideSmallImages() {
		// collapse the thumbnail strip
		ViewGroup.LayoutParams _layoutParameters = GRID_SMALL_PAGES.getLayoutParams();
		_layoutParameters.height = 0;
		GRID_SMALL_PAGES.setLayoutParams(_layoutParameters);
		
		IS_SMALL_IMAGES_VISIBLE = false;		
	}
	
	class asyncSmallImageLoader extends AsyncTask<Void, Void, Bitmap> {

		/**
		 * A weak reference keeps a pending task from holding the thumbnail view alive.
		 */
		private final WeakReference<ImageView> IMAGE_REFERENCE;
		String PATH;
		
		public asyncSmallImageLoader(ImageView iv, String path) {
			IMAGE_REFERENCE = new WeakReference<ImageView>(iv);
			PATH = path;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Decodes the page file sampled down for a target of about 260 × 340 pixels.
			return BitmapWorker.decodeSampledBitmapFromPath(PATH, 260, 340);
		}
		
		@Override 
	    protected void onPostExecute(Bitmap bitmap) { 
	        // A null bitmap, such as from a failed decode, leaves the thumbnail unchanged.
	        if(IMAGE_REFERENCE != null && bitmap != null) { 
	            ImageView _iv = IMAGE_REFERENCE.get(); 
	            if (_iv != null) { 
	                _iv.setImageBitmap(bitmap); 
	            } 
	        } 
	    }
	}	
	
	//====================================ADAPTER_FOR_SMALL_PAGES=====================================/
	class adptSmallPages extends BaseAdapter {
		
		LayoutInflater INFLATER;

		public adptSmallPages(Context context) {
			 INFLATER = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return MAGAZINE_PAGE_PATHS.size();
		}

		@Override
		public Object getItem(int position) {			
			return MAGAZINE_PAGE_PATHS.get(position);
		}

		@Override
		public long getItemId(int position) {			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder _holder;
			
            if(convertView == null) {
            	convertView = INFLATER.inflate(R.layout.magazine_page_list_row, null);
            	_holder = new ViewHolder();            	
            	_holder.TV_ROW_NUMBER = (TextView)convertView.findViewById(R.id.tvPageNumber);
            	_holder.IV_THUMBNAIL = (ImageView)convertView.findViewById(R.id.ivPageThumbnail);
                convertView.setTag(_holder);
            }
            else {
                _holder = (ViewHolder)convertView.getTag();
            }
            _holder.TV_ROW_NUMBER.setText(String.valueOf(position + 1));
            
            // Every getView call starts its own task, so each thumbnail is decoded off the UI
            // thread.
            new asyncSmallImageLoader(_holder.IV_THUMBNAIL, MAGAZINE_PAGE_PATHS.get(position)).execute();            
			return convertView;
		}
		
		class ViewHolder 
	    {
	        TextView TV_ROW_NUMBER;
	        ImageView IV_THUMBNAIL;
	    }		
	}
	

	
	//====================================ADAPTER_FOR_LARGE_PAGES=====================================/
	class adptLargePages extends PagerAdapter {
		
		@Override
		public int getCount() {
			return MAGAZINE_PAGE_PATHS.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			PhotoView _photoView = new PhotoView(container.getContext());
			
			// Each instantiated page is decoded from its file scaled down to about the screen size.
			// LARGE_BITMAP keeps only the latest one.
			LARGE_BITMAP = BitmapWorker.decodeSampledBitmapFromPath(MAGAZINE_PAGE_PATHS.get(position), getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
			
			_photoView.setImageBitmap(LARGE_BITMAP);
			container.addView(_photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			
			// The container's tag ends up holding the position of the last page instantiated.
			container.setTag(position);
			
			return _photoView;
		}	
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			// The removed page is no longer shown, so its bitmap is freed now.
			Bitmap _bitmap = ((BitmapDrawable)((PhotoView) object).getDrawable()).getBitmap();
			// Recycling frees the bitmap's pixel memory at once instead of waiting for garbage
			// collection.
			if(_bitmap != null) _bitmap.recycle();
		}		
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the PhotoView itself as the key, so a page matches only its
			// own view.
			return view == object;
		}
	}
}
