package de.velverex.virustotaluplink;

import static de.velverex.virustotaluplink.TestSupport.await;
import static de.velverex.virustotaluplink.TestSupport.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.preference.Preference;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.velverex.virustotaluplink.activities.DetailActivity;
import de.velverex.virustotaluplink.activities.MainActivity;
import de.velverex.virustotaluplink.activities.UploadActivity;
import de.velverex.virustotaluplink.fragments.FileListFragment;
import de.velverex.virustotaluplink.fragments.PrefsFragment;
import de.velverex.virustotaluplink.service.FileScannerService;
import de.velverex.virustotaluplink.utils.FileUtils;
import de.velverex.virustotaluplink.virustotal.VirusTotalFile;
import de.velverex.virustotaluplink.virustotal.VirusTotalScanReport;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.sprinkles.Query;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<FileScannerService> service;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.startStandIn();
        service = Robolectric.buildService(FileScannerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileScannerService.class), service.get().onBind(null));
    }

    private static VirusTotalFile record(String name, long uploaded, int state, int positives) {
        VirusTotalFile file = new VirusTotalFile("/sdcard/" + name, name, 2048);
        file.uploaded = uploaded;
        file.state = state;
        file.md5 = Long.toHexString(uploaded);
        if (state == VirusTotalFile.STATE_FINISHED) {
            VirusTotalScanReport report = new VirusTotalScanReport();
            report.positives = positives;
            report.total = 4;
            report.permalink = "http://127.0.0.1/file/" + name;
            file.setScanReport(report);
        }
        file.save();
        return file;
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(position);
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private FileListFragment listFragment() {
        return (FileListFragment) controller.get().getFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void listShowsRecordsNewestFirstAndFollowsTheService() throws Exception {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeLayoutNoItems).getVisibility());

        VirusTotalFile older = record("older.apk", 1_000_000L, VirusTotalFile.STATE_FINISHED, 2);
        VirusTotalFile newer = record("newer.pdf", 2_000_000L, VirusTotalFile.STATE_IDLE, 0);
        controller.pause().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.relativeLayoutNoItems).getVisibility());
        assertEquals("newer.pdf", text(0, R.id.textViewItemName));
        assertEquals("queued", text(0, R.id.textViewItemResult));
        assertEquals("older.apk", text(1, R.id.textViewItemName));
        assertEquals("2 / 4", text(1, R.id.textViewItemResult));
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(1_000_000L)), text(1, R.id.textViewItemDate));
        assertEquals(app.getResources().getColor(R.color.yellow), ((TextView) row(1).findViewById(R.id.textViewItemName)).getCurrentTextColor());

        // the service starts the hash check of the queued record and the row follows it
        service.create();
        await(() -> load(newer.id).state == VirusTotalFile.STATE_NEVER_ANALYZED);
        assertEquals("hash check", text(0, R.id.textViewItemResult));
    }

    @Test
    public void selectionSharesAndDeletesTheFinishedRecords() throws Exception {
        service.create(); // running, with nothing to do yet
        VirusTotalFile uploading = record("big.iso", 3_000_000L, VirusTotalFile.STATE_UPLOADING, 0);
        VirusTotalFile clean = record("clean.txt", 2_000_000L, VirusTotalFile.STATE_FINISHED, 0);
        VirusTotalFile bad = record("bad.exe", 1_000_000L, VirusTotalFile.STATE_FINISHED, 3);
        MainActivity activity = start();
        ActionBarContextView modeBar = (ActionBarContextView) activity.findViewById(android.support.v7.appcompat.R.id.action_context_bar);

        row(0).performLongClick();
        assertTrue(modeBar == null || modeBar.getVisibility() != View.VISIBLE);
        row(1).performLongClick();
        row(2).performLongClick();
        modeBar = (ActionBarContextView) activity.findViewById(android.support.v7.appcompat.R.id.action_context_bar);
        assertEquals("2 selected", modeBar.getTitle().toString());

        listFragment().onActionItemClicked(null, new RoboMenuItem(R.id.action_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String body = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("clean.txt: http://127.0.0.1/file/clean.txt")
                && body.contains("bad.exe: http://127.0.0.1/file/bad.exe"));

        // once the action mode is over, a tap opens the record again
        row(1).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(clean.id, detail.getLongExtra("de.velverex.virustotaluplink.extra.fileid", 0));

        // delete: the record, its row and its temp file go; one that began uploading meanwhile stays
        File tmp = FileUtils.getTmpFile(app, clean);
        assertTrue(tmp.createNewFile());
        row(1).performLongClick();
        row(2).performLongClick();
        VirusTotalFile badUploading = load(bad.id);
        badUploading.state = VirusTotalFile.STATE_UPLOADING;
        listFragment().onUpdate(badUploading);
        listFragment().onActionItemClicked(null, new RoboMenuItem(R.id.action_delete));
        assertFalse(tmp.exists());
        assertNull(load(clean.id));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.list)).getAdapter().getItemCount());
        assertEquals(bad.id, load(bad.id).id);
        assertEquals(2, Query.all(VirusTotalFile.class).get().size());
    }

    @Test
    public void buttonsHandPickedFilesAndAppsToUpload() {
        PackageInfo notes = new PackageInfo();
        notes.packageName = "org.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.sourceDir = "/data/app/org.example.notes/base.apk";
        notes.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(app.getPackageManager()).installPackage(notes);
        MainActivity activity = start();

        activity.findViewById(R.id.fabFile).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = Uri.parse("content://org.example.files/document/7");
        shadowOf(activity).receiveResult(pick, MainActivity.RESULT_OK, new Intent().setData(picked));
        Intent upload = shadowOf(activity).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(picked, upload.getData());

        activity.findViewById(R.id.fabApp).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int index = Arrays.asList(shadowOf(dialog).getItems()).indexOf("Notes");
        shadowOf(dialog).clickOnItem(index);
        Intent analyze = shadowOf(activity).getNextStartedActivity();
        assertEquals("de.velverex.virustotaluplink.action.ANALYZE_APP", analyze.getAction());
        assertEquals(UploadActivity.class.getName(), analyze.getComponent().getClassName());
        assertEquals("/data/app/org.example.notes/base.apk", analyze.getStringExtra("de.velverex.virustotaluplink.extra.SOURCE_DIR"));
        assertEquals("Notes", analyze.getStringExtra("de.velverex.virustotaluplink.extra.DESCRIPTION"));
    }

    private PrefsFragment openSettings() {
        shadowOf(controller.get()).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        return (PrefsFragment) controller.get().getFragmentManager().findFragmentById(R.id.container);
    }

    private static void click(PrefsFragment prefs, String key) {
        ListView list = prefs.getView().findViewById(android.R.id.list);
        Preference preference = prefs.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void settingsSteerNotificationsAndDeleteReports() {
        VirusTotalFile[] files = new VirusTotalFile[8];
        int[] states = {-10, -1, 0, 1, 2, 3, 4, 6};
        for (int i = 0; i < states.length; i++) {
            files[i] = record("file" + i, 1_000_000L + i, states[i], 0);
        }
        start();
        PrefsFragment prefs = openSettings();

        click(prefs, "pref_notification");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_notification", true));
        assertFalse(prefs.findPreference("pref_notification_only_important").isEnabled());
        assertFalse(prefs.findPreference("pref_notification_vibrate").isEnabled());
        click(prefs, "pref_notification");
        assertTrue(prefs.findPreference("pref_notification_vibrate").isEnabled());

        click(prefs, "pref_delete_all");
        assertEquals("All reports deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        List<Integer> kept = new ArrayList<>();
        for (VirusTotalFile file : Query.all(VirusTotalFile.class).get()) {
            kept.add(file.state);
        }
        assertEquals(Arrays.asList(0, 1, 3, 4), kept);
    }

    @Test
    public void autoDeleteDropsRecordsOlderThanThirtyDays() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_autodelete", true).commit();
        long now = System.currentTimeMillis();
        VirusTotalFile old = record("old.bin", now - TimeUnit.DAYS.toMillis(31), VirusTotalFile.STATE_FINISHED, 0);
        VirusTotalFile recent = record("recent.bin", now - TimeUnit.DAYS.toMillis(29), VirusTotalFile.STATE_FINISHED, 0);
        start();
        assertEquals(1, ((RecyclerView) controller.get().findViewById(R.id.list)).getAdapter().getItemCount());
        assertEquals("recent.bin", text(0, R.id.textViewItemName));
        assertNull(load(old.id));
        assertEquals(recent.id, load(recent.id).id);
    }
}
