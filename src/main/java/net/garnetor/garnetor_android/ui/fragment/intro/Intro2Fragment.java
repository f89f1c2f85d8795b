/*
 * Shows the second intro page from its layout and adds no behavior of its own.
 */
package net.garnetor.garnetor_android.ui.fragment.intro;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.ui.fragment.BaseFragment;

public class Intro2Fragment
        extends BaseFragment
{
    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean interceptsEvents() {
        return false;
    }

    @Override
    public int layout() {
        return R.layout.fragment_intro_2;
    }

    public static Intro2Fragment newInstance() {

        Intro2Fragment fragment = new Intro2Fragment();

        // An empty Bundle is set so the fragment has non-null arguments.
        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }
}
