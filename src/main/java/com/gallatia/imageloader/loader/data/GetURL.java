package com.gallatia.imageloader.loader.data;

import java.util.HashMap;

/**
 * An image fetched by GET.
 */
public class GetURL extends URLPath {

    public GetURL(String url, HashMap<String, String> getParams) {
        super(url, getParams);
    }
}
