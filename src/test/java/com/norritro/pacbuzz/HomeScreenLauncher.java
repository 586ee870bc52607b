/*
 * Launches actMain and waits for its start-up refresh by queueing a marker task behind it on
 * AsyncTask's serial executor. It then prints one line per grid row: the id, the name with line
 * breaks shown as " / ", and the label of the visible action button.
 */
package com.norritro.pacbuzz;

import static com.norritro.pacbuzz.HomeScreenTest.grid;
import static com.norritro.pacbuzz.HomeScreenTest.start;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.norritro.pacbuzz.activities.actMain;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: opens the launcher activity, lets its start-up refresh
 * finish and prints what the home grid shows. Not a test: run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenLauncher {

	@Test
	public void launch() throws Exception {
		actMain _activity = start();
		// The refresh runs on AsyncTask's serial executor: whatever is queued after it runs once it ends.
		CountDownLatch _refreshed = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(_refreshed::countDown);
		// Returns after 30 s even if the refresh hasn't ended; await's result is not checked, so
		// the grid is printed as it stands.
		_refreshed.await(30, TimeUnit.SECONDS);
		// The refresh delivers its result through the main looper, so that must run before the
		// grid is read.
		shadowOf(Looper.getMainLooper()).idle();
		GridView _grid = grid(_activity);
		System.out.println("Home grid: " + _grid.getAdapter().getCount() + " issue(s)");
		for (int _i = 0; _i < _grid.getAdapter().getCount(); _i++) {
			View _row = _grid.getAdapter().getView(_i, null, _grid);
			String _button = "";
			// If several buttons are visible, the last one in this order wins; if none is, the
			// label stays empty.
			for (int _id : new int[] {R.id.btnDownload, R.id.btnDownloading, R.id.btnRead})
				if (_row.findViewById(_id).getVisibility() == View.VISIBLE)
					_button = ((TextView) _row.findViewById(_id)).getText().toString();
			System.out.println(((TextView) _row.findViewById(R.id.tvId)).getText() + " | "
					+ ((TextView) _row.findViewById(R.id.tvName)).getText().toString().replace("\n", " / ") + " | [" + _button + "]");
		}
	}
}
