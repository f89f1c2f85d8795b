/*
 * Shows the about screen with a toolbar whose up arrow acts as back. It fills the info boxes with
 * InfoFragment instances, each showing a raw resource. The layout variant decides the content:
 * four titled fragments when a second box exists, otherwise a single one. smartAddFragment adds a
 * fragment only to an empty container.
 */
package net.garnetor.garnetor_android.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import butterknife.BindView;

import net.garnetor.garnetor_android.R;

public class WhatActivity extends BaseActivity
{
    /**
     * onCreate assigns this field with findViewById; the annotation ties it to
     * WhatActivity_ViewBinding.
     */
    @BindView(R.id.toolbar) Toolbar mToolbar;

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_what);

        mToolbar = findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);

        // Show the up button and title
        final ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
        }

        // The presence of about_what_box2 is what identifies the large layout variant.
        if (findViewById(R.id.about_what_box2) != null) // support large
        {
            smartAddFragment(R.id.about_what_box1, InfoFragment.newInstance(null, R.raw.about_large_box1));
            smartAddFragment(R.id.about_what_box2, InfoFragment.newInstance(getString(R.string.about_what_title_leukocoria), R.raw.about_large_box2));
            smartAddFragment(R.id.about_what_box3, InfoFragment.newInstance(getString(R.string.about_what_title_cradle), R.raw.about_large_box3));
            smartAddFragment(R.id.about_what_box4, InfoFragment.newInstance(getString(R.string.about_what_title_disclaimer), R.raw.about_large_box4));
        }
        else
        {
            smartAddFragment(R.id.about_what_box1, InfoFragment.newInstance(null, R.raw.about_small_box1));
        }

        Log.i("WhatActivity", "onCreate()");
    }

    protected void onDestroy()
    {
        super.onDestroy();

        Log.i("WhatActivity", "onDestroy()");
    }

    /**
     * When the activity is recreated, the FragmentManager restores the earlier fragments into
     * their containers. Adding only to an empty container keeps them from being doubled; in that
     * case the new fragment is simply not used.
     */
    private void smartAddFragment(int container_id, Fragment fragment)
    {
        FragmentManager fragment_manager = getSupportFragmentManager();
        Fragment existing_fragment = fragment_manager.findFragmentById(container_id);
        if (existing_fragment == null)
        {
            fragment_manager.beginTransaction().add(container_id, fragment).commit();
        }
    }

    @Override
    public boolean interceptsEvents()
    {
        return false;
    }
}
