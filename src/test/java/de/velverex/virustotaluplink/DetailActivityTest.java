package de.velverex.virustotaluplink;

import static de.velverex.virustotaluplink.TestSupport.await;
import static de.velverex.virustotaluplink.TestSupport.load;
import static de.velverex.virustotaluplink.TestSupport.queued;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import de.velverex.virustotaluplink.activities.DetailActivity;
import de.velverex.virustotaluplink.service.FileScannerService;
import de.velverex.virustotaluplink.virustotal.VirusTotalFile;
import de.velverex.virustotaluplink.virustotal.VirusTotalScanReport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    private DetailActivity open(long id) {
        Intent intent = new Intent(app, DetailActivity.class).putExtra("de.velverex.virustotaluplink.extra.fileid", id);
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static VirusTotalFile finished() {
        VirusTotalFile file = new VirusTotalFile("/sdcard/tool.exe", "tool.exe", 3 * 1024 * 1024);
        file.state = VirusTotalFile.STATE_FINISHED;
        file.setScanReport(new Gson().fromJson("{\"positives\": 1, \"total\": 2, \"permalink\": \"http://127.0.0.1/r/1\","
                + " \"scans\": {\"beta\": {\"detected\": false}, \"Alpha\": {\"detected\": true, \"result\": \"Trojan.X\"}}}",
                VirusTotalScanReport.class));
        file.save();
        return file;
    }

    @Test
    public void showsTheStoredReportOrTheStatus() {
        DetailActivity detail = open(finished().id);
        assertEquals("tool.exe", text(detail, R.id.textViewDetailName));
        assertEquals("~ 3 mB", text(detail, R.id.textViewDetailSize));
        assertEquals("1 / 2", text(detail, R.id.textViewDetailResult));
        ListView scans = (ListView) detail.findViewById(R.id.listViewDetailScans);
        assertEquals(2, scans.getAdapter().getCount());
        assertEquals("Alpha: Trojan.X", scans.getAdapter().getItem(0));
        assertEquals("beta: clean", scans.getAdapter().getItem(1));

        VirusTotalFile waiting = new VirusTotalFile("/sdcard/new.bin", "new.bin", 10);
        waiting.save();
        DetailActivity pending = open(waiting.id);
        assertEquals("queued", text(pending, R.id.textViewDetailResult));
        assertEquals(0, ((ListView) pending.findViewById(R.id.listViewDetailScans)).getAdapter().getCount());
    }

    @Test
    public void shareSendsTheReportLink() {
        DetailActivity detail = open(finished().id);
        shadowOf(detail).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Scan report of tool.exe", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("tool.exe: http://127.0.0.1/r/1\n\n" + app.getString(R.string.share_body), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rescanFetchesANewReportAndTheServiceGoesOn() throws Exception {
        TestSupport.startStandIn();
        VirusTotalFile file = queued(folder.getRoot(), "sample.bin", "sample", VirusTotalFile.STATE_NEVER_ANALYZED);
        FileScannerService first = Robolectric.buildService(FileScannerService.class).create().get();
        await(() -> shadowOf(first).isStoppedBySelf());
        String firstScan = load(file.id).getScanReport().scanDate;
        VirusTotalFile next = queued(folder.getRoot(), "next.bin", "next", VirusTotalFile.STATE_IDLE);
        Thread.sleep(1000); // the stand-in's scan dates count seconds

        DetailActivity detail = open(file.id);
        shadowOf(detail).clickMenuItem(R.id.action_rescan);
        assertEquals(VirusTotalFile.STATE_RESCAN, load(file.id).state);
        assertEquals(FileScannerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Robolectric.buildService(FileScannerService.class).create();
        await(() -> load(file.id).state == VirusTotalFile.STATE_UPLOADED);
        await(() -> load(file.id).state == VirusTotalFile.STATE_FINISHED && load(next.id).state == VirusTotalFile.STATE_FINISHED);
        assertNotEquals(firstScan, load(file.id).getScanReport().scanDate);
    }
}
