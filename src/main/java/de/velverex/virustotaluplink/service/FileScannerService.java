/*
 * Works through a queue of VirusTotalFile jobs one at a time, pausing 15.5 seconds between
 * requests. doWork polls the next file and, by its stored state, uploads it, fetches its report by
 * hash or asks for a rescan. The async callbacks save the new state, update the notification and
 * bound clients, and usually call waitForApiLimits, which schedules doWork again. When the queue
 * is empty, getJobs refills it from the database, and the service stops itself if nothing is left.
 * Bound fragments get updates through FileServiceCallbacks on the main thread, and each
 * notification uses the file id as its id.
 */
package de.velverex.virustotaluplink.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;

import de.velverex.virustotaluplink.R;
import de.velverex.virustotaluplink.activities.DetailActivity;
import de.velverex.virustotaluplink.activities.MainActivity;
import de.velverex.virustotaluplink.utils.FileUtils;
import de.velverex.virustotaluplink.utils.PrefUtils;
import de.velverex.virustotaluplink.virustotal.FileQueuedReport;
import de.velverex.virustotaluplink.virustotal.VirusTotal;
import de.velverex.virustotaluplink.virustotal.VirusTotalClient;
import de.velverex.virustotaluplink.virustotal.VirusTotalFile;
import de.velverex.virustotaluplink.virustotal.VirusTotalScanReport;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import se.emilsjolander.sprinkles.Query;

/**
 * This Service handles all incoming requests from the activity.
 * Also it watches the database for files which were parked or failed during upload/scan
 * The jobs are handled one after one, because of the VirusTotal Public API restrictions
 */
public class FileScannerService extends Service {

    /**
     * All are negative so they cannot collide with upload percentages from 0 to 100;
     * showNotification's percent parameter carries both kinds of value.
     */
    private static final int NOTIFICATION_HASH_CHECK = -1;
    private static final int NOTIFICATION_ERROR = -100;
    private static final int NOTIFICATION_COMPLETE = -10;
    private static final int NOTIFICATION_UPLOADED = -20;
    private static final int NOTIFICATION_UPLOAD_FAILED = -50;
    private static final int NOTIFICATION_WAITING_SLOT = -60;
    private final IBinder mBinder = new ServiceBinder();
    /**
     * Refilled by getJobs only when empty and drained one file per doWork call.
     */
    private Queue<VirusTotalFile> queue = new LinkedList<>();
    private VirusTotalClient client = new VirusTotalClient();
    /**
     * Clients registered while bound; notifyCallback calls each of them.
     */
    private ArrayList<FileServiceCallbacks> mCallbacks = new ArrayList<FileServiceCallbacks>();
    private NotificationManager mNotificationManager;
    /**
     * One builder is shared by every notification. Every case in showNotification sets the same
     * six fields, so nothing from an earlier file's notification carries over.
     */
    private Notification.Builder mBuilder;
    private Vibrator mVibrator;
    /**
     * Bound to the main looper, so notifyCallback delivers updates on the UI thread whatever
     * thread it is called from.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Following methods are for activity/service interaction
     */

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void registerCallback(FileServiceCallbacks callback) {
        // Ignores duplicates, so one client is never notified twice for one update.
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void unregisterCallback(FileServiceCallbacks callback) {
        mCallbacks.remove(callback);
    }

    public void removeFileFromQueue(VirusTotalFile file) {
        for (VirusTotalFile tmp : queue) {
            // Matches by id, because the caller's object and the queued one may be separate
            // instances loaded from the database.
            if (tmp.id == file.id) {
                queue.remove(tmp);
                // Stops right after the removal, so the loop never goes on iterating a queue it
                // has just changed.
                break;
            }
        }
        // Notifications are keyed by the file id cast to int, so this removes the file's own
        // notification.
        mNotificationManager.cancel((int) file.id);
    }

    private void notifyCallback(final VirusTotalFile file) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The list is read when the posted runnable runs, so a client unregistered before
                // then gets no update.
                for (FileServiceCallbacks c : mCallbacks) {
                    if (c != null) {
                        c.onUpdate(file);
                    }
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new Notification.Builder(this);
        mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        // getJobs(true) resets files left uploading or in hash check, for example after the
        // process was killed, so they are processed again; doWork then starts the loop at once.
        getJobs(true);
        doWork();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mNotificationManager.cancel(5);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //let the system restart the service after it was killed
        return START_STICKY;
    }

    /**
     * Contains one process of the service
     */
    private void doWork() {
        if (queue.isEmpty()) {
            // Refills from the database before giving up; the service stops only when no stored
            // file needs work.
            getJobs(false);
            if (queue.isEmpty()) {
                stopSelf();
                return;
            }
        }
        final VirusTotalFile file = queue.poll();
        // A file never analyzed is uploaded; it is marked uploading and saved first, so a restart
        // during the upload puts it back through getJobs(true).
        if (file.state == VirusTotalFile.STATE_NEVER_ANALYZED) {
            file.state = VirusTotalFile.STATE_UPLOADING;
            file.save();
            // Percent 0 falls through to the default case and shows an uploading notification at
            // "0%".
            showNotification(file, 0);
            client.uploadFileAsync(getApplicationContext(), file, new VirusTotalClient.UploadCallbacks() {
                @Override
                public void onProgress(int percent) {
                    //update the notification
                    showNotification(file, percent);
                }

                @Override
                public void onComplete(FileQueuedReport report) {
                    // On success the file waits for its report in the uploaded state, and its
                    // temporary copy is no longer needed.
                    if (report.responseCode == VirusTotal.RESPONSECODE_SUCCESS) {
                        file.state = VirusTotalFile.STATE_UPLOADED;
                        file.setQueuedReport(report);
                        file.save();
                        FileUtils.removeTmpFile(getApplicationContext(), file);
                        showNotification(file, NOTIFICATION_UPLOADED);
                    }
                    else
                    {
                        //upload failed
                        file.state = VirusTotalFile.STATE_IDLE;
                        file.save();
                        //we don't remove the temp file here, so we can upload it again later
                    }
                    waitForApiLimits();
                }

                @Override
                public void onError(int what) {
                    // An IO error is final, so the copy is deleted; a forbidden or over-limit
                    // answer keeps the copy and puts the file back in the idle state for a later
                    // pass.
                    switch (what) {
                        case VirusTotal.ERRORCODE_IOERROR:
                            //mark the file as failed
                            file.state = VirusTotalFile.ERROR_UPLOAD_FAILED;
                            file.save();
                            FileUtils.removeTmpFile(getApplicationContext(), file);
                            showNotification(file, NOTIFICATION_UPLOAD_FAILED);
                            break;
                        case VirusTotal.ERRORCODE_API_FORBIDDEN:
                        case VirusTotal.ERRORCODE_APILIMIT_EXCEEDED:
                            //requeue the file to process it later again, when we have slots free again
                            file.state = VirusTotalFile.STATE_IDLE;
                            file.save();
                            showNotification(file, NOTIFICATION_WAITING_SLOT);
                            break;
                        default:
                            break;
                    }
                    // Runs after every error code, including unlisted ones, so the loop always
                    // continues after an upload.
                    waitForApiLimits();
                }
            });
        }
        else if (file.state == VirusTotalFile.STATE_IDLE || file.state == VirusTotalFile.STATE_UPLOADED)
        {
            // Only idle files go through the hash check. An uploaded file skips straight to
            // fetching the report of the scan it was queued for.
            if (file.state == VirusTotalFile.STATE_IDLE) {
                //first change the status of the file to hash check in progress and update the view
                file.state = VirusTotalFile.STATE_HASH_CHECK;
                file.save();
                showNotification(file, NOTIFICATION_HASH_CHECK);
            }
            //now download scan report
            client.getReportAsync(file, new VirusTotalClient.ReportCallbacks() {
                @Override
                public void onReceived(VirusTotalScanReport report) {
                    if (report.responseCode == VirusTotal.RESPONSECODE_SUCCESS)
                    {
                        //scan report received
                        file.state = VirusTotalFile.STATE_FINISHED;
                        file.setScanReport(report);
                        file.save();
                        FileUtils.removeTmpFile(getApplicationContext(), file);
                        showNotification(file, NOTIFICATION_COMPLETE);
                    }
                    else
                    {
                        //no report for the hash yet
                        if (file.state == VirusTotalFile.STATE_HASH_CHECK) {
                            //queue the file for upload
                            file.state = VirusTotalFile.STATE_NEVER_ANALYZED;
                            file.save();
                        }
                    }
                    waitForApiLimits();
                }

                @Override
                public void onError(int what) {
                    onRequestError(file, what);
                }
            });
        }
        else if (file.state == VirusTotalFile.STATE_RESCAN)
        {
            // A queued rescan goes to 4 like an upload, so later passes fetch its new report. A
            // hash the API doesn't know keeps its finished report.
            client.rescanAsync(file, new VirusTotalClient.RescanCallbacks() {
                @Override
                public void onQueued(FileQueuedReport report) {
                    if (report.responseCode == VirusTotal.RESPONSECODE_SUCCESS) {
                        file.state = VirusTotalFile.STATE_UPLOADED;
                        file.setQueuedReport(report);
                        file.save();
                        showNotification(file, NOTIFICATION_UPLOADED);
                    }
                    else
                    {
                        file.state = VirusTotalFile.STATE_FINISHED;
                        file.save();
                        // The fragment is refreshed without posting a notification for this case.
                        notifyCallback(file);
                    }
                    waitForApiLimits();
                }

                @Override
                public void onError(int what) {
                    onRequestError(file, what);
                }
            });
        }
    }

    /**
     * Handles an error of a report or rescan request.
     */
    private void onRequestError(VirusTotalFile file, int what) {
        // An IO error marks the file with an unknown error and then falls through, so the loop
        // continues as it does for the two API codes. Any other code changes nothing and schedules
        // no further doWork.
        switch (what) {
            case VirusTotal.ERRORCODE_IOERROR:
                //mark the file as failed
                file.state = VirusTotalFile.ERROR_UNKNOWN;
                file.save();
                FileUtils.removeTmpFile(getApplicationContext(), file);
                showNotification(file, NOTIFICATION_ERROR);
                //fall through
            case VirusTotal.ERRORCODE_API_FORBIDDEN:
            case VirusTotal.ERRORCODE_APILIMIT_EXCEEDED:
                waitForApiLimits();
                break;
            default:
                break;
        }
    }

    /**
     * Adds the files which do actually need work to the queue
     * @param getUploadingFiles - also fetch files which are marked as uploading or hash check and reset them - should only be used on start
     */
    private void getJobs(boolean getUploadingFiles) {
        // All records are loaded on each call. getJobs runs only when the queue is empty, so no
        // file is queued twice.
        List<VirusTotalFile> files = Query.all(VirusTotalFile.class).get().asList();
        for (VirusTotalFile file : files) {
            if (file.state == VirusTotalFile.STATE_IDLE || file.state == VirusTotalFile.STATE_NEVER_ANALYZED || file.state == VirusTotalFile.STATE_RESCAN || file.state == VirusTotalFile.STATE_UPLOADED) {
                queue.add(file);
            }
            // The two states are exclusive with the ones above, so a reset file is added once, as
            // idle, and goes through the hash check again.
            if (getUploadingFiles && (file.state == VirusTotalFile.STATE_UPLOADING || file.state == VirusTotalFile.STATE_HASH_CHECK)) {
                file.state = VirusTotalFile.STATE_IDLE;
                file.save();
                queue.add(file);
            }
        }
    }

    /**
     * Waits 15.5 seconds because of VirusTotal API restrictions, then call the process again
     */
    private void waitForApiLimits() {
        // new Handler() uses the looper of the calling thread, so the delayed doWork runs on that
        // thread. With 15500 ms between calls, requests start at 0, 15.5, 31 and 46.5 seconds, at
        // most four in any minute.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doWork();
            }
        }, 15500);
    }

    /**
     * Shows the notification
     * @param percent not between 0 and 100 represents a state like -10 = complete -20 = uploaded -50 = upload failed ....
     */
    private void showNotification(VirusTotalFile file, int percent) {
        // Clients are updated before the preference check, so the list refreshes even with
        // notifications turned off.
        notifyCallback(file);
        if (PrefUtils.getPref(this, PrefUtils.PREF_USE_NOTIFICATIONS, true)) {
            PendingIntent pIntent;
            // Completion, upload failure and error count as important; the progress-like cases
            // clear this flag.
            boolean importantNotification = true;
            if (percent == NOTIFICATION_COMPLETE)
            {
                Intent intent = new Intent(this, DetailActivity.class);
                intent.putExtra("de.velverex.virustotaluplink.extra.fileid", file.id);
                // The file id is the request code, so each finished file keeps its own
                // PendingIntent with its own extra; all other cases share request code 0 for the
                // main screen.
                pIntent = PendingIntent.getActivity(this, (int) file.id, intent, 0);
            }
            else
            {
                Intent intent = new Intent(this, MainActivity.class);
                pIntent = PendingIntent.getActivity(this, 0, intent, 0);
            }
            switch (percent) {
                case NOTIFICATION_HASH_CHECK:
                    // Indeterminate progress, because a hash lookup reports no percentage.
                    mBuilder.setContentTitle(getString(R.string.notification_hash, file.name))
                            .setContentText(getString(R.string.notification_hash_detail))
                            .setProgress(100, 100, true)
                            .setContentIntent(pIntent)
                            .setAutoCancel(false)
                            .setSmallIcon(R.drawable.ic_notify);
                    importantNotification = false;
                    break;
                case NOTIFICATION_COMPLETE:
                    mBuilder.setContentTitle(getString(R.string.notification_analyzed, file.name))
                            .setContentText(getString(R.string.notification_analyzed_detail, file.positives, file.total))
                            .setProgress(0, 0, false)
                            .setContentIntent(pIntent)
                            .setAutoCancel(true)
                            .setSmallIcon(R.drawable.ic_notify);
                    break;
                case NOTIFICATION_UPLOADED:
                    mBuilder.setContentTitle(getString(R.string.notification_analyzing, file.name))
                            .setContentText(getString(R.string.notification_analyzing_detail))
                            .setProgress(100, 100, true)
                            .setContentIntent(pIntent)
                            .setAutoCancel(false)
                            .setSmallIcon(R.drawable.ic_notify);
                    importantNotification = false;
                    break;
                case NOTIFICATION_UPLOAD_FAILED:
                    mBuilder.setContentTitle(getString(R.string.notification_upload_failed, file.name))
                            .setContentText(getString(R.string.notification_upload_failed_detail))
                            .setProgress(0, 0, false)
                            .setContentIntent(pIntent)
                            .setAutoCancel(true)
                            .setSmallIcon(R.drawable.ic_notify);
                    break;
                case NOTIFICATION_WAITING_SLOT:
                    mBuilder.setContentTitle(getString(R.string.notification_waiting, file.name))
                            .setContentText(getString(R.string.notification_waiting_detail))
                            .setProgress(0, 0, false)
                            .setContentIntent(pIntent)
                            .setAutoCancel(false)
                            .setSmallIcon(R.drawable.ic_notify);
                    importantNotification = false;
                    break;
                case NOTIFICATION_ERROR:
                    mBuilder.setContentTitle(getString(R.string.notification_error, file.name))
                            .setContentText(getString(R.string.notification_error_detail))
                            .setProgress(0, 0, false)
                            .setContentIntent(pIntent)
                            .setAutoCancel(true)
                            .setSmallIcon(R.drawable.ic_notify);
                    break;
                // Any other value is an upload percentage from onProgress or the initial 0.
                default:
                    mBuilder.setContentTitle(getString(R.string.notification_uploading, file.name))
                            .setContentText(percent + "%")
                            .setProgress(100, percent, false)
                            .setContentIntent(pIntent)
                            .setAutoCancel(false)
                            .setSmallIcon(R.drawable.ic_notify);
                    importantNotification = false;
                    break;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //show color notifications on lollipop
                mBuilder.setColor(getResources().getColor(R.color.blue));
                // Finished reports are green with zero positives and yellow with any; every other
                // notification stays blue.
                if (NOTIFICATION_COMPLETE == percent && file.positives == 0)
                {
                    mBuilder.setColor(getResources().getColor(R.color.green));
                }
                if (NOTIFICATION_COMPLETE == percent && file.positives > 0)
                {
                    mBuilder.setColor(getResources().getColor(R.color.yellow));
                }
            }

            //only show important notification if set in preferences
            if (PrefUtils.getPref(this, PrefUtils.PREF_NOTIFICATIONS_ONLY_IMPORTANT, false))
            {
                if (importantNotification) {
                    // The file id as notification id makes each file replace its own earlier
                    // notification.
                    mNotificationManager.notify((int) file.id, mBuilder.build());
                }
            }
            else
            {
                mNotificationManager.notify((int) file.id, mBuilder.build());
            }

            // Vibrates only for important notifications, and only when the vibrate preference is
            // on.
            if (PrefUtils.getPref(this, PrefUtils.PREF_NOTIFICATIONS_VIBRATE, false) && importantNotification)
            {
                mVibrator.vibrate(350);
            }
        }
    }

    /**
     * Binder class
     */
    public class ServiceBinder extends Binder {
        /**
         * Hands bound clients this same service instance, which only works for clients in the same
         * process.
         */
        public FileScannerService getService() {
            return FileScannerService.this;
        }
    }

    /**
     * Interface for activity, so it can update its views
     */
    public interface FileServiceCallbacks {
        /**
         * Called on the main thread with the file whose state just changed.
         */
        void onUpdate(VirusTotalFile file);
    }

}
