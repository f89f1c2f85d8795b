/*
 * Binds the grid, fast-scroller and progress-bar fields of an APhotosFragment subclass to views
 * found by id in an inflated layout, and clears them again on unbind. The constructor fails if any
 * view is missing or of the wrong type.
 */
package net.garnetor.garnetor_android.ui.fragment;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.futuremind.recyclerviewfastscroll.FastScroller;

import net.garnetor.garnetor_android.R;

public class APhotosFragment_ViewBinding<T extends APhotosFragment> implements Unbinder {
  protected T target;

  @UiThread
  public APhotosFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.mRecycler = Utils.findRequiredViewAsType(source, R.id.photos_grid, "field 'mRecycler'", RecyclerView.class);
    target.mFastScroller = Utils.findRequiredViewAsType(source, R.id.fast_scroller, "field 'mFastScroller'", FastScroller.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.photos_progress_bar, "field 'mProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mRecycler = null;
    target.mFastScroller = null;
    target.mProgressBar = null;

    // Clearing the target marks these bindings as released.
    this.target = null;
  }
}
