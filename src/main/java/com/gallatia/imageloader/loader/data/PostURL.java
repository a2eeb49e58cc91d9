/*
 * Adds the request body to the URL key, so two POSTs to one URL with different bodies are
 * different images.
 */
package com.gallatia.imageloader.loader.data;

import java.util.HashMap;
import java.util.Objects;

/**
 * An image fetched by POST with the given body.
 */
public class PostURL extends URLPath {
    public final String postBody;

    public PostURL(String url, HashMap<String, String> getParams, String postBody) {
        super(url, getParams);
        this.postBody = postBody;
    }

    @Override
    public boolean equals(Object o) {
        // The cast is safe because URLPath.equals has already required the exact same class.
        return super.equals(o) && Objects.equals(postBody, ((PostURL) o).postBody);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(postBody);
    }
}
