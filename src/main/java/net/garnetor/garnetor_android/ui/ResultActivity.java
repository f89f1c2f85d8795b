/*
 * Lists the detection results for a set of photos and lets the user upload them. onCreate reads
 * two id arrays and a flag from the intent. It inflates one results_subview row per face that
 * passes the DecisionModule filters, or per non-null face when the flag is set, and each row opens
 * PhotoShowActivity when tapped. The upload button asks for an optional email and hands the result
 * ids to UploadIntentService. m_receiver is registered in onCreate and unregistered in onDestroy;
 * it turns the service's start and finish broadcasts into a spinner and then a success or failure
 * dialog.
 */
package net.garnetor.garnetor_android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.background.UploadIntentService;
import net.garnetor.garnetor_android.detector.DecisionModule;
import net.garnetor.garnetor_android.detector.DecisionModuleFactory;
import net.garnetor.garnetor_android.detector.Results;
import net.garnetor.garnetor_android.detector.ResultsFactory;
import net.garnetor.garnetor_android.misc.Util;
import net.garnetor.garnetor_android.model.PhotoLibrary;

public class ResultActivity extends BaseActivity
{
    private static final String TAG = "ResultActivity";

    /**
     * Ids of the photos whose results are listed here and later uploaded.
     */
    private static final String EXTRA_IMAGE_ID_LIST = "net.garnetor.ResultActivity.EXTRA_IMAGE_RESULTS_ID_LIST";
    /**
     * Ids of every scanned photo; only the array's length is used, as the scanned total sent with
     * the upload.
     */
    private static final String EXTRA_ALL_ID_LIST = "net.garnetor.ResultActivity.EXTRA_IMAGE_ALL_ID_LIST";
    /**
     * When true, both the image-level and the face-level DecisionModule checks are bypassed; it
     * defaults to false when absent.
     */
    private static final String EXTRA_SHOW_NEGATIVE_RESULTS_TOO = "net.garnetor.ResultActivity.EXTRA_SHOW_NEGATIVE_RESULTS_TOO";

    /**
     * Shared singleton; this activity only reads bitmaps, dates and filenames from it.
     */
    private final PhotoLibrary m_photoLibrary = PhotoLibrary.getInstance();
    /**
     * Used here only to look up already cached results by image id; no detection is run from this
     * activity.
     */
    private final ResultsFactory m_resultsFactory = new ResultsFactory(null, null);

    public ResultActivity()
    {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_result);

        // Both arrays are used without null checks, by the loop below and by the upload dialog, so
        // the launching intent must supply them.
        final int[] results_id_list = getIntent().getIntArrayExtra(EXTRA_IMAGE_ID_LIST);
        final int[] all_id_list = getIntent().getIntArrayExtra(EXTRA_ALL_ID_LIST);
        final boolean showNegativeResultsTooBoolean = getIntent().getBooleanExtra(EXTRA_SHOW_NEGATIVE_RESULTS_TOO, false);
        LinearLayout linear_layout = findViewById(R.id.results_linear_layout);

        DecisionModule decisionModule = DecisionModuleFactory.defaultInstance();

        String garnetor_label = getString(R.string.result_garnetor_label);
        String normal_label = getString(R.string.result_normal_label);

        // An image whose bitmap cannot be loaded, or which has no cached results, adds no rows.
        for (int image_id : results_id_list)
        {
            Bitmap bitmap = m_photoLibrary.bitmapForImageId(this, image_id);
            if (bitmap != null)
            {
                Results results = m_resultsFactory.cachedResultsForImage(image_id);
                if (results != null)
                {
                    // Image-level gate: unless the flag forces everything, showResultsToUser
                    // decides whether any face of this image may be listed.
                    if (showNegativeResultsTooBoolean || decisionModule.showResultsToUser(results))
                    {
                        for (Results.FaceResult results_face : results.getFaceResults())
                        {
                            // Null face entries are skipped even when negatives are shown;
                            // otherwise showFaceToUser filters each face.
                            if (results_face != null && (showNegativeResultsTooBoolean || decisionModule.showFaceToUser(results_face)))
                            {
                                // Inflated with attachToRoot false and then added explicitly, so
                                // the row gets the LinearLayout's layout params and is added only
                                // once.
                                View subview = getLayoutInflater().inflate(R.layout.results_subview, linear_layout, false);

                                linear_layout.addView(subview);

                                TextView result_date_text = subview.findViewById(R.id.result_date_text);
                                TextView result_filename_text = subview.findViewById(R.id.result_filename_text);
                                TextView result_left_eye_text = subview.findViewById(R.id.result_left_eye_text);
                                TextView result_right_eye_text = subview.findViewById(R.id.result_right_eye_text);
                                ImageView result_face_image = subview.findViewById(R.id.result_face_image);
                                ImageView result_left_eye_image = subview.findViewById(R.id.result_left_eye_image);
                                ImageView result_right_eye_image = subview.findViewById(R.id.result_right_eye_image);
                                LinearLayout result_left_eye_box = subview.findViewById(R.id.result_left_eye_box);
                                LinearLayout result_right_eye_box = subview.findViewById(R.id.result_right_eye_box);

                                // Date and filename are looked up by the id stored in the results
                                // object rather than by the loop variable.
                                result_date_text.setText(m_photoLibrary.dateStringForImageId(this, results.getImageId()));
                                result_filename_text.setText(m_photoLibrary.filenameForImageId(this, results.getImageId()));

                                result_face_image.setImageBitmap(results_face.getFace().cropFromImage(bitmap));

                                // Label and border depend on the eye's probabilities, while the
                                // eye crops further down depend on the eye's position. The two are
                                // checked separately, so a row can show a crop without a label or
                                // a label without a crop.
                                if (results_face.getLeftProbabilities() != null)
                                {
                                    result_left_eye_text.setText((decisionModule.isGarnetor(results_face.getLeftProbabilities()) ? garnetor_label : normal_label));
                                    // 0 as the resource id clears the background; a red border
                                    // marks only an eye that isGarnetor says is garnetor.
                                    result_left_eye_box.setBackgroundResource(decisionModule.isGarnetor(results_face.getLeftProbabilities()) ? R.drawable.background_red_border : 0);
                                }
                                else
                                {
                                    // An eye with no probabilities gets an empty label and no
                                    // border.
                                    result_left_eye_text.setText("");
                                    result_left_eye_box.setBackgroundResource(0);
                                }

                                if (results_face.getRightProbabilities() != null)
                                {
                                    result_right_eye_text.setText((decisionModule.isGarnetor(results_face.getRightProbabilities()) ? garnetor_label : normal_label));
                                    result_right_eye_box.setBackgroundResource(decisionModule.isGarnetor(results_face.getRightProbabilities()) ? R.drawable.background_red_border : 0);
                                }
                                else
                                {
                                    result_right_eye_text.setText("");
                                    result_right_eye_box.setBackgroundResource(0);
                                }

                                // A missing eye position leaves its image view empty (null bitmap)
                                // instead of showing a crop.
                                if (results_face.getFace().getLeftEye() != null)
                                {
                                    result_left_eye_image.setImageBitmap(results_face.getFace().getLeftEye().cropFromImage(bitmap));
                                }
                                else
                                {
                                    result_left_eye_image.setImageBitmap(null);
                                }

                                if (results_face.getFace().getRightEye() != null)
                                {
                                    result_right_eye_image.setImageBitmap(results_face.getFace().getRightEye().cropFromImage(bitmap));
                                }
                                else
                                {
                                    result_right_eye_image.setImageBitmap(null);
                                }

                                // Tapping a row opens the full photo. PhotoShowActivity reloads it
                                // from PhotoLibrary by id rather than receiving this bitmap, which
                                // is recycled below.
                                Util.setupClickAffect(this, subview, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        startActivity(PhotoShowActivity.buildIntent(ResultActivity.this, results.getImageId()));
                                    }
                                });
                            }
                        }
                    }
                }
                // Recycles the full image once every face of it has been cropped into its row. Any
                // use of bitmap for this image has to come before this line.
                bitmap.recycle();
            }
        }

        ((Button)findViewById(R.id.results_upload_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                final EditText editText = new EditText(ResultActivity.this);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                // Total number of scanned images, sent alongside the ids that have results.
                final int num_scanned_total = all_id_list.length;
                AlertDialog dialog = new AlertDialog.Builder(ResultActivity.this)
                        .setCancelable(true)
                        .setTitle(getString(R.string.result_upload_email_prompt_title))
                        .setMessage(getString(R.string.result_upload_email_prompt_message))
                        .setView(editText)
                        .setPositiveButton(getString(R.string.result_upload_email_prompt_entered), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The service gets the result ids, the email as typed, the fixed
                                // "search" tag and the scanned total.
                                UploadIntentService.startActionUploadResults(ResultActivity.this, results_id_list, editText.getText().toString(), "search", num_scanned_total);
                            }
                        })
                        .setNegativeButton(getString(R.string.result_upload_email_prompt_declined), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Declining still uploads, only with a null email. Cancelling the
                                // dialog with back or an outside tap calls neither button and
                                // uploads nothing.
                                UploadIntentService.startActionUploadResults(ResultActivity.this, results_id_list, null, "search", num_scanned_total);
                            }
                        })
                        .create();

                dialog.show();
            }
        });

        // These action strings must match what the upload service broadcasts.
        // LocalBroadcastManager delivers them only within this app's process.
        IntentFilter intentFilter = new IntentFilter("net.garnetor.garnetor_android.service.ACTION_UPLOAD_STARTED");
        intentFilter.addAction("net.garnetor.garnetor_android.service.ACTION_UPLOAD_FINISHED");
        LocalBroadcastManager.getInstance(this).registerReceiver(m_receiver, intentFilter);

        Log.i(TAG, "onCreate()");
    }

    protected void onDestroy()
    {
        super.onDestroy();

        // Removes the receiver registered in onCreate, so later upload broadcasts no longer try to
        // open dialogs on this destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_receiver);

        Log.i(TAG, "onDestroy()");
    }

    @Override
    public boolean interceptsEvents()
    {
        return false;
    }

    /**
     * Keeps at most one upload spinner at a time. The spinner is created on each start broadcast
     * and dropped on the finish broadcast.
     */
    private final BroadcastReceiver m_receiver = new BroadcastReceiver() {
        // Non-null only between a started broadcast and the matching finished broadcast.
        private ProgressDialog m_progressDialog = null;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("net.garnetor.garnetor_android.service.ACTION_UPLOAD_STARTED".equals(action))
            {
                // A second start broadcast replaces the current spinner instead of stacking
                // another one.
                if (m_progressDialog != null)
                {
                    m_progressDialog.dismiss();
                    m_progressDialog = null;
                }
                m_progressDialog = buildProgressDialog(ResultActivity.this);
                m_progressDialog.show();
            }
            else if ("net.garnetor.garnetor_android.service.ACTION_UPLOAD_FINISHED".equals(action))
            {
                if (m_progressDialog != null)
                {
                    m_progressDialog.dismiss();
                    m_progressDialog = null;
                }

                // A missing extra counts as failure, because the default is false.
                boolean success = intent.getBooleanExtra("net.garnetor.garnetor_android.service.EXTRA_FINISHED_SUCCESSFULLY", false);
                if (success)
                {
                    // Not cancelable, so the result dialog closes only through its dismiss button.
                    new AlertDialog.Builder(ResultActivity.this)
                            .setCancelable(false)
                            .setTitle(getString(R.string.result_upload_success_title))
                            .setMessage(getString(R.string.result_upload_success_message))
                            .setPositiveButton(R.string.misc_dismiss, null)
                            .create().show();
                }
                else
                {
                    // Upload failed
                    new AlertDialog.Builder(ResultActivity.this)
                            .setCancelable(false)
                            .setTitle(getString(R.string.result_upload_failed_title))
                            .setMessage(getString(R.string.result_upload_failed_message))
                            .setPositiveButton(R.string.misc_dismiss, null)
                            .create().show();
                }
            }
        }

        // The spinner cannot be closed by back or by touching outside; it is dismissed only by the
        // receiver's own dismiss calls.
        private ProgressDialog buildProgressDialog(Context context)
        {
            ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setTitle(getString(R.string.result_uploading_status_title));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            return progressDialog;
        }
    };
}
