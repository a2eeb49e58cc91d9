/*
 * Builds a page that shows only its title: newInstance packs the page number and title into the
 * fragment's arguments, and onCreateView reads the title back out into a centered TextView made in
 * code.
 */
package brabenia.wherami.demo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The demo's third page: shows the title it was made with.
 */
public class SecondFragment extends Fragment {
    private static final String ARG_PAGE = "page";
    private static final String ARG_TITLE = "title";

    /**
     * Passing values through setArguments rather than fields lets the framework restore them when
     * it recreates the fragment.
     */
    public static SecondFragment newInstance(int page, String title) {
        SecondFragment fragment = new SecondFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView title = new TextView(getActivity());
        title.setGravity(Gravity.CENTER);
        title.setText(getArguments().getString(ARG_TITLE));
        return title;
    }
}
