/*
 * Serializable pair of a tab label and a URL, set once in the constructor and read through
 * getters.
 */
package brabenia.wherami.uncategorized;

import java.io.Serializable;

public class WebInfo implements Serializable {
    /**
     * Fixed so serialized instances still match this class after it is recompiled.
     */
    private static final long serialVersionUID = -4506832029661978925L;

    private String tabName;
    private String url;

    public WebInfo(String tabName, String url) {
        this.tabName = tabName;
        this.url = url;
    }

    public String getTabName() {
        return tabName;
    }

    public String getUrl() {
        return url;
    }
}
