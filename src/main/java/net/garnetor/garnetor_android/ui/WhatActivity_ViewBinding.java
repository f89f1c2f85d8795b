/*
 * Looks up a WhatActivity's toolbar in a source view and stores it in mToolbar, then clears both
 * references on unbind.
 */
package net.garnetor.garnetor_android.ui;

import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.garnetor.garnetor_android.R;

public class WhatActivity_ViewBinding<T extends WhatActivity> implements Unbinder {
    protected T target;

    @UiThread
    public WhatActivity_ViewBinding(T target, View source) {
        this.target = target;

        // Throws if source has no view with this id or that view is not a Toolbar.
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        // A second unbind does nothing, because target has already been cleared.
        if (this.target != null) {
            this.target.mToolbar = null;
            this.target = null;
        }
    }
}
