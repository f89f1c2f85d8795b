/*
 * Finds the main layout, permission banner and empty-text views in an inflated view and stores
 * them in a PhotosFragment's fields, after the base binding has filled its own.
 */
package net.garnetor.garnetor_android.ui.fragment;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.Utils;

import net.garnetor.garnetor_android.R;

public class PhotosFragment_ViewBinding<T extends PhotosFragment> extends APhotosFragment_ViewBinding<T> {
  @UiThread
  public PhotosFragment_ViewBinding(T target, View source) {
    super(target, source);

    // Each lookup throws, naming the field, if the id is absent or the view has another type.
    target.mMainLayout = Utils.findRequiredViewAsType(source, R.id.main_layout, "field 'mMainLayout'", RelativeLayout.class);
    target.mPermissionBanner = Utils.findRequiredViewAsType(source, R.id.permission_required_banner, "field 'mPermissionBanner'", RelativeLayout.class);
    target.mEmptyTv = Utils.findRequiredViewAsType(source, R.id.empty_tv, "field 'mEmptyTv'", TextView.class);
  }
}
