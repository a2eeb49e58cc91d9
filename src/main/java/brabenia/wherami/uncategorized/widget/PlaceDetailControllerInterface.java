/*
 * Callbacks a place detail view fires for its actions; the share callback receives an image URL
 * and a phone string.
 */
package brabenia.wherami.uncategorized.widget;

public interface PlaceDetailControllerInterface {
     void onBrowse(String website);

    void onLocalize();

    void onFavor();

    void onNavigate();

    void onShareLocation(String imageUrl, String tel);

     void onDial(String phone);

    void onBack();
}
