/*
 * Supplies the title string and raw text resource that InfoActivity reads when it builds its
 * toolbar and InfoFragment.
 */
package net.garnetor.garnetor_android.ui;

import net.garnetor.garnetor_android.R;

/**
 * Info screen with the about_examples text.
 */
public class ExamplesActivity extends InfoActivity
{
    @Override
    protected int titleRes()
    {
        return R.string.about_examples_title;
    }

    @Override
    protected int rawRes()
    {
        return R.raw.about_examples;
    }
}
