/*
 * Shows one full-size photo. onCreate uses a Bitmap attached to the launching intent if there is
 * one; otherwise it loads the photo from PhotoLibrary by the image id that buildIntent puts in the
 * extras. The result is set on the single ImageView. When neither source yields a bitmap, the view
 * stays empty and only a log line records it.
 */
package net.garnetor.garnetor_android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.model.PhotoLibrary;

public class PhotoShowActivity extends BaseActivity
{
    private static final String TAG = "PhotoShowActivity";

    private static final String PHOTO_SHOW_EXTRA_KEY_BITMAP = "net.garnetor.PhotoShowActivity.PHOTO_SHOW_EXTRA_KEY_BITMAP";
    private static final String PHOTO_SHOW_EXTRA_KEY_IMAGE_ID = "net.garnetor.PhotoShowActivity.PHOTO_SHOW_EXTRA_KEY_IMAGE_ID";

    public PhotoShowActivity()
    {
        super();
    }

    /**
     * Intents built here carry only the image id, so onCreate finds no bitmap extra and loads the
     * photo from PhotoLibrary.
     */
    public static Intent buildIntent(Context context, int image_id)
    {
        Intent intent = new Intent(context, PhotoShowActivity.class);
        intent.putExtra(PHOTO_SHOW_EXTRA_KEY_IMAGE_ID, image_id);
        return intent;
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_show);

        Intent intent = getIntent();
        Bitmap bitmap = intent.getParcelableExtra(PHOTO_SHOW_EXTRA_KEY_BITMAP);
        if (bitmap == null)
        {
            // -1 marks a missing id, and only ids of 0 or above are looked up, so an intent with
            // no id shows an empty view.
            int image_id = intent.getIntExtra(PHOTO_SHOW_EXTRA_KEY_IMAGE_ID, -1);
            if (image_id >= 0) bitmap = PhotoLibrary.getInstance().bitmapForImageId(this, image_id);
        }

        ImageView image_view = findViewById(R.id.photo_show_imageview);
        if (bitmap != null)
        {
            image_view.setImageBitmap(bitmap);
        }
        else
        {
            Log.i(TAG, "NO PHOTO TO SHOW!");
        }

        Log.i(TAG, "onCreate()");
    }

    protected void onDestroy()
    {
        super.onDestroy();

        Log.i(TAG, "onDestroy()");
    }

    @Override
    public boolean interceptsEvents()
    {
        return false;
    }
}
