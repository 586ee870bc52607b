/*
 * Drives actMain's download flow with Robolectric's DownloadManager shadow in place of the system
 * service. Clicking Download only records a request in the shadow. finish then copies the file
 * from the server that StubServer runs and sets the request's status. broadcastDownloadComplete
 * sends the completion broadcast and runs its receiver. The tests check storage gating, the stored
 * statuses N, R and S, unpacking, opening the reader and how failed and still-running downloads
 * are handled.
 */
package com.norritro.pacbuzz;

import static com.norritro.pacbuzz.HomeScreenTest.grid;
import static com.norritro.pacbuzz.HomeScreenTest.start;
import static com.norritro.pacbuzz.HomeScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.norritro.pacbuzz.activities.actMain;
import com.norritro.pacbuzz.activities.actRead;
import com.norritro.pacbuzz.entities.entMagazine;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private final Context CONTEXT = RuntimeEnvironment.getApplication();
	/**
	 * The shadow keeps each enqueued request instead of transferring it, so nothing reaches disk
	 * until finish runs.
	 */
	private final ShadowDownloadManager DOWNLOADS = shadowOf((DownloadManager) CONTEXT.getSystemService(Context.DOWNLOAD_SERVICE));

	@ClassRule
	public static final StubServer SERVER = new StubServer();

	/**
	 * Waits for the start-up refresh to load the server's two issues, so positions 0 and 1 exist.
	 */
	private GridView refreshedGrid(actMain activity) throws Exception {
		GridView _grid = grid(activity);
		waitFor(() -> _grid.getAdapter().getCount() == 2);
		return _grid;
	}

	private entMagazine magazine(int id) {
		return new entMagazine().getMagazineFromDatabase(CONTEXT, id);
	}

	/** Clicks Download on the grid's row and returns the id of the request it queued. */
	private long download(GridView grid, int position) {
		grid.getAdapter().getView(position, null, grid).findViewById(R.id.btnDownload).performClick();
		// Assumes position p shows the magazine with id p + 1, as it does for the two-issue
		// catalog; the app stores the request id as text in DOWNLOAD_ID.
		return Long.parseLong(magazine(position + 1).getDOWNLOAD_ID());
	}

	/** Plays DownloadManager's part: transfers the request (when it succeeded) and sets its status. */
	private void finish(long downloadId, int status) throws Exception {
		DownloadManager.Request _request = DOWNLOADS.getRequest(downloadId);
		if (status == DownloadManager.STATUS_SUCCESSFUL)
			try (InputStream _in = new URL(shadowOf(_request).getUri().toString()).openStream()) {
				Files.copy(_in, new File(shadowOf(_request).getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		shadowOf(_request).setStatus(status);
	}

	private void broadcastDownloadComplete() {
		CONTEXT.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		// The receiver's work is posted to the main looper, so idling it finishes the handling
		// before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadQueuesTheIssueOnlyWithWritableStorage() throws Exception {
		GridView _grid = refreshedGrid(start());
		// External storage has not been made writable yet, so the click should only show the error
		// toast and queue nothing.
		download(_grid, 0);
		assertEquals(CONTEXT.getString(R.string.err_external_storage_not_writable), ShadowToast.getTextOfLatestToast());
		assertEquals(0, DOWNLOADS.getRequestCount());
		assertEquals("N", magazine(1).getDOWNLOAD_STATUS());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Puts a stale file at the download's destination; the app is expected to delete it before
		// queuing a request for the same path.
		File _older = new File(Environment.getExternalStorageDirectory(), "PacBuzz/SpringXI.zip");
		_older.getParentFile().mkdirs();
		Files.write(_older.toPath(), new byte[] {1});
		long _id = download(_grid, 0);
		assertTrue(!_older.exists());
		assertEquals(1, DOWNLOADS.getRequestCount());
		assertEquals("R", magazine(1).getDOWNLOAD_STATUS());
		DownloadManager.Request _request = DOWNLOADS.getRequest(_id);
		assertEquals("http://localhost:18080/content/SpringXI.zip", shadowOf(_request).getUri().toString());
		assertEquals(Uri.fromFile(_older), shadowOf(_request).getDestination());
		// While the status is R the row shows the downloading button instead of Download.
		assertEquals(View.VISIBLE, _grid.getAdapter().getView(0, null, _grid).findViewById(R.id.btnDownloading).getVisibility());
	}

	@Test
	public void completedDownloadIsUnpackedAndOpensInTheReader() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		actMain _activity = start();
		GridView _grid = refreshedGrid(_activity);
		// Queues issue 1's zip, copies it to its destination and marks the request successful.
		finish(download(_grid, 0), DownloadManager.STATUS_SUCCESSFUL);
		broadcastDownloadComplete();
		// Page 103 shows that the zip was unpacked in full into PacBuzz/SpringXI, three pages in
		// all.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "PacBuzz/SpringXI/103.pbz").isFile());
		assertEquals("S", magazine(1).getDOWNLOAD_STATUS());
		assertEquals(CONTEXT.getString(R.string.msg_magazine_download_complete), ShadowToast.getTextOfLatestToast());
		// The custom broadcast has made the home grid reload: the row now offers Read.
		View _row = _grid.getChildAt(0);
		assertEquals(View.VISIBLE, _row.findViewById(R.id.btnRead).getVisibility());

		_row.findViewById(R.id.btnRead).performClick();
		Intent _read = shadowOf(_activity).getNextStartedActivity();
		// Replays the started intent into a real actRead to check that it opens the downloaded
		// issue with its three pages.
		actRead _reader = Robolectric.buildActivity(actRead.class, _read).setup().get();
		assertEquals("Spring: 1/3", ((TextView) _reader.findViewById(R.id.tvTitle)).getText().toString());
	}

	@Test
	public void failedDownloadReturnsToNotDownloadedAndARunningOneStaysRequested() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		GridView _grid = refreshedGrid(start());
		// Both issues are queued; issue 1's request fails, while issue 2's is still running when
		// the single broadcast arrives.
		finish(download(_grid, 0), DownloadManager.STATUS_FAILED);
		finish(download(_grid, 1), DownloadManager.STATUS_RUNNING);
		broadcastDownloadComplete();
		assertEquals("N", magazine(1).getDOWNLOAD_STATUS());
		assertEquals(CONTEXT.getString(R.string.err_downloading_magazine), ShadowToast.getTextOfLatestToast());
		assertEquals("R", magazine(2).getDOWNLOAD_STATUS());
	}
}
