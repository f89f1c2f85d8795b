package net.garnetor.garnetor_android.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.garnetor.garnetor_android.R;

/**
 * Static info screen: a toolbar with an up button above one InfoFragment with a raw text. The
 * subclasses name the title and the text.
 */
public abstract class InfoActivity extends BaseActivity
{
    protected abstract int titleRes();

    protected abstract int rawRes();

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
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

        setContentView(R.layout.activity_info);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        final ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(titleRes());
        }

        // After a recreate the FragmentManager restores the fragment itself.
        if (savedInstanceState == null)
        {
            mFragmentManager.beginTransaction().add(R.id.info_container, InfoFragment.newInstance(null, rawRes())).commit();
        }
    }

    @Override
    public boolean interceptsEvents()
    {
        return false;
    }
}
