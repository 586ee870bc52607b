/*
 * Runs actMain against the server that StubServer starts on port 18080 and checks the start-up
 * refresh. Issues from the server join the rows already stored, and a stored row keeps its
 * download status. With no network the database is left as it was. A loaded cover reaches only a
 * view still tagged with its url. The helpers insert, start, grid and waitFor come from
 * HomeScreenTest.
 */
package com.norritro.pacbuzz;

import static com.norritro.pacbuzz.HomeScreenTest.grid;
import static com.norritro.pacbuzz.HomeScreenTest.insert;
import static com.norritro.pacbuzz.HomeScreenTest.start;
import static com.norritro.pacbuzz.HomeScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norritro.pacbuzz.activities.actMain;
import com.norritro.pacbuzz.entities.entMagazine;
import com.norritro.pacbuzz.utils.clsLazyLoad;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogServerTest {

	/**
	 * Started before the first test and stopped after the last, so every test here shares one
	 * server process.
	 */
	@ClassRule
	public static final StubServer SERVER = new StubServer();

	/**
	 * Counts the magazine rows in the app's database through entMagazine.
	 */
	static int stored() {
		return new entMagazine().getMagazineCountsFromDatabase(RuntimeEnvironment.getApplication());
	}

	@Test
	public void refreshAddsTheServersIssuesAndKeepsTheLocalStatusOfKnownOnes() throws Exception {
		// Issue 2 is stored as S before the refresh; the assertion on it below checks that the
		// server's copy of issue 2 does not reset that status.
		insert(2, "Summer", "S");
		actMain _activity = start();
		GridView _grid = grid(_activity);
		// The refresh runs in the background, so waitFor idles the main looper until the server's
		// other issue makes two rows.
		waitFor(() -> _grid.getAdapter().getCount() == 2);
		View _spring = _grid.getAdapter().getView(0, null, _grid);
		assertEquals("Spring 2026\nIssue 1", ((TextView) _spring.findViewById(R.id.tvName)).getText().toString());
		assertEquals(View.VISIBLE, _spring.findViewById(R.id.btnDownload).getVisibility());
		View _summer = _grid.getAdapter().getView(1, null, _grid);
		assertEquals(View.VISIBLE, _summer.findViewById(R.id.btnRead).getVisibility());
		assertEquals("S", new entMagazine().getMagazineFromDatabase(_activity, 2).getDOWNLOAD_STATUS());
	}

	@Test
	public void withoutNetworkTheGridKeepsTheDatabaseRows() throws Exception {
		insert(7, "Old", "N");
		ConnectivityManager _manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app is expected to skip the refresh entirely.
		shadowOf(_manager).setActiveNetworkInfo(null);
		actMain _activity = start();
		// Gives a refresh, if one had started, time to finish and post its result before the
		// counts are read.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, grid(_activity).getAdapter().getCount());
		assertEquals(1, stored());
	}

	@Test
	public void coverReachesOnlyARowStillShowingItsIssue() throws Exception {
		actMain _activity = start();
		GridView _grid = grid(_activity);
		waitFor(() -> _grid.getAdapter().getCount() == 2);
		ImageView _cover = _grid.getAdapter().getView(0, null, _grid).findViewById(R.id.ivThumbnail);
		waitFor(() -> _cover.getDrawable() != null);
		// clsLazyLoad decodes covers without scaling, so the width equals that of the served
		// image.
		assertEquals(600, ((BitmapDrawable) _cover.getDrawable()).getBitmap().getWidth());
		// A recycled row that now shows another issue must not get this cover.
		String _url = "http://localhost:18080/cover/Summer";
		ImageView _rebound = new ImageView(_activity), _current = new ImageView(_activity);
		_rebound.setTag("http://localhost:18080/cover/Other");
		_current.setTag(_url);
		// A fresh memory-only loader, so its empty map makes both calls below miss and fetch.
		clsLazyLoad _loader = new clsLazyLoad(_activity, false);
		// Both views get the same url, but only _current carries it as its tag.
		_loader.DisplayImage(_url, _activity, _rebound);
		_loader.DisplayImage(_url, _activity, _current);
		waitFor(() -> _current.getDrawable() != null);
		// Each call queued its own fetch, so this waits for _rebound's to finish and post too
		// before checking that it stayed empty.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(_rebound.getDrawable());
	}
}
