/*
 * Supplies the pages of a tabbed picker. The adapter builds a fresh fragment for each position the
 * pager asks for, and the nested page turns a typed query into an activity launch. The search
 * box's search key and the search icon both read the box's current text and call the same launch
 * step, so the two triggers behave alike.
 */
package adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.km.animeapp.R;
import com.km.animeapp.gallerywithflicker.FlickerSearchActivity;

import gallery.GalleryFragment;
import gallery.SearchResultsFragment;

/**
 * The gallery picker's pages: tab 0 the device albums, tab 1 (when two tabs are asked for) the web
 * image search, which opens FlickerSearchActivity for request 101 of the hosting activity.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private final int tabCount;

    public SectionsPagerAdapter(FragmentManager fm, int tabCount) {
        super(fm);
        // The count is fixed here. With a value of 1 the pager never asks for position 1, so only
        // the albums page appears.
        this.tabCount = tabCount;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 yields a new search page.
        return position == 0 ? GalleryFragment.newInstance() : new WebSearchPage();
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? "Albums" : "Web";
    }

    public static class WebSearchPage extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.__gallery_fragment_web_search, container, false);
            final EditText searchBox = view.findViewById(R.id.edittext_search);
            searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action is consumed. Returning false for other
                    // actions lets the editor handle them as usual.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        openSearch(searchBox.getText().toString());
                        return true;
                    }
                    return false;
                }
            });
            view.findViewById(R.id.imageview_search).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSearch(searchBox.getText().toString());
                }
            });
            return view;
        }

        private void openSearch(String query) {
            Intent intent = new Intent(getActivity(), FlickerSearchActivity.class);
            // The source extra is the enum constant's name, passed as a string.
            intent.putExtra(FlickerSearchActivity.EXTRA_SOURCE, SearchResultsFragment.ImageSource.bing.toString());
            intent.putExtra(FlickerSearchActivity.EXTRA_QUERY, query);
            // Launching through the activity rather than the fragment means the fragment's own
            // onActivityResult is not called for this result.
            getActivity().startActivityForResult(intent, 101);
        }
    }
}
