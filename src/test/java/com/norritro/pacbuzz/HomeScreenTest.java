/*
 * Holds the helpers that the other test classes import (insert, waitFor, start and grid). Its own
 * tests check what actMain shows from stored rows alone: the splash and title font, the rows and
 * their buttons, the All and Downloaded filters, and sharing. The tests rely on each one starting
 * with an empty database, so the rows come only from that test's insert calls.
 */
package com.norritro.pacbuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.norritro.pacbuzz.activities.actMain;
import com.norritro.pacbuzz.utils.dbHelper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	/** Stores one magazine row the way the app's refresh does. */
	static void insert(int id, String name, String status) {
		ContentValues _values = new ContentValues();
		_values.put("ID", id);
		_values.put("NAME", name);
		// For id 1 and name SpringXI this gives "SpringXI--Issue 1", which the grid shows as
		// "SpringXI\nIssue 1".
		_values.put("DESCRIPTION", name + "--Issue " + id);
		_values.put("DATE", "2026-01-0" + id);
		// These urls use port 1, not the local server's 18080, so inserted rows never fetch from
		// that server.
		_values.put("COVER", "http://localhost:1/cover/" + name);
		_values.put("CONTENT", "http://localhost:1/content/" + name + ".zip");
		_values.put("TOTAL_PAGES", 2);
		_values.put("DOWNLOAD_ID", "0");
		_values.put("DOWNLOAD_STATUS", status);
		// Try-with-resources closes the helper, and with it the database, right after the insert.
		try (dbHelper _dbHelper = new dbHelper(RuntimeEnvironment.getApplication())) {
			_dbHelper.getWritableDatabase().insert("MAGAZINES", null, _values);
		}
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds of 50 ms give the 10 s limit; each round idles the main looper so results
		// posted from worker threads are delivered.
		for (int _i = 0; _i < 200 && !condition.getAsBoolean(); _i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition still doesn't hold after the last round.
		assertTrue(condition.getAsBoolean());
	}

	static actMain start() {
		// setup runs the activity through create, start, resume and visible; the idle then runs
		// whatever those steps posted.
		ActivityController<actMain> _controller = Robolectric.buildActivity(actMain.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return _controller.get();
	}

	static GridView grid(actMain activity) {
		GridView _grid = activity.findViewById(R.id.gridMagazines);
		// Lays the grid out at a fixed 480 x 4000 so its rows exist as children, which getChildAt
		// in DownloadTest relies on.
		_grid.measure(0, 0);
		_grid.layout(0, 0, 480, 4000);
		return _grid;
	}

	@Test
	public void homeScreenListsStoredMagazinesAndHidesSplashAfterThreeSeconds() {
		insert(1, "SpringXI", "N");
		insert(2, "Summer", "S");
		actMain _activity = start();
		View _splash = _activity.findViewById(R.id.laySplashBack);
		// Right after start the splash is still up; it hides only after the 3 s delay run below.
		assertEquals(View.VISIBLE, _splash.getVisibility());
		Typeface _font = ((TextView) _activity.findViewById(R.id.tvTitle)).getTypeface();
		// The title has been given a font other than the default.
		assertTrue(_font != null && _font != Typeface.DEFAULT);
		GridView _grid = grid(_activity);
		assertEquals(2, _grid.getAdapter().getCount());
		View _row = _grid.getAdapter().getView(0, null, _grid);
		assertEquals("1", ((TextView) _row.findViewById(R.id.tvId)).getText().toString());
		assertEquals("SpringXI\nIssue 1", ((TextView) _row.findViewById(R.id.tvName)).getText().toString());
		assertEquals(View.VISIBLE, _row.findViewById(R.id.btnDownload).getVisibility());
		assertEquals(View.GONE, _row.findViewById(R.id.btnRead).getVisibility());
		// Advances the main looper's clock by 3 s, running the delayed task that hides the splash.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(View.GONE, _splash.getVisibility());
	}

	@Test
	public void allAndDownloadedButtonsFilterTheGrid() {
		insert(1, "Spring", "N");
		insert(2, "Summer", "S");
		insert(3, "Autumn", "R");
		actMain _activity = start();
		GridView _grid = grid(_activity);
		// The activity's btnDownload filters to downloaded rows: only id 2 (status S) stays, while
		// id 3 (status R) is left out.
		_activity.findViewById(R.id.btnDownload).performClick();
		assertEquals(1, _grid.getAdapter().getCount());
		assertEquals(2, _grid.getAdapter().getItemId(0));
		_activity.findViewById(R.id.btnAll).performClick();
		assertEquals(3, _grid.getAdapter().getCount());
	}

	@Test
	public void shareOpensAChooserForPlainText() {
		actMain _activity = start();
		_activity.findViewById(R.id.btnShare).performClick();
		Intent _chooser = shadowOf(_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, _chooser.getAction());
		Intent _share = _chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, _share.getAction());
		assertEquals("text/plain", _share.getType());
	}
}
