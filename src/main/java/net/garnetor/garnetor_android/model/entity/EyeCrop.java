/*
 * Carries one cropped eye bitmap with its source rectangle, score and garnetor flag. The nested
 * ListHolder lets ARecyclerAdapter show these crops in rows built from row_eye_crop, finding the
 * image and confidence views in setupViews().
 */
package net.garnetor.garnetor_android.model.entity;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.model.adapter.RecyclerHolder;

/**
 * One detected eye region with its image, its bounds and the detector's garnetor score.
 */
public class EyeCrop {
  public boolean isGarnetor;
  public Bitmap bitmap;
  public Rect rect;
  public double garnetorProbability;

  public EyeCrop(Bitmap bitmap, Rect rect, double garnetorProbability, boolean isGarnetor) {
    this.bitmap = bitmap;
    this.rect = rect;
    this.garnetorProbability = garnetorProbability;
    this.isGarnetor = isGarnetor;
  }

  public static class ListHolder extends RecyclerHolder<EyeCrop> {
    public ImageView eyeIv;
    public TextView confidenceTv;

    public ListHolder(View view) {
      super(view);
    }

    @Override public void setupViews(View view) {
      // These ids must exist in the layout returned by resource(), or findViewById returns null
      // and the fields stay empty.
      eyeIv = view.findViewById(R.id.eye_iv);
      confidenceTv = view.findViewById(R.id.confidence_tv);
    }

    /**
     * Called on the prototype holder for every new row, so each row gets its own holder.
     */
    @Override public RecyclerHolder<EyeCrop> newInstance(View view) {
      return new EyeCrop.ListHolder(view);
    }

    @Override public void fill(EyeCrop item) {

    }

    @Override public int resource() {
      return R.layout.row_eye_crop;
    }
  }
}
