/*
 * Shows the first intro page in a scroll view and reports the user's first drag in it to the
 * hosting activity through InteractionListener, once per fragment instance. The activity is taken
 * as the listener in onStart and dropped in onStop, so a report can only happen while the fragment
 * is started. A ReadMoreClickedInIntro event received by onEvent scrolls the view down toward its
 * end.
 */
package net.garnetor.garnetor_android.ui.fragment.intro;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import butterknife.BindView;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.misc.Event;
import net.garnetor.garnetor_android.ui.fragment.BaseFragment;

import org.greenrobot.eventbus.Subscribe;

public class Intro1Fragment
        extends BaseFragment
{

    /**
     * The host activity must implement this interface; otherwise onStart throws
     * ClassCastException.
     */
    public interface InteractionListener {
        void onFirstScrollInFragment();
    }

    private InteractionListener mListener;

    @BindView(R.id.scroll_view) ScrollView mScrollView;

    /**
     * This flag is never reset, so a fragment instance reports at most one scroll, even across
     * stop and start.
     */
    private boolean didReportFirstScroll = false;

    @Subscribe
    public void onEvent(Event.ReadMoreClickedInIntro event) {
        // Posting defers the scroll to the view's UI-thread queue instead of running it inside the
        // event delivery.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.smoothScrollTo(0, mScrollView.getBottom());
            }
        });
    }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mScrollView must already be bound when this returns, because the touch listener is set
        // on it right after.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                final int action = event.getAction();
                // Report the first move or scroll gesture only once
                if ((action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_SCROLL)
                        && mListener != null && !didReportFirstScroll) {
                    mListener.onFirstScrollInFragment();
                    didReportFirstScroll = true;
                }

                // Returning false leaves the gesture to the ScrollView, so it still scrolls
                // normally.
                return false;
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            mListener = (InteractionListener) getActivity();
        } catch (ClassCastException cce) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement "
                    + InteractionListener.class.getSimpleName()
            );
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        mListener = null;
    }

    @Override
    public boolean interceptsEvents() {
        return true;
    }

    @Override
    public int layout() {
        return R.layout.fragment_intro_1;
    }

    public static Intro1Fragment newInstance() {

        Intro1Fragment fragment = new Intro1Fragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }
}
