/*
 * Finds the scroll_view view for an Intro1Fragment, stores it in mScrollView, and clears it again
 * on unbind.
 */
package net.garnetor.garnetor_android.ui.fragment.intro;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.garnetor.garnetor_android.R;

public class Intro1Fragment_ViewBinding<T extends Intro1Fragment> implements Unbinder {
  protected T target;

  @UiThread
  public Intro1Fragment_ViewBinding(T target, View source) {
    this.target = target;

    // This throws if source has no scroll_view or if that view is not a ScrollView.
    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'mScrollView'", ScrollView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mScrollView = null;

    this.target = null;
  }
}
