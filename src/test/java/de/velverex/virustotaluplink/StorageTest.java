/*
 * Checks that scan records come back intact from the database. Two records are saved, and the
 * newer one is saved again with a finished state and a scan report. All rows are then read back,
 * sorted and compared field by field. Deleting one record must leave exactly one row.
 */
package de.velverex.virustotaluplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import de.velverex.virustotaluplink.virustotal.VirusTotalFile;
import de.velverex.virustotaluplink.virustotal.VirusTotalScanReport;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.sprinkles.Query;

/** The database that the app opens at start-up keeps the records. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void recordsComeBackNewestFirstWithTheirIds() {
        VirusTotalFile older = new VirusTotalFile("/sdcard/a.bin", "a.bin", 1);
        older.uploaded = 1000;
        older.save();
        VirusTotalFile newer = new VirusTotalFile("/sdcard/b.bin", "b.bin", 2);
        newer.uploaded = 2000;
        newer.save();
        VirusTotalScanReport report = new VirusTotalScanReport();
        report.permalink = "http://127.0.0.1/r/b";
        newer.setScanReport(report);
        newer.state = VirusTotalFile.STATE_FINISHED;
        // This third save must update the row that the save above created rather than add a new
        // one, since the size check below expects exactly 2 rows.
        newer.save();

        List<VirusTotalFile> files = Query.all(VirusTotalFile.class).get().asList();
        // The assertions expect the record with uploaded 2000 ahead of the one with 1000, so this
        // sort must order records newest first.
        Collections.sort(files);
        assertEquals(2, files.size());
        assertNotEquals(older.id, newer.id);
        assertEquals(newer.id, files.get(0).id);
        assertEquals(VirusTotalFile.STATE_FINISHED, files.get(0).state);
        // The report attached before the last save has to survive the reload, with its permalink
        // unchanged.
        assertEquals("http://127.0.0.1/r/b", files.get(0).getScanReport().permalink);
        assertEquals(older.id, files.get(1).id);

        // Deleting by the older record's id must leave the newer row untouched.
        older.delete();
        assertEquals(1, Query.all(VirusTotalFile.class).get().size());
    }
}
