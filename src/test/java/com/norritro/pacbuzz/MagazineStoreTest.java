/*
 * Tests entMagazine's database methods directly, without the activity or a server. Saving a list
 * inserts only ids not yet stored and returns how many rows it inserted. Both update methods
 * refuse any status but N, R or S, showing an error toast and returning 0.
 */
package com.norritro.pacbuzz;

import static com.norritro.pacbuzz.HomeScreenTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.norritro.pacbuzz.entities.entMagazine;
import com.norritro.pacbuzz.utils.dbHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MagazineStoreTest {

	private final Context CONTEXT = RuntimeEnvironment.getApplication();
	private final entMagazine STORE = new entMagazine();

	@Test
	public void savingInsertsOnlyIdsNotYetStoredAndKeepsTheirStatus() {
		insert(1, "Spring", "R");
		// Reads the stored rows back, with the argument "A", to use as a server list with the same
		// ids.
		List<entMagazine> _fromServer = STORE.getAllMagazinesFromDatabase(CONTEXT, "A");
		// Id 1 is already stored, so nothing is inserted and its status stays R.
		assertEquals(0, STORE.saveMagazinesToDatabase(CONTEXT, _fromServer));
		assertEquals(1, STORE.getMagazineCountsFromDatabase(CONTEXT));
		assertEquals("R", STORE.getMagazineFromDatabase(CONTEXT, 1).getDOWNLOAD_STATUS());
		try (dbHelper _dbHelper = new dbHelper(CONTEXT)) {
			_dbHelper.getWritableDatabase().delete("MAGAZINES", null, null);
		}
		// With the table emptied, the same list inserts its one row.
		assertEquals(1, STORE.saveMagazinesToDatabase(CONTEXT, _fromServer));
		assertEquals("Spring", STORE.getMagazineFromDatabase(CONTEXT, 1).getNAME());
		// An id with no row gives null rather than an empty entity.
		assertNull(STORE.getMagazineFromDatabase(CONTEXT, 2));
	}

	@Test
	public void updatesTakeOnlyStatusesNRAndS() {
		insert(1, "Spring", "N");
		// Status X is refused: no row is written, 0 is returned and the error toast is shown.
		assertEquals(0, STORE.updateDownloadStatusForMagazine(CONTEXT, 1, "X", 9L));
		assertEquals(CONTEXT.getString(R.string.err_invalid_download_status_to_upload), ShadowToast.getTextOfLatestToast());
		// updateMagazineInDatabase refuses Q the same way and leaves the name and status as they
		// were.
		assertEquals(0, STORE.updateMagazineInDatabase(CONTEXT, 1, "Renamed", "d", "date", "c", "u", 3, "0", "Q"));
		entMagazine _unchanged = STORE.getMagazineFromDatabase(CONTEXT, 1);
		assertEquals("Spring", _unchanged.getNAME());
		assertEquals("N", _unchanged.getDOWNLOAD_STATUS());

		assertEquals(1, STORE.updateDownloadStatusForMagazine(CONTEXT, 1, "R", 42L));
		// The download id is stored as text: 42L reads back as "42".
		assertEquals("42", STORE.getMagazineFromDatabase(CONTEXT, 1).getDOWNLOAD_ID());
		assertEquals(1, STORE.updateMagazineInDatabase(CONTEXT, 1, "Renamed", "d", "date", "c", "u", 3, "0", "S"));
		assertEquals("Renamed", STORE.getMagazineFromDatabase(CONTEXT, 1).getNAME());
		// Id 5 has no row, so even a valid status updates 0 rows.
		assertEquals(0, STORE.updateDownloadStatusForMagazine(CONTEXT, 5, "S", 0L));
	}
}
