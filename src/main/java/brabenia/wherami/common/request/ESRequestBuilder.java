/*
 * Builds an Elasticsearch bool query as JSON text, with match and fuzzy clauses in its should
 * array. The constructor opens the object, each match or fuzzy call appends one clause, and end
 * closes the brackets and returns the text.
 */
package brabenia.wherami.common.request;

import org.json.JSONObject;

public class ESRequestBuilder
{
    Boolean started = false;
    StringBuilder base = new StringBuilder();

    public ESRequestBuilder()
    {
        base.append("{\"query\":{\"bool\":{\"should\":[");
    }

    public ESRequestBuilder match(String feild, String value)
    {
        // The flag puts a comma before every clause except the first, so match then fuzzy gives
        // "[{..},{..}]".
        if (!started)
        {
            started = true;
        }
        else
        {
            base.append(",");
        }
        // quote() escapes the text so it cannot break out of the JSON string
        base.append("{" + "\"match\":" + "{" + JSONObject.quote(feild) + ": " + JSONObject.quote(value) + "}}");
        return this;
    }

    public ESRequestBuilder fuzzy(String feild, String value)
    {
        if (!started)
        {
            started = true;
        }
        else
        {
            base.append(",");
        }
        base.append("{" + "\"fuzzy\":" + "{" + JSONObject.quote(feild) + ": " + JSONObject.quote(value) + "}}");
        return this;
    }

    public String end()
    {
        base.append("]}}}");
        return base.toString();
    }
}
