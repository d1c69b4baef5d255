package de.velverex.virustotaluplink.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.velverex.virustotaluplink.R;
import de.velverex.virustotaluplink.adapter.FileAdapter;
import de.velverex.virustotaluplink.service.FileScannerService;
import de.velverex.virustotaluplink.utils.FileUtils;
import de.velverex.virustotaluplink.virustotal.VirusTotalFile;
import de.velverex.virustotaluplink.virustotal.VirusTotalScan;
import de.velverex.virustotaluplink.virustotal.VirusTotalScanReport;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.sprinkles.Query;

/**
 * Shows one file's stored report, opened with the long extra
 * de.velverex.virustotaluplink.extra.fileid. A finished file can be shared or scanned again.
 */
public class DetailActivity extends ActionBarActivity {

    private VirusTotalFile mFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        long id = getIntent().getLongExtra("de.velverex.virustotaluplink.extra.fileid", -1);
        mFile = Query.one(VirusTotalFile.class, "SELECT * FROM Files WHERE id = ?", id);
        if (mFile == null) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.textViewDetailName)).setText(mFile.name);
        ((TextView) findViewById(R.id.textViewDetailSize)).setText(FileUtils.getReadableFileSize(mFile.filesize));
        TextView result = (TextView) findViewById(R.id.textViewDetailResult);
        List<String> engines = new ArrayList<>();
        VirusTotalScanReport report = mFile.getScanReport();
        if (report != null) {
            result.setText(String.format("%d / %d", mFile.positives, mFile.total));
            for (VirusTotalScan scan : report.getScans()) {
                engines.add(scan.name + ": " + (scan.hasDetected ? scan.result : getString(R.string.not_detected)));
            }
        } else {
            result.setText(FileAdapter.getStatusText(mFile.state));
        }
        ((ListView) findViewById(R.id.listViewDetailScans)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, engines));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail, menu);
        // Only a finished file has a link to share and a hash the API knows.
        boolean finished = mFile.state == VirusTotalFile.STATE_FINISHED;
        menu.findItem(R.id.action_share).setVisible(finished);
        menu.findItem(R.id.action_rescan).setVisible(finished);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            FileUtils.shareFile(this, mFile);
            return true;
        }
        if (item.getItemId() == R.id.action_rescan) {
            mFile.state = VirusTotalFile.STATE_RESCAN;
            mFile.save();
            startService(new Intent(getApplicationContext(), FileScannerService.class));
            supportInvalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
