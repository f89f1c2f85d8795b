/*
 * Uploads scan results to a server on an IntentService worker thread. startActionUploadResults
 * packs the result ints, an optional email address, the app mode and a total scanned count into an
 * intent, and onHandleIntent unpacks it and runs handleActionUploadResults. That method wraps the
 * data in a ResultsForUploading object, serializes it to JSON with Gson and POSTs it. On HTTP 200
 * it passes the ints to ResultsForUploading.didUploadResultsList and stores them with
 * UploadedPhoto.insertMany. Listeners follow progress through local broadcasts: one when the
 * upload starts, and one with a success flag when it ends.
 */
package net.garnetor.garnetor_android.background;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import net.garnetor.garnetor_android.misc.util.ListUtil;
import net.garnetor.garnetor_android.model.DB;
import net.garnetor.garnetor_android.model.entity.UploadedPhoto;
import net.garnetor.garnetor_android.ui.Application;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class UploadIntentService extends IntentService {
    /**
     * Only startActionUploadResults sets this action; onHandleIntent ignores intents carrying any
     * other action.
     */
    private static final String ACTION_UPLOAD_RESULTS =
            "net.garnetor.garnetor_android.service.ACTION_UPLOAD_RESULTS";
    /**
     * Public so receivers can register a LocalBroadcastManager filter for it; it is sent with no
     * extras.
     */
    public static final String ACTION_UPLOAD_STARTED =
            "net.garnetor.garnetor_android.service.ACTION_UPLOAD_STARTED";
    public static final String ACTION_UPLOAD_FINISHED =
            "net.garnetor.garnetor_android.service.ACTION_UPLOAD_FINISHED";

    /**
     * These keys are shared by startActionUploadResults and onHandleIntent, so changing one side
     * alone makes the other read null or the default.
     */
    public static final String EXTRA_RESULTS_LIST =
            "net.garnetor.garnetor_android.service.EXTRA_RESULTS_LIST";
    public static final String EXTRA_RESULTS_EMAIL_ADDRESS =
            "net.garnetor.garnetor_android.service.EXTRA_RESULTS_EMAIL_ADDRESS";
    public static final String EXTRA_RESULTS_APP_MODE =
            "net.garnetor.garnetor_android.service.EXTRA_RESULTS_APP_MODE";
    public static final String EXTRA_RESULTS_NUM_SCANNED_TOTAL =
            "net.garnetor.garnetor_android.service.EXTRA_RESULTS_NUM_SCANNED_TOTAL";

    /**
     * Boolean extra on the finished broadcast, true only after an HTTP 200 and both local record
     * updates.
     */
    public static final String EXTRA_FINISHED_SUCCESSFULLY =
            "net.garnetor.garnetor_android.service.EXTRA_FINISHED_SUCCESSFULLY";


    private static final String TAG = IntentService.class.getSimpleName();

    public static void startActionUploadResults(
            Context context,
            int[] resultsList,
            String emailAddress,
            String appMode, int numScannedTotal
    ) {
        Intent intent = new Intent(context, UploadIntentService.class);
        intent.setAction(ACTION_UPLOAD_RESULTS);
        intent.putExtra(EXTRA_RESULTS_LIST, resultsList);
        // A null address leaves the extra out, so onHandleIntent reads null back from
        // getStringExtra.
        if(emailAddress != null)
            intent.putExtra(EXTRA_RESULTS_EMAIL_ADDRESS, emailAddress);
        intent.putExtra(EXTRA_RESULTS_APP_MODE, appMode);
        intent.putExtra(EXTRA_RESULTS_NUM_SCANNED_TOTAL,numScannedTotal);
        context.startService(intent);
    }

    public UploadIntentService() {
        super("UploadIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may deliver a null intent when the service is restarted, so that case does
        // nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_UPLOAD_RESULTS.equals(action)) {
                int[] resultsList = intent.getIntArrayExtra(EXTRA_RESULTS_LIST);
                String emailAddress = intent.getStringExtra(EXTRA_RESULTS_EMAIL_ADDRESS);
                String appMode = intent.getStringExtra(EXTRA_RESULTS_APP_MODE);
                int numScannedTotal = intent.getIntExtra(EXTRA_RESULTS_NUM_SCANNED_TOTAL, 0);
                handleActionUploadResults(resultsList, emailAddress, appMode, numScannedTotal);
            }
        }
    }

    private void handleActionUploadResults(
            int[] resultsList,
            String emailAddress,
            String appMode, int numScannedTotal
    ) {
        broadcastUploadStarted();

        ResultsForUploading results =
            ResultsForUploading.buildFromResults(
                this,
                resultsList,
                emailAddress,
                appMode, numScannedTotal
            );

        Gson g = new GsonBuilder()
                .setPrettyPrinting()
                .disableHtmlEscaping()
                .create();

        String json = g.toJson(results);

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL("https://upload-server.example:13290/");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // This must be set before getOutputStream so the connection accepts a request body.
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            OutputStream os = urlConnection.getOutputStream();
            // The body is encoded as UTF-8 to match the charset declared in the Content-Type
            // header.
            os.write(json.getBytes("UTF-8"));
            os.close();
            int responseCode = urlConnection.getResponseCode();
            Log.i("UploadIntentService", "Received response code from server: " + responseCode);
            // For error statuses (400 and above) HttpURLConnection throws IOException here, so
            // those go straight to the catch block.
            InputStream responseStream = urlConnection.getInputStream();
            // The \A delimiter matches only the start of input, so next() returns the whole body
            // as one token; an empty body yields "".
            Scanner s = new Scanner(responseStream, "UTF-8").useDelimiter("\\A");
            String responseBody = s.hasNext() ? s.next() : "";
            Log.i("UploadIntentService", "Received response body from server: " + responseBody);

            // Only 200 counts as success; any other status, including 201 or 204, becomes an
            // IOException and is reported as a failure.
            if(responseCode == HttpURLConnection.HTTP_OK) {
                // Both local updates happen only after the server accepts the upload, and before
                // the success broadcast is sent.
                ResultsForUploading.didUploadResultsList(resultsList);

                // add uploaded photos to db

                DB db = DB.getInstance(Application.getAppContext());

                UploadedPhoto.insertMany(
                    ListUtil.intArrayToList(resultsList),
                    db
                );

                broadcastUploadFinished(true);
            }
            else
                throw new IOException("Error response code: " + responseCode);
        } catch (IOException | SecurityException e) {
            broadcastUploadFinished(false);
            e.printStackTrace();
        }
        finally {
            if(urlConnection != null)
                urlConnection.disconnect();
        }
    }

    private void broadcastUploadStarted() {
        Intent intent = new Intent(ACTION_UPLOAD_STARTED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUploadFinished(boolean success) {
        Intent intent = new Intent(ACTION_UPLOAD_FINISHED);
        intent.putExtra(EXTRA_FINISHED_SUCCESSFULLY, success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
