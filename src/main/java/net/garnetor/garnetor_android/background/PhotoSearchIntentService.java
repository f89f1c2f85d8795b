/*
 * Runs photo scans on the IntentService worker thread, one queued intent at a time. The static
 * start helpers pack image ids or a content URI into an intent, and onHandleIntent unpacks it; a
 * URI is turned into a one-element id list, so both paths end in handleActionImageIdSearch. That
 * loop asks ResultsFactory for results per image, lets a DecisionModule pick the positive images,
 * and reports progress and the final lists through local broadcasts and a progress notification. A
 * user-started full scan is guarded by two volatile flags shared with cancelSearch, which a bound
 * activity or the notification's stop button calls from another thread. After the loop the service
 * may open PhotoDetailActivity, posts a finished notification, and clears the flags.
 */
package net.garnetor.garnetor_android.background;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.detector.DecisionModule;
import net.garnetor.garnetor_android.detector.DecisionModuleFactory;
import net.garnetor.garnetor_android.detector.FaceDetectorFactory;
import net.garnetor.garnetor_android.detector.GarnetorDetectorFactory;
import net.garnetor.garnetor_android.detector.Results;
import net.garnetor.garnetor_android.detector.ResultsFactory;
import net.garnetor.garnetor_android.misc.Config;
import net.garnetor.garnetor_android.misc.Util;
import net.garnetor.garnetor_android.misc.util.ListUtil;
import net.garnetor.garnetor_android.model.DB;
import net.garnetor.garnetor_android.model.PhotoLibrary;
import net.garnetor.garnetor_android.model.entity.UploadedPhoto;
import net.garnetor.garnetor_android.ui.Application;
import net.garnetor.garnetor_android.ui.MainActivity;
import net.garnetor.garnetor_android.ui.activity.PhotoDetailActivity;

public class PhotoSearchIntentService extends IntentService {

    private static final String TAG = PhotoSearchIntentService.class.getSimpleName();

    private final PhotoLibrary m_photoLibrary;
    /**
     * Built once per service instance with the accurate face and garnetor detectors; it produces
     * the per-image results that the scan loop passes to the decision module.
     */
    private final ResultsFactory m_resultsFactory;

    /**
     * Set while a full scan started by the user runs; volatile because cancelSearch and
     * isFullScanInitiatedByUserInProgress read it from threads other than the worker.
     */
    private volatile boolean mFullScanInitiatedByUserInProgress;
    /**
     * Written by cancelSearch and polled by the scan loop before and after each image; cleared
     * again when a user-started full scan ends.
     */
    private volatile boolean mCancelFullScanInitiatedByUserRequested;

    /**
     * Tracks whether an activity currently holds a binding, set in onBind and onRebind and cleared
     * in onUnbind.
     */
    private boolean mIsBoundToActivity;
    /**
     * Created on the first progress notification and reused for every later one.
     */
    private StopButtonListener mStopBtnListener;
    /**
     * Replaced on each progress notification; its broadcast is caught by the stop listener.
     */
    PendingIntent mPendingStopBtnIntent;

    /**
     * Receivers registered through registerReceiverSafe, so a duplicate registration is skipped
     * and onDestroy can unregister all of them.
     */
    private List<BroadcastReceiver> mReceivers = new ArrayList<BroadcastReceiver>();

    /**
     * IntentService names its worker thread with TAG; the photo library singleton is fetched once
     * here and shared by every scan this instance runs.
     */
    public PhotoSearchIntentService() {
        super(TAG);
        this.m_photoLibrary = PhotoLibrary.getInstance();
        this.m_resultsFactory = new ResultsFactory(FaceDetectorFactory.accurateInstance(),
                GarnetorDetectorFactory.defaultAccurateDetector());
    }

    /**
     * Starts this service to search the given image ids. If
     * the service is already performing a task this action will be queued.
     */
    public static void startActionImageIdSearch(Context context,
                                                int[] imageIds,
                                                boolean reportAll,
                                                boolean initiatedByUser,
                                                boolean fullScan) {
        // The action and extra keys must match the ones onHandleIntent reads back; an empty id
        // array still runs a scan that reports zero processed and zero remaining.
        Intent intent = new Intent(context, PhotoSearchIntentService.class);
        intent.setAction("net.garnetor.garnetor_android.service.ACTION_IMAGE_ID_SEARCH");
        intent.putExtra("net.garnetor.garnetor_android.service.EXTRA_IMAGE_ID_LIST", imageIds);
        intent.putExtra("net.garnetor.garnetor_android.service.EXTRA_IMAGE_ID_REPORT_ALL", reportAll);
        intent.putExtra("net.garnetor.garnetor_android.service.EXTRA_IS_FULL_SCAN", fullScan);
        intent.putExtra("net.garnetor.garnetor_android.service.EXTRA_INITIATED_BY_USER", initiatedByUser);
        context.startService(intent);
    }

    /**
     * Queues a single-photo search by content URI; the full-scan extra is forced to false, so such
     * a scan never takes the user full-scan guard. The URI travels as the intent data, not as an
     * extra.
     */
    public static void startActionUriSearch(Context context,
                                            Uri uri,
                                            boolean reportAll,
                                            boolean initiatedByUser) {
        Intent intent = new Intent(context, PhotoSearchIntentService.class);
        intent.setAction("net.garnetor.garnetor_android.service.ACTION_URI_SEARCH");
        intent.putExtra("net.garnetor.garnetor_android.service.EXTRA_INITIATED_BY_USER", initiatedByUser);
        intent.putExtra("net.garnetor.garnetor_android.service.EXTRA_IS_FULL_SCAN", false);
        intent.putExtra("net.garnetor.garnetor_android.service.EXTRA_IMAGE_ID_REPORT_ALL", reportAll);
        intent.setData(uri);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_REDELIVER_INTENT makes the system restart the service and resend the last intent
        // if the process is killed before it finished, so an interrupted scan reruns its whole id
        // list.
        return START_REDELIVER_INTENT;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Without storage read permission the intent is dropped with no progress or finished
        // broadcast, so listeners get no reply at all.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            return; /** we do nothing unless we have permission */
        }

        // Missing boolean extras default to false, and any action other than the two checked below
        // is ignored.
        final String action = intent.getAction();
        final boolean initiatedByUser = intent.getBooleanExtra("net.garnetor.garnetor_android.service.EXTRA_INITIATED_BY_USER", false);
        final boolean reportAll = intent.getBooleanExtra("net.garnetor.garnetor_android.service.EXTRA_IMAGE_ID_REPORT_ALL", false);
        if ("net.garnetor.garnetor_android.service.ACTION_IMAGE_ID_SEARCH".equals(action)) {
            final int[] imageIds = intent.getIntArrayExtra("net.garnetor.garnetor_android.service.EXTRA_IMAGE_ID_LIST");
            final boolean isFullScan = intent.getBooleanExtra("net.garnetor.garnetor_android.service.EXTRA_IS_FULL_SCAN", false);
            handleActionImageIdSearch(imageIds, reportAll, isFullScan, initiatedByUser);
        } else if ("net.garnetor.garnetor_android.service.ACTION_URI_SEARCH".equals(action)) {
            final Uri uri = intent.getData();
            handleActionUriSearch(uri, reportAll, initiatedByUser);
        }
    }

    /**
     * Sends a search progress broadcast.
     * @param numProcessed number of images we scanned already (number of completed jobs)
     * @param numRemaining number of images left to scan
     */
    private void emitProgress(int numProcessed, int numRemaining, int imageId, int imageState, boolean isFullScan,
                              boolean initiatedByUser) {
        // Sent through LocalBroadcastManager, so only receivers in this app process see it; the
        // full-scan and user flags are echoed so listeners can tell scans apart.
        Intent intent = new Intent("net.garnetor.garnetor_android.service.ACTION_SEARCH_PROGRESS");
        intent.putExtra("net.garnetor.garnetor_android.service.EXTRA_SEARCH_PROGRESS_NUM_PROCESSED", numProcessed);
        intent.putExtra("net.garnetor.garnetor_android.service.EXTRA_SEARCH_PROGRESS_NUM_REMAINING", numRemaining);
        intent.putExtra("net.garnetor.garnetor_android.service.EXTRA_IS_FULL_SCAN", isFullScan);
        intent.putExtra("net.garnetor.garnetor_android.service.EXTRA_INITIATED_BY_USER", initiatedByUser);
        intent.putExtra("net.garnetor.garnetor_android.service.EXTRA_LATEST_SCANNED_ID", imageId);
        intent.putExtra("net.garnetor.garnetor_android.service.EXTRA_LATEST_SCANNED_STATE", imageState);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends a search finished broadcast.
     */
    private void emitFinished(int[] garnetorIds, int[] origIds, boolean isFullScan,
                              boolean initiatedByUser) {
        // garnetorIds holds only the positive ids, while origIds holds the ids actually processed
        // before the loop stopped, so a cancelled scan reports a prefix of the requested list.
        Intent intent = new Intent("net.garnetor.garnetor_android.service.ACTION_SEARCH_FINISHED");
        intent.putExtra("net.garnetor.garnetor_android.service.EXTRA_SEARCH_FINISHED_GARNETOR_LIST", garnetorIds);
        intent.putExtra("net.garnetor.garnetor_android.service.EXTRA_SEARCH_FINISHED_ORIG_LIST", origIds);
        intent.putExtra("net.garnetor.garnetor_android.service.EXTRA_IS_FULL_SCAN", isFullScan);
        intent.putExtra("net.garnetor.garnetor_android.service.EXTRA_INITIATED_BY_USER", initiatedByUser);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public boolean isFullScanInitiatedByUserInProgress() {
        // Read from other threads through the LocalBinder returned by onBind.
        return mFullScanInitiatedByUserInProgress;
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }

    public void cancelSearch() {
        // Has effect only while a user-started full scan runs; otherwise the call does nothing. It
        // only raises the flag, so the image being scanned finishes first, while the progress
        // notification is removed and ACTION_SEARCH_CANCELLED is broadcast right away.
        if (mFullScanInitiatedByUserInProgress) {
            mCancelFullScanInitiatedByUserRequested = true;
            getNotificationManager().cancel("progress_notification", 10);
            Intent intent = new Intent("net.garnetor.garnetor_android.service.ACTION_SEARCH_CANCELLED");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Scans for photos in a given list, displaying a progress notification while scanning.
     *
     * @param reportAll true, to report all photos; false, to report only photos with garnetor detected.
     */
    private void handleActionImageIdSearch(final int[] imageIds,
                                           final boolean reportAll,
                                           final boolean isFullScan,
                                           final boolean initiatedByUser) {

        if (isFullScan && initiatedByUser) {
            if (mFullScanInitiatedByUserInProgress) {
                // A second user-started full scan while one is flagged as running is refused:
                // Config.throwIfDebugging is called and, if it returns, the intent is dropped
                // without any broadcast.
                Config.throwIfDebugging("Full scan initiated by user was in progress when attempted to run another one!");
                return;
            }
            mFullScanInitiatedByUserInProgress = true;
        }

        Log.i(TAG, "IMAGE ID SEARCH -- #images = " + imageIds.length
            + ", fullScan: " + isFullScan + ", initByUser: " + initiatedByUser);

        // Positive image ids in scan order.
        final ArrayList<Integer> results = new ArrayList<Integer>();
        final DecisionModule decisionModule = DecisionModuleFactory.defaultInstance();
        final int IMAGES_COUNT = imageIds.length;

        // The first progress uses -1 for id and state since no image has been scanned yet; for 5
        // ids it reports 0 processed and 5 remaining.
        emitProgress(0, IMAGES_COUNT, -1, -1, isFullScan, initiatedByUser);

        // i indexes the next image and numCompleted counts finished ones; both advance once per
        // image and both breaks leave them equal.
        int i = 0, numCompleted = 0;
        while (i < IMAGES_COUNT) {

            // This catches a stop that arrived before this image started. A stop during any scan
            // that is not a user-started full scan also ends here.
            if (mCancelFullScanInitiatedByUserRequested) {
                break;
            }

            final int imageId = imageIds[i];

            Log.i(TAG, "IMAGE ID SEARCH -- will process image_id = " + imageId);

            boolean isPositive = false;

            // The false argument is passed through to ResultsFactory; a null result or null face
            // results makes the image negative, but it still counts as processed.
            final Results result = m_resultsFactory.resultsForImage(imageId, this, m_photoLibrary, false);

            if (result != null && result.getFaceResults() != null) {
                Log.i(TAG, "IMAGE ID SEARCH -- #faces = " + result.getFaceResults().length);
                // Only images the decision module chooses to show are recorded as positive.
                if (decisionModule.showResultsToUser(result)) {
                    Log.i(TAG, "IMAGE ID SEARCH -- !!! FOUND GARNETOR in " + imageId + " !!!");
                    results.add(imageId);
                    isPositive = true;
                } else {
                    Log.i(TAG, "IMAGE ID SEARCH -- ... no garnetor here ...");
                }
            } else {
                Log.i(TAG, "IMAGE ID SEARCH -- received null results");
            }

            i++;

            // Progress after image i: for 5 ids, after the second image this sends 2 processed and
            // 3 remaining, with state 6 if the image was positive and 7 otherwise.
            emitProgress(i, IMAGES_COUNT - i, imageId, isPositive ? 6 : 7, isFullScan, initiatedByUser);
            // Tag and id match every cancel call, so each update replaces the same notification
            // instead of stacking new ones.
            getNotificationManager().notify("progress_notification",
                10,
                makeProgressNotification(i,
                    IMAGES_COUNT));

            numCompleted++;
            // A stop during a user-started full scan ends it here, clearing the cancel flag.
            if (isFullScan && initiatedByUser && mCancelFullScanInitiatedByUserRequested) {
                Log.i(TAG, "Full scan initiated by user was CANCELLED");
                mFullScanInitiatedByUserInProgress = false;
                mCancelFullScanInitiatedByUserRequested = false;

                getNotificationManager().cancel("progress_notification", 10);

                break;
            }

        } /** end foreach image id */

        // Unboxes the positive ids for the int-array broadcast extra.
        int[] resultsArr = new int[results.size()];
        for (int j = 0; j < results.size(); j++) {
            resultsArr[j] = results.get(j);
        }

        // Takes the ids actually processed: a scan of 5 stopped after the third image reports the
        // first three requested ids.
        int[] origArr = Arrays.copyOfRange(imageIds, 0, numCompleted);

        emitFinished(resultsArr, origArr, isFullScan, initiatedByUser);
        // The finished broadcast goes out before the progress notification is removed.
        getNotificationManager().cancel("progress_notification", 10);

        {
            Log.i(TAG, "Will show results, garnetor photos: " + results.size());

            // User-started scans notify on a full scan even with no positives, or on any
            // positives; other scans notify only when something was found. A user-started
            // single-photo scan with no positives shows nothing.
            final boolean showNotification = initiatedByUser
                ? (isFullScan || !results.isEmpty())
                : !results.isEmpty();

            // Positives not yet recorded as uploaded in the database; this list sets a flag on the
            // detail screen and decides whether the finished notification vibrates.
            final List<Integer> notUploadedResults =
                UploadedPhoto.filterNotUploaded(DB.getInstance(Application.getAppContext()), results);

            final boolean hasNotUploaded = notUploadedResults.isEmpty() == false;

            final boolean willShowResults = isFullScan && initiatedByUser;

            /** show results if User Initiated, or if looking at specific pic */
            if (results.size() > 0 && hasNotUploaded && (reportAll || willShowResults)) {
                // Reached when there are positives still to upload and either the caller asked to
                // report all or this was a user-started full scan; a new camera photo sent with
                // reportAll true that turns out positive opens the detail screen directly.
                Log.i(TAG, "IMAGE ID SEARCH -- !!! will show results !!!");
                final Intent it = PhotoDetailActivity.buildIntent(
                    this,
                    1,
                    0,
                    results,
                    true,
                    true);
                // NEW_TASK is needed to start an activity from a service context.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
            }

            if (showNotification) {
                getNotificationManager().notify("finished_notification",
                    11,
                    makeScanFinishedNotification(ListUtil.intArrayToList(origArr),
                        results,
                        notUploadedResults));
            }

        }


        // Clears the guard, and a stop that came between images or after the last one, so the
        // next user-started full scan can run.
        if (isFullScan && initiatedByUser) {
            mFullScanInitiatedByUserInProgress = false;
            mCancelFullScanInitiatedByUserRequested = false;
        }

    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);

        // When the user removes the app's task, every notification this app posted is cleared and
        // the service stops itself.
        getNotificationManager().cancelAll();
        stopSelf();
    }

    private void handleActionUriSearch(final Uri uri, final boolean reportAll,
                                       final boolean initiatedByUser) {
        // The URI is resolved to a single library id and scanned as a one-image scan that is not a
        // full scan; uri.toString() throws if the intent carried no data.
        Log.i(TAG, "URI SEARCH -- uri = " + uri.toString());
        int imgId = m_photoLibrary.imageIdFromUri(this, uri);
        Log.i(TAG, "URI SEARCH -- image_id = " + imgId);
        handleActionImageIdSearch(new int[]{imgId}, reportAll, false, initiatedByUser);
    }

    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);
        mIsBoundToActivity = true;
        // The binder lets a bound activity in the same process reach this instance and call
        // cancelSearch or isFullScanInitiatedByUserInProgress directly.
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        mIsBoundToActivity = false;
        // Returning true asks the system to call onRebind rather than onBind when a client binds
        // again.
        return true;
    }

    /** If the service was stopped at some moment after onUnbind and then rebound,
     * this is where we handle it.
     */
    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        mIsBoundToActivity = true;
    }

    public class LocalBinder extends Binder {
        public PhotoSearchIntentService getService() {
            return PhotoSearchIntentService.this;
        }
    }

    /** registers the receiver only if not already registered. */
    public Intent registerReceiverSafe(BroadcastReceiver receiver, IntentFilter intentFilter) {
        // Membership uses equals on the receiver; a repeated registration returns null instead of
        // the sticky intent registerReceiver could return.
        if (mReceivers.contains(receiver)) {
            return null;
        }
        mReceivers.add(receiver);
        return registerReceiver(receiver, intentFilter);
    }

    /** checks if the receiver was registered before unregistering */
    public void unregisterReceiverSafe(BroadcastReceiver receiver) {
        // A receiver not in the list is skipped, so a second call never reaches
        // unregisterReceiver, which throws IllegalArgumentException for unknown receivers.
        if (!mReceivers.contains(receiver)) {
            return;
        }
        mReceivers.remove(receiver);
        unregisterReceiver(receiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Iterate over copy first.
        final List<BroadcastReceiver> clone = new ArrayList(mReceivers);
        for (BroadcastReceiver receiver : clone) {
            unregisterReceiverSafe(receiver);
        }
    }

    /**
     * Shared builder for both notifications, with the ticker from the given string, the app name
     * as title and the RemoteViews as body; Android N and later take the view through
     * setCustomContentView, older versions through setContent.
     */
    private Notification makeNotification(final int stringResId, final RemoteViews rv,
                                          final PendingIntent activity, boolean ongoing,
                                          boolean autoCancel) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
            .setSmallIcon(R.mipmap.ic_launcher)
            .setTicker(getString(stringResId))
            .setContentTitle(getText(R.string.app_name))
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(autoCancel)
            .setOngoing(ongoing)
            .setContentText("");

        if (activity != null) {
            builder.setContentIntent(activity);
        }

        if (Util.isNOrHigher()) {
            builder.setCustomContentView(rv);
        } else {
            builder.setContent(rv);
        }

        return builder.build();
    }

    private Notification makeProgressNotification(final int progress, final int totalProgress) {
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notification_progress);
        // The stop button fires an app-wide broadcast with action notification_stop_event; with
        // request code 0 and flags 0 the same PendingIntent is returned on every update.
        mPendingStopBtnIntent = PendingIntent.getBroadcast(this, 0,
            new Intent("notification_stop_event"), 0);
        rv.setOnClickPendingIntent(R.id.stop_btn, mPendingStopBtnIntent);

        final String progressText = String.format(getString(R.string.scanning_photos_X_Y),
            progress, totalProgress);
        rv.setTextViewText(R.id.progress_tv, progressText);

        final int maxProgress = 100;
        // Float division keeps the fraction from truncating to 0: 3 of 8 gives 0.375 times 100, so
        // 37. A total of 0 never reaches here, since the loop only runs with at least one image.
        final int progressPercent = (int)((float)progress/totalProgress*maxProgress);
        rv.setProgressBar(R.id.progress_bar, maxProgress, progressPercent, false);

        // One stop listener serves every progress update; registerReceiverSafe registers it once.
        if (mStopBtnListener == null) {
            mStopBtnListener = new StopButtonListener();
        }
        registerReceiverSafe(mStopBtnListener,
            new IntentFilter("notification_stop_event"));

        // Tapping the notification body opens MainActivity.
        PendingIntent activity = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        // Ongoing and not auto-cancelled, so it stays until it is cancelled by its tag and id 10.
        return makeNotification(R.string.scanning_photos, rv, activity, true, false);
    }

    /**
     * Builds the notification shown when a scan finishes: either that no white eye was found,
     * or how many photos with white eye were found, opening them for review when tapped.
     */
    private Notification makeScanFinishedNotification(List<Integer> scannedResults,
                                                      ArrayList<Integer> garnetorResults,
                                                      List<Integer> prunedResults) {
        String bottomText = null;
        Intent activity = null;

        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notification_finished);

        // scannedResults only sizes the no-white-eye message, garnetorResults selects the branch,
        // and prunedResults only sets the detail flag and the vibration.
        if (garnetorResults.isEmpty()) {
            rv.setTextViewText(R.id.title_tv, getString(R.string.no_white_eye));
            bottomText = String.format(getString(R.string.scanned_X_pics_no_white_eye_found),
                scannedResults.size());
            activity = new Intent(PhotoSearchIntentService.this, MainActivity.class);
        } else {
            rv.setTextViewText(R.id.title_tv, getString(R.string.found_white_eye));
            bottomText = String.format(getString(R.string.found_X_pics_with_white_eye_tap_to_review),
                garnetorResults.size());
            activity = PhotoDetailActivity.buildIntent(
                this,
                1,
                0,
                garnetorResults,
                prunedResults.size() > 0,
                false);
            activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        rv.setTextViewText(R.id.message_tv, bottomText);

        // Request code 0 is reused, so FLAG_UPDATE_CURRENT makes a later finished notification
        // replace the extras of an earlier pending intent.
        PendingIntent pending = PendingIntent.getActivity(this, 0, activity, PendingIntent.FLAG_UPDATE_CURRENT);

        // Not ongoing and auto-cancelled, so a tap dismisses it.
        Notification note = makeNotification(R.string.scanning_photos, rv, pending, false, true);
        if (garnetorResults.isEmpty() == false) {
            if (prunedResults.size() > 0) {
                // Waits 250 ms, then vibrates 250 ms, only when there are positives and some of
                // them are not uploaded yet.
                note.vibrate = new long[] { 250, 250 };
            }
        }

        return note;
    }

    /** Cancels the running search when the notification's stop button is pressed. */
    private class StopButtonListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread; the worker sees the result through the volatile cancel
            // flag.
            cancelSearch();
        }

    }

}
