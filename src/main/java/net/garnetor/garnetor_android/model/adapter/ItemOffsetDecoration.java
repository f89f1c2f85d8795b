/*
 * RecyclerView decoration that puts the same pixel gap on all four sides of every item. The size
 * is given directly in pixels or as a dimension resource converted to pixels.
 */
package net.garnetor.garnetor_android.model.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {
  private static final String TAG = "ItemOffsetDecoration";

  private int mPadding;
  private int mNumColumns;

  public ItemOffsetDecoration(int itemOffset, int numColumns) {
    mPadding = itemOffset;
    mNumColumns = numColumns;
  }

  public ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId, int numColumns) {
    // getDimensionPixelSize rounds the dimension to a whole pixel count.
    this(context.getResources().getDimensionPixelSize(itemOffsetId), numColumns);
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    super.getItemOffsets(outRect, view, parent, state);

    // Each item adds its own inset, so two neighbours end up twice the padding apart; with 8px
    // that is 16px between items and 8px at the outer edges.
    outRect.set(mPadding, mPadding, mPadding, mPadding);
  }
}
