package de.velverex.virustotaluplink;

import static de.velverex.virustotaluplink.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import de.velverex.virustotaluplink.activities.UploadActivity;
import de.velverex.virustotaluplink.utils.FileUtils;
import de.velverex.virustotaluplink.virustotal.VirusTotalFile;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.sprinkles.Query;

@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    private UploadActivity open(Intent intent) {
        return Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
    }

    private VirusTotalFile upload(UploadActivity activity) throws InterruptedException {
        activity.findViewById(R.id.buttonUpload).performClick();
        await(activity::isFinishing);
        List<VirusTotalFile> files = Query.all(VirusTotalFile.class).get().asList();
        assertEquals(1, files.size());
        return files.get(0);
    }

    @Test
    public void openedFileIsTaken() throws Exception {
        File file = TestSupport.sharedFile(folder.getRoot(), "my notes.pdf", "%PDF-1.4");
        UploadActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        assertEquals("Upload my notes.pdf", ((Button) activity.findViewById(R.id.buttonUpload)).getText().toString());
        VirusTotalFile record = upload(activity);
        assertEquals(file.getAbsolutePath(), record.uri);
        assertEquals(8, record.filesize);
        assertEquals("914240125319291c7cb7e712e419b254", record.md5);
        // the temp copy is written and left with no open descriptor
        String tmp = FileUtils.getTmpFile(app, record).getCanonicalPath();
        assertEquals(8, new File(tmp).length());
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(tmp, fd.getCanonicalPath());
        }
    }

    @Test
    public void textEmptyFilesAndOwnDataAreRefused() throws Exception {
        UploadActivity text = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"));
        assertTrue(text.isFinishing());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.plain_text_analyze)));

        File empty = TestSupport.sharedFile(folder.getRoot(), "empty.bin", "");
        assertTrue(open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(empty))).isFinishing());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.file_too_large)));

        ShadowToast.reset();
        File own = new File(app.getFilesDir(), "secret.db");
        assertTrue(own.createNewFile());
        assertTrue(open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(own))).isFinishing());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.failed_to_open_file)));
        assertTrue(Query.all(VirusTotalFile.class).get().isEmpty());
    }

    @Test
    public void appIsTakenUnderItsLabelAndNeedsBothExtras() throws Exception {
        File apk = TestSupport.sharedFile(folder.getRoot(), "base.apk", "PK\u0003\u0004apk");
        Intent analyze = new Intent("de.velverex.virustotaluplink.action.ANALYZE_APP")
                .putExtra("de.velverex.virustotaluplink.extra.DESCRIPTION", "Notes");
        UploadActivity missing = open(analyze);
        assertTrue(missing.isFinishing());
        assertEquals(app.getString(R.string.failed_to_open_file), ShadowToast.getTextOfLatestToast());

        UploadActivity activity = open(analyze.putExtra("de.velverex.virustotaluplink.extra.SOURCE_DIR", apk.getAbsolutePath()));
        assertEquals("Upload Notes", ((Button) activity.findViewById(R.id.buttonUpload)).getText().toString());
        VirusTotalFile record = upload(activity);
        assertEquals("Notes", record.name);
        assertEquals(apk.getAbsolutePath(), record.uri);
    }

    @Test
    public void privacyLineOpensThePrivacyPage() throws Exception {
        File file = TestSupport.sharedFile(folder.getRoot(), "a.bin", "a");
        UploadActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        activity.findViewById(R.id.textViewUploadPrivacy).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.virustotal.com/en/about/privacy/", browser.getDataString());
    }
}
