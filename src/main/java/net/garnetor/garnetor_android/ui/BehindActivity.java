/*
 * Hands InfoActivity the ids of its title string and raw text resource; InfoActivity builds the
 * toolbar and fragment from them.
 */
package net.garnetor.garnetor_android.ui;

import net.garnetor.garnetor_android.R;

/**
 * Info screen with the about_behind text.
 */
public class BehindActivity extends InfoActivity
{
    @Override
    protected int titleRes()
    {
        return R.string.about_behind_title;
    }

    @Override
    protected int rawRes()
    {
        return R.raw.about_behind;
    }
}
