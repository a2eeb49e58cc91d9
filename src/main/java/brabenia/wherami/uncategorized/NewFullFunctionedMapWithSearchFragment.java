/*
 * Map fragment with a search panel on top. The panel runs in fake mode and hands taps to the
 * listener given through initOnSearchListener. setUtilsLayerBottom resizes the utils layer.
 */
package brabenia.wherami.uncategorized;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import brabenia.wherami.dataapi.language.LanguageController;

import wherami.oceanterminal.R;

public class NewFullFunctionedMapWithSearchFragment extends FullFunctionedMapFragment {

    private View.OnClickListener mSearchListener;

    public NewFullFunctionedMapWithSearchFragment() {
    }

    /**
     * The language goes into the arguments bundle through setLan, so it comes back when the
     * fragment is recreated.
     */
    public static NewFullFunctionedMapWithSearchFragment newInstance(String lan) {
        NewFullFunctionedMapWithSearchFragment fullFunctionedMapWithSearchFragment = new NewFullFunctionedMapWithSearchFragment();
        Bundle bundle = new Bundle();
        fullFunctionedMapWithSearchFragment.setLan(lan, bundle);
        fullFunctionedMapWithSearchFragment.setArguments(bundle);
        return fullFunctionedMapWithSearchFragment;
    }

    /**
     * Must be called before onCreateView, which is where the listener is given to the search
     * panel; later calls do not reach the panel.
     */
    public void initOnSearchListener(View.OnClickListener searchListener) {
        mSearchListener = searchListener;
    }

    @Override
    protected View initRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.new_fragment_full_functioned_map_with_search, container, false);
    }

    private View utilsLayer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        OCSearchView searchPanel = (OCSearchView) v.findViewById(R.id.search_panel);
        searchPanel.setContentDescription(LanguageController.getString("search"));
        // Fake mode passes taps on the panel to mSearchListener.
        searchPanel.enableFakeModel(mSearchListener);
        searchPanel.setHint(LanguageController.getString("search"));
        utilsLayer = v.findViewById(R.id.utils);
        return v;
    }

    /**
     * Sets the utils layer's height, not a margin; valid only after onCreateView has assigned
     * utilsLayer.
     */
    public void setUtilsLayerBottom(int bottom) {
        ViewGroup.LayoutParams utilsLayerParams = utilsLayer.getLayoutParams();
        utilsLayerParams.height = bottom;
        utilsLayer.setLayoutParams(utilsLayerParams);
    }
}
