package de.velverex.virustotaluplink;

import static de.velverex.virustotaluplink.TestSupport.await;
import static de.velverex.virustotaluplink.TestSupport.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;


import de.velverex.virustotaluplink.activities.DetailActivity;
import de.velverex.virustotaluplink.activities.UploadActivity;
import de.velverex.virustotaluplink.service.FileScannerService;
import de.velverex.virustotaluplink.virustotal.VirusTotalFile;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.emilsjolander.sprinkles.Query;

@RunWith(RobolectricTestRunner.class)
public class ScanFlowTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.startStandIn();
    }

    @Test
    public void sharedFileIsUploadedAndScannedToItsReport() throws Exception {
        File file = TestSupport.sharedFile(folder.getRoot(), "eicar.com", TestSupport.EICAR);
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        ActivityController<UploadActivity> upload = Robolectric.buildActivity(UploadActivity.class, share).setup();
        Button button = upload.get().findViewById(R.id.buttonUpload);
        assertEquals("Upload eicar.com", button.getText().toString());

        button.performClick();
        await(() -> upload.get().isFinishing());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FileScannerService.class.getName(), started.getComponent().getClassName());
        List<VirusTotalFile> files = Query.all(VirusTotalFile.class).get().asList();
        assertEquals(1, files.size());
        assertEquals("44d88612fea8a8f36de82e1278abb02f", files.get(0).md5);
        long id = files.get(0).id;

        FileScannerService service = Robolectric.buildService(FileScannerService.class).create().get();
        await(() -> load(id).state == VirusTotalFile.STATE_FINISHED);
        VirusTotalFile done = load(id);
        assertEquals(1, done.positives);
        assertEquals(4, done.total);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification((int) id);
        assertEquals("eicar.com analysed", shadowOf(notification).getContentTitle().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getLongExtra("de.velverex.virustotaluplink.extra.fileid", 0));
        await(() -> shadowOf(service).isStoppedBySelf());
    }
}
