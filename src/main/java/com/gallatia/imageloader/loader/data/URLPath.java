/*
 * Keys a server image by URL and query parameters. Equality also needs the exact same subclass, so
 * a GET and a POST to one URL never match.
 */
package com.gallatia.imageloader.loader.data;

import android.webkit.URLUtil;

import java.util.HashMap;
import java.util.Objects;

/**
 * An image on a server, fetched with the given query parameters.
 */
public abstract class URLPath extends ResourceLocation {
    public final String url;
    public final HashMap<String, String> getParams;

    protected URLPath(String url, HashMap<String, String> getParams) {
        this.url = url;
        this.getParams = getParams;
    }

    /**
     * True for an http or https URL.
     */
    public boolean isValidURL() {
        return URLUtil.isNetworkUrl(url);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        URLPath other = (URLPath) o;
        // The parameter maps compare by content, so maps holding equal entries match whatever
        // order they were filled in.
        return Objects.equals(url, other.url) && Objects.equals(getParams, other.getParams);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, getParams);
    }

    @Override
    public String toString() {
        // A URL without parameters prints alone; otherwise the map's own text follows after a
        // space.
        return url + (getParams == null ? "" : " " + getParams);
    }
}
