package net.garnetor.garnetor_android.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Scanner;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.ui.fragment.BaseFragment;

/**
 * Shows an optional title and the text of a raw resource, scrollable. Both come from the
 * arguments, so a fragment restored by the FragmentManager shows the same content.
 */
public class InfoFragment extends BaseFragment {

    private static final String KEY_TITLE = "key_title";
    private static final String KEY_RAW_RES_ID = "key_raw_res_id";

    /**
     * @param title    shown above the text; null shows no title
     * @param rawResId the raw resource holding the UTF-8 text
     */
    public static InfoFragment newInstance(String title, int rawResId) {
        InfoFragment fragment = new InfoFragment();

        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putInt(KEY_RAW_RES_ID, rawResId);

        fragment.setArguments(args);

        return fragment;
    }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        String title = getArguments().getString(KEY_TITLE);
        TextView titleTv = v.findViewById(R.id.info_title_tv);
        if (title == null) {
            titleTv.setVisibility(View.GONE);
        } else {
            titleTv.setText(title);
        }

        InputStream in = getResources().openRawResource(getArguments().getInt(KEY_RAW_RES_ID));
        // "\\A" matches only at the start, so next() returns the whole stream.
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        ((TextView) v.findViewById(R.id.info_text_tv)).setText(scanner.hasNext() ? scanner.next() : "");
        scanner.close();

        return v;
    }

    @Override
    public boolean interceptsEvents() {
        return false;
    }

    @Override
    public int layout() {
        return R.layout.fragment_info;
    }
}
