/*
 * Takes a file handed to the app and queues it for scanning. onCreate binds the views in init and
 * then resolves the incoming intent in getData into mVirusTotalFile, closing the screen with a
 * toast whenever no usable file results. The upload button then chains three asynchronous steps:
 * startUpload copies the file to a temporary location, calculateMD5 hashes it, and the saved
 * record is handed off by starting FileScannerService. Paths inside the app's own data directory
 * are refused before any file is read.
 */
package de.velverex.virustotaluplink.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.velverex.virustotaluplink.R;
import de.velverex.virustotaluplink.service.FileScannerService;
import de.velverex.virustotaluplink.utils.FileUtils;
import de.velverex.virustotaluplink.virustotal.VirusTotalFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class UploadActivity extends Activity {

    /**
     * The record being prepared. It is null until setFileFromUri or setFileFromPath succeeds, and
     * stays null on failure, which makes getData close the screen.
     */
    private VirusTotalFile mVirusTotalFile;

    private Button buttonUpload;
    private TextView textViewPrivacy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        // init must run first because getData writes the file name onto buttonUpload.
        init();
        getData();
    }

    private void init() {
        buttonUpload = (Button) findViewById(R.id.buttonUpload);
        textViewPrivacy = (TextView) findViewById(R.id.textViewUploadPrivacy);

        buttonUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpload();
            }
        });

        textViewPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.virustotal.com/en/about/privacy/"));
                startActivity(intent);
            }
        });
    }

    /**
     * Every call to finish in this class goes through here, so success and failure exits both use
     * the slide_bottom_to_top animation.
     */
    @Override
    public void finish() {

        super.finish();
        overridePendingTransition(0, R.anim.slide_bottom_to_top);
    }

    /**
     * Disabling the button stops a second tap from starting a parallel copy. Its text then shows
     * progress: copying here, hashing in calculateMD5, which runs only after a successful copy.
     */
    private void startUpload() {
        buttonUpload.setEnabled(false);
        buttonUpload.setText(R.string.copy_file);
        FileUtils.saveToTmp(this, mVirusTotalFile, new FileUtils.CopyInterface() {
            @Override
            public void onFileCopied(boolean success) {
                if (success) {
                    calculateMD5();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.failed_to_open_file, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
    }

    private void calculateMD5() {
        buttonUpload.setText(R.string.calculating_hash);
        FileUtils.calculateMD5Hash(this, mVirusTotalFile, new FileUtils.HashInterface() {
            @Override
            public void onMD5Calculated(String md5) {
                if (md5 != null) {

                    // The hash is stored and the record saved before FileScannerService is
                    // started, so the record is persisted by the time the service is launched.
                    mVirusTotalFile.md5 = md5;
                    mVirusTotalFile.save();

                    startService(new Intent(getApplicationContext(), FileScannerService.class));

                    finish();

                } else {
                    Toast.makeText(getApplicationContext(), R.string.failed_to_open_file, Toast.LENGTH_LONG).show();
                    // On a failed hash the temporary copy made by startUpload is deleted before
                    // closing.
                    FileUtils.removeTmpFile(getApplicationContext(), mVirusTotalFile);
                    finish();
                }
            }
        });
    }

    /**
     * Chooses the source by intent: ANALYZE_APP needs both the SOURCE_DIR path and the DESCRIPTION
     * name; ACTION_SEND needs a non-text MIME type; any other intent needs a non-empty data URI.
     * Anything else closes the screen.
     */
    private void getData() {
        Intent intent = getIntent();

        if ("de.velverex.virustotaluplink.action.ANALYZE_APP".equals(intent.getAction())) {
            if (!intent.hasExtra("de.velverex.virustotaluplink.extra.SOURCE_DIR") || !intent.hasExtra("de.velverex.virustotaluplink.extra.DESCRIPTION")) {
                finish();
                Toast.makeText(this, R.string.failed_to_open_file, Toast.LENGTH_LONG).show();
                return;
            }
            setFileFromPath(intent.getStringExtra("de.velverex.virustotaluplink.extra.SOURCE_DIR"));
            if (mVirusTotalFile != null) {
                // The description replaces whatever name was derived from the path, and only when
                // the path resolved.
                mVirusTotalFile.name = intent.getStringExtra("de.velverex.virustotaluplink.extra.DESCRIPTION");
            }

        } else if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getType() != null) {
            // Shared text such as "text/plain" or "text/html" is rejected with its own hint, while
            // a type like "application/pdf" passes on to the file handling.
            if (intent.getType() == null || intent.getType().isEmpty() || intent.getType().contains("text")) {
                finish();
                Toast.makeText(this, R.string.plain_text_analyze, Toast.LENGTH_LONG).show();
                return;
            }

            // When clip data is present only its first item is used, and EXTRA_STREAM is not
            // consulted.
            if(intent.getClipData() != null)
                setFileFromUri(intent.getClipData().getItemAt(0).getUri());
            else{
                Uri shareUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                setFileFromUri(shareUri);
            }

        } else if (intent.getData() != null && !intent.getData().toString().isEmpty()) {
            setFileFromUri(intent.getData());
        } else {
            finish();
            Toast.makeText(this, R.string.failed_to_open_file, Toast.LENGTH_LONG).show();
        }

        // A record that resolved but has a null or empty name is treated as unusable. Otherwise
        // the button reads the upload string followed by the name.
        if (mVirusTotalFile != null && mVirusTotalFile.name != null && !mVirusTotalFile.name.isEmpty()) {
            buttonUpload.setText(getString(R.string.upload)+mVirusTotalFile.name);
        } else {
            finish();
            Toast.makeText(this, R.string.failed_to_open_file, Toast.LENGTH_LONG).show();
        }
    }

    private void setFileFromUri(Uri uri){
        // Only "file" URIs get the data-directory check here; other schemes such as "content" go
        // straight to FileUtils.
        if (uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null && isInDataDir(new File(uri.getPath()))) {
            finish();
            Toast.makeText(this, R.string.failed_to_open_file, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The two failures show different toasts, so the user can tell an unreadable file from
            // one over the size limit.
            mVirusTotalFile = FileUtils.getVTFileFromUri(this, uri);
        } catch (FileNotFoundException e) {
            finish();
            Toast.makeText(this, R.string.failed_to_open_file, Toast.LENGTH_LONG).show();
        } catch (FileUtils.FileTooLargeException e) {
            finish();
            Toast.makeText(this, R.string.file_too_large, Toast.LENGTH_LONG).show();
        }
    }

    private void setFileFromPath(String path){
        if (path != null && isInDataDir(new File(path))) {
            finish();
            Toast.makeText(this, R.string.failed_to_open_file, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            mVirusTotalFile = FileUtils.getVTFileFromPath(path);
        } catch (FileNotFoundException e) {
            finish();
            Toast.makeText(this, R.string.failed_to_open_file, Toast.LENGTH_LONG).show();
        } catch (FileUtils.FileTooLargeException e) {
            finish();
            Toast.makeText(this, R.string.file_too_large, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Compares canonical paths, so symlinks and ".." segments are resolved first. With dataDir
     * "/data/data/pkg", "/data/data/pkg/x" matches, but "/data/data/pkgother" does not, because
     * the separator is appended before startsWith.
     */
    private boolean isInDataDir(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as inside, so the caller refuses it.
            return true;
        }
    }
}
