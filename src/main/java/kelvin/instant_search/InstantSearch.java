/*
 * Contract for an index that stores strings with attached data, removes data and creates search
 * helpers.
 */
package kelvin.instant_search;

import java.util.ArrayList;

import brabenia.wherami.common.request.ProgressListener;

public interface InstantSearch<D> {
    void addStrings(ArrayList<String> s, ArrayList<D> data, ProgressListener listener);
    void removeIds(ArrayList<D> ids);
    SearchHelper<D> createSearchHelper(boolean allowFuzzy);
}
