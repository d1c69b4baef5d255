package de.velverex.virustotaluplink;

import static de.velverex.virustotaluplink.TestSupport.await;
import static de.velverex.virustotaluplink.TestSupport.load;
import static de.velverex.virustotaluplink.TestSupport.queued;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import de.velverex.virustotaluplink.activities.DetailActivity;
import de.velverex.virustotaluplink.activities.UploadActivity;
import de.velverex.virustotaluplink.service.FileScannerService;
import de.velverex.virustotaluplink.utils.FileUtils;
import de.velverex.virustotaluplink.virustotal.VirusTotalFile;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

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
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** A sharing app's provider: the file's name and size, and its content. */
    public static class SharingApp extends ContentProvider {
        static File shared;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {shared.getName(), shared.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(shared, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.startStandIn();
    }

    private String title(long id) {
        Notification notification = shadowOf(notifications).getNotification((int) id);
        return notification == null ? null : shadowOf(notification).getContentTitle().toString();
    }

    @Test
    public void sharedFileIsUploadedAndScannedToItsReport() throws Exception {
        SharingApp.shared = new File(folder.getRoot(), "eicar.com");
        Files.write(SharingApp.shared.toPath(), TestSupport.EICAR.getBytes("ISO-8859-1"));
        Robolectric.setupContentProvider(SharingApp.class, "org.example.share");
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://org.example.share/1"));
        ActivityController<UploadActivity> upload = Robolectric.buildActivity(UploadActivity.class, share).setup();
        Button button = (Button) upload.get().findViewById(R.id.buttonUpload);
        assertEquals("Upload eicar.com", button.getText().toString());

        button.performClick();
        await(() -> upload.get().isFinishing());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FileScannerService.class.getName(), started.getComponent().getClassName());
        List<VirusTotalFile> files = Query.all(VirusTotalFile.class).get().asList();
        assertEquals(1, files.size());
        assertEquals("44d88612fea8a8f36de82e1278abb02f", files.get(0).md5);
        long id = files.get(0).id;
        assertTrue(FileUtils.getTmpFile(app, files.get(0)).exists());

        FileScannerService service = Robolectric.buildService(FileScannerService.class).create().get();
        await(() -> load(id).state == VirusTotalFile.STATE_FINISHED);
        VirusTotalFile done = load(id);
        assertEquals(1, done.positives);
        assertEquals(4, done.total);
        assertFalse(FileUtils.getTmpFile(app, done).exists());
        assertEquals("eicar.com analysed", title(id));
        Intent open = shadowOf(shadowOf(notifications).getNotification((int) id).contentIntent).getSavedIntent();
        assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getLongExtra("de.velverex.virustotaluplink.extra.fileid", 0));
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void notificationsFollowTheSettings() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_notification_only_important", true)
                .putBoolean("pref_notification_vibrate", true).commit();
        VirusTotalFile important = queued(folder.getRoot(), "important.bin", "important", VirusTotalFile.STATE_IDLE);
        Robolectric.buildService(FileScannerService.class).create();
        // the hash check has begun: not important, so nothing is shown
        assertNull(title(important.id));
        await(() -> load(important.id).state == VirusTotalFile.STATE_FINISHED);
        assertEquals("important.bin analysed", title(important.id));
        assertEquals(350, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_notification", false).commit();
        VirusTotalFile silent = queued(folder.getRoot(), "silent.bin", "silent", VirusTotalFile.STATE_IDLE);
        await(() -> load(silent.id).state == VirusTotalFile.STATE_FINISHED);
        assertNull(title(silent.id));
    }

    @Test
    public void apiLimitPutsTheRecordBackToWaitingAndTheServiceGoesOn() throws Exception {
        TestSupport.stopStandIn();
        AtomicInteger requests = new AtomicInteger();
        HttpServer limited = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), TestSupport.PORT), 0);
        limited.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            requests.incrementAndGet();
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        limited.start();
        try {
            VirusTotalFile file = queued(folder.getRoot(), "limited.bin", "limited", VirusTotalFile.STATE_NEVER_ANALYZED);
            FileScannerService service = Robolectric.buildService(FileScannerService.class).create().get();
            await(() -> load(file.id).state == VirusTotalFile.STATE_IDLE);
            assertEquals("limited.bin is waiting", title(file.id));
            // the next pass runs: a hash check, limited again
            await(() -> requests.get() == 2 && shadowOf(service).isStoppedBySelf());
        } finally {
            limited.stop(0);
        }
    }

    @Test
    public void failedUploadMarksTheRecord() throws Exception {
        TestSupport.stopStandIn();
        VirusTotalFile file = queued(folder.getRoot(), "offline.bin", "offline", VirusTotalFile.STATE_NEVER_ANALYZED);
        Robolectric.buildService(FileScannerService.class).create();
        await(() -> load(file.id).state == VirusTotalFile.ERROR_UPLOAD_FAILED);
        assertEquals("Upload of offline.bin failed", title(file.id));
        assertFalse(FileUtils.getTmpFile(app, file).exists());
    }

    @Test
    public void restartResetsInterruptedRecords() throws Exception {
        VirusTotalFile checking = queued(folder.getRoot(), "checking.bin", "checking", VirusTotalFile.STATE_HASH_CHECK);
        VirusTotalFile uploading = queued(folder.getRoot(), "uploading.bin", "uploading", VirusTotalFile.STATE_UPLOADING);
        Robolectric.buildService(FileScannerService.class).create();
        assertEquals(VirusTotalFile.STATE_IDLE, load(uploading.id).state);
        // the first one is already checked again
        await(() -> load(checking.id).state == VirusTotalFile.STATE_NEVER_ANALYZED);
    }
}
