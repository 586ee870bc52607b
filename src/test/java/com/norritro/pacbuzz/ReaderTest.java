/*
 * Opens actRead directly on pages placed in external storage, laid out as a finished download
 * leaves them. It checks paging, the title's page counter, the thumbnail strip, and how large
 * pages are scaled down and later freed.
 */
package com.norritro.pacbuzz;

import static com.norritro.pacbuzz.HomeScreenTest.insert;
import static com.norritro.pacbuzz.HomeScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norritro.pacbuzz.activities.actRead;
import com.norritro.pacbuzz.utils.dbHelper;

import java.awt.image.BufferedImage;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	/** Opens actRead on a magazine as actMain's Read button does. */
	static actRead open(int id) {
		// The reader gets only the ID; the stored row supplies the folder name under PacBuzz and
		// the page count, TOTAL_PAGES.
		Intent _intent = new Intent(RuntimeEnvironment.getApplication(), actRead.class).putExtra("ID", id);
		return Robolectric.buildActivity(actRead.class, _intent).setup().get();
	}

	@Test
	public void readerPagesThroughTheIssueAndItsThumbnailStrip() throws Exception {
		insert(1, "SpringXI", "S");
		File _folder = new File(Environment.getExternalStorageDirectory(), "PacBuzz/SpringXI");
		_folder.mkdirs();
		for (int _page = 101; _page <= 102; _page++)
			Files.copy(new File("stubs/catalog/SpringXI/" + _page + ".pbz").toPath(), new File(_folder, _page + ".pbz").toPath());
		actRead _reader = open(1);
		TextView _title = _reader.findViewById(R.id.tvTitle);
		assertEquals("Spring: 1/2", _title.getText().toString());
		// The pager is the first child of layLargePages, so it is added in code rather than
		// declared in the layout.
		ViewPager _pager = (ViewPager) ((LinearLayout) _reader.findViewById(R.id.layLargePages)).getChildAt(0);
		assertEquals(2, _pager.getAdapter().getCount());
		// Changing the page updates the title at once, from 1/2 to 2/2.
		_pager.setCurrentItem(1);
		assertEquals("Spring: 2/2", _title.getText().toString());

		GridView _strip = _reader.findViewById(R.id.grdSmallPages);
		// The strip starts collapsed at height 0, and the button expands it.
		assertEquals(0, _strip.getLayoutParams().height);
		_reader.findViewById(R.id.btnShowHideSmallImages).performClick();
		assertTrue(_strip.getLayoutParams().height > 0);
		View _thumbnailRow = _strip.getAdapter().getView(0, null, _strip);
		ImageView _thumbnail = _thumbnailRow.findViewById(R.id.ivPageThumbnail);
		// Thumbnails are set asynchronously, so waitFor polls until one appears.
		waitFor(() -> _thumbnail.getDrawable() != null);
		// 600 x 800 pages are halved once for the 260 x 340 thumbnails.
		assertEquals(300, ((BitmapDrawable) _thumbnail.getDrawable()).getBitmap().getWidth());
		// Picking a thumbnail jumps the pager to that page and collapses the strip again.
		_strip.performItemClick(_thumbnailRow, 0, 0);
		assertEquals(0, _pager.getCurrentItem());
		assertEquals("Spring: 1/2", _title.getText().toString());
		assertEquals(0, _strip.getLayoutParams().height);
	}

	@Test
	public void highResolutionPagesAreScaledToTheScreenAndFreedOnceSwipedPast() throws Exception {
		insert(1, "Big", "S");
		try (dbHelper _dbHelper = new dbHelper(RuntimeEnvironment.getApplication())) {
			// insert writes TOTAL_PAGES 2, so it is raised to 3 to match the three pages written
			// below.
			_dbHelper.getWritableDatabase().execSQL("UPDATE MAGAZINES SET TOTAL_PAGES = 3");
		}
		File _folder = new File(Environment.getExternalStorageDirectory(), "PacBuzz/Big");
		_folder.mkdirs();
		for (int _page = 101; _page <= 103; _page++)
			ImageIO.write(new BufferedImage(3000, 4000, BufferedImage.TYPE_BYTE_BINARY), "png", new File(_folder, _page + ".pbz"));
		actRead _reader = open(1);
		ViewPager _pager = (ViewPager) ((LinearLayout) _reader.findViewById(R.id.layLargePages)).getChildAt(0);
		Bitmap _firstPage = ((BitmapDrawable) ((ImageView) _pager.getChildAt(0)).getDrawable()).getBitmap();
		// An unscaled page would be 3000 pixels wide, so this shows the first page was sampled
		// down for the screen.
		assertTrue(_firstPage.getWidth() < 2 * _reader.getResources().getDisplayMetrics().widthPixels);
		// Jumping to index 2 without animation moves index 0 outside ViewPager's default range of
		// one page either side, so its bitmap is expected to be recycled.
		_pager.setCurrentItem(2, false);
		assertTrue(_firstPage.isRecycled());
	}
}
