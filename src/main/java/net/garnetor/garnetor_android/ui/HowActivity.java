/*
 * Gives InfoActivity the resource ids of the title and the raw text it shows in its InfoFragment.
 */
package net.garnetor.garnetor_android.ui;

import net.garnetor.garnetor_android.R;

/**
 * Info screen with the about_how text.
 */
public class HowActivity extends InfoActivity
{
    @Override
    protected int titleRes()
    {
        return R.string.about_how_title;
    }

    @Override
    protected int rawRes()
    {
        return R.raw.about_how;
    }
}
