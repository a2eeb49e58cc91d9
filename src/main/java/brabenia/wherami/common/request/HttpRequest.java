package brabenia.wherami.common.request;

import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import brabenia.wherami.common.http.HttpHelper;
import brabenia.wherami.common.http.HttpHelper.OnDataBufferChangedListener;
import brabenia.wherami.common.utils.Global;
import brabenia.wherami.dataapi.db.table.server.dynamic.Advertisement;
import brabenia.wherami.dataapi.db.table.server.dynamic.Course;
import brabenia.wherami.dataapi.db.table.server.dynamic.Event;
import brabenia.wherami.dataapi.json.JsonParser;
import brabenia.wherami.dataapi.model.SiteConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless singleton; every call creates its own HttpHelper.
 */
public class HttpRequest
{
    private volatile static HttpRequest instance;

    public static final int STATUS_OK = 0;
    public static final int STATUS_NO_SERVER = 1;
    public static final int STATUS_WRONG_RESULT = 2;

    private HttpRequest()
    {
    }

    /**
     * Lazily creates the single shared instance on first use.
     */
    public synchronized static HttpRequest getInstance()
    {
        if (instance == null)
        {
            synchronized (HttpRequest.class)
            {
                if (instance == null)
                {
                    instance = new HttpRequest();
                }
            }
        }
        return instance;
    }

    /**
     * Download db file from server by get.
     *
     * @param config     The configuration of named site.
     * @param toFilePath The file path you want to save to.
     * @param listener   To listen the data buffer changes.
     * @throws IOException
     */
    public void downloadDBFile(SiteConfig config, File toFilePath, OnDataBufferChangedListener listener) throws IOException
    {
        // For key abc the URL is <ipPort>/abc.db.
        String url = config.getIpPort() + "/" + config.key + ".db";
        downloadFileByGet(url, null, toFilePath, listener);
    }

    /**
     * Download file by get.
     *
     * @param url            The file url.
     * @param params         The parameters. Can be null.
     * @param toFilePath     The file path you want to save to.
     * @param bufferListener To listen the data buffer changes.
     * @throws IOException
     */
    public void downloadFileByGet(String url, HashMap<String, String> params, File toFilePath, OnDataBufferChangedListener bufferListener) throws IOException
    {
        // GET without a body, always overwriting the destination.
        downloadFile(false, url, params, (String) null, toFilePath, bufferListener, true);
    }

    /**
     * Download file, overwriting an existing file at the destination.
     *
     * @param isPost         Means using get method or post method.
     * @param url            The file url.
     * @param params         The parameters. Can be null.
     * @param body           The body content which only used when http request method is POST. If null, ignored.
     * @param toFilePath     The file path you want to save to.
     * @param bufferListener To listen the data buffer changes.
     * @throws IOException Once there is an I/O exception.
     */
    public void downloadFile(boolean isPost, String url, HashMap<String, String> params, String body, File toFilePath, OnDataBufferChangedListener bufferListener) throws IOException
    {
        // This overload always overwrites an existing destination file.
        downloadFile(isPost, url, params, body, toFilePath, bufferListener, true);
    }

    /**
     * Download file.
     *
     * @param isPost         Means using get method or post method.
     * @param url            The file url.
     * @param params         The parameters. Can be null.
     * @param body           The body content which only used when http request method is POST. If null, ignored.
     * @param toFilePath     The file path you want to save to.
     * @param bufferListener To listen the data buffer changes.
     * @throws IOException Once there is an I/O exception.
     */
    public void downloadFile(boolean isPost, String url, HashMap<String, String> params, HashMap<String, Object> body, File toFilePath,
                             OnDataBufferChangedListener bufferListener, boolean isOverWriteExistingFile) throws IOException
    {
        // If the download throws, renameFile is never reached and the destination is left as it
        // was.
        File tempFile = new HttpHelper().getFile(isPost, url, params, body, bufferListener);
        renameFile(tempFile, toFilePath, isOverWriteExistingFile);
    }

    /**
     * Download file.
     *
     * @param isPost         Means using get method or post method.
     * @param url            The file url.
     * @param params         The parameters. Can be null.
     * @param body           The body content which only used when http request method is POST. If null, ignored.
     * @param toFilePath     The file path you want to save to.
     * @param bufferListener To listen the data buffer changes.
     * @throws IOException
     */
    public void downloadFile(boolean isPost, String url, HashMap<String, String> params, String body, File toFilePath,
                             OnDataBufferChangedListener bufferListener, boolean isOverWriteExistingFile) throws IOException
    {
        File tempFile = new HttpHelper().getFile(isPost, url, params, body, bufferListener);
        renameFile(tempFile, toFilePath, isOverWriteExistingFile);
    }

    /**
     * Rename the temp file to the dest file.
     *
     * @param tempFile   The temp file.
     * @param toFilePath The file path you want to save to.
     * @throws IOException The file exists and may not be overwritten, or it cannot be replaced.
     */
    private void renameFile(File tempFile, File toFilePath, boolean isOverWriteExistingFile) throws IOException
    {
        File backupFile = null;
        try
        {
            // The destination must have a parent path here, since getParentFile() is dereferenced.
            if (!toFilePath.exists())
            {
                toFilePath.getParentFile().mkdirs();
            }
            else if (isOverWriteExistingFile)
            {
                // Must move the existing file aside, otherwise renaming will do nothing. It is restored
                // if the move below fails.
                backupFile = new File(toFilePath.getPath() + ".bak");
                if (backupFile.exists())
                {
                    Global.deleteFiles(backupFile);
                }
                if (!toFilePath.renameTo(backupFile))
                {
                    // The finally block still removes the temp file when this is thrown.
                    throw new IOException("Destination File can not be deleted");
                }
            }
            else
            {
                throw new IOException("A file with same name is already existed");
            }

            // If the file path is in another partition, throw an error. Copy is preferred.
            if (!tempFile.renameTo(toFilePath))
            {
                // renameTo also returns false when source and destination are on different
                // filesystems.
                if (backupFile != null)
                {
                    backupFile.renameTo(toFilePath);
                }
                throw new IOException("The temp file cannot be moved to destination maybe because a file with the same name is already existed");
            }
            if (backupFile != null)
            {
                Global.deleteFiles(backupFile);
            }
        }
        finally
        {
            // Runs on every path, so a failed move never leaves the downloaded temp file behind.
            Global.deleteFiles(tempFile);
        }
    }

    /**
     * Download the zip file by get.
     *
     * @param config     The configuration of named site.
     * @param toFilePath The file path you want to save to.
     * @param listener   To listen the data buffer changes.
     * @throws IOException
     */
    public void downloadZipFile(SiteConfig config, File toFilePath, OnDataBufferChangedListener listener) throws IOException
    {
        // IP[:PORT]/pkgs/key.an.zip
        String url = config.getIpPort() + "/pkgs/" + config.key + ".an.zip";
        Log.v("HttpRequest", "request:" + url);
        downloadFileByGet(url, null, toFilePath, listener);
    }

    /**
     * Synchronized on the shared instance, so getResources and checkVersion never run at the same
     * time.
     */
    public synchronized String getResources(SiteConfig siteConfig, String resource, List<String> sid) throws IOException
    {
        String url = siteConfig.getUrlPrefix() + "/" + resource;
        // Ids are joined after one slash, e.g. ["a","b"] gives <prefix>/resource/a,b. A null or
        // empty list requests the whole resource.
        if (sid != null && sid.size() > 0)
        {
            url += "/";
            for (int i = 0; i < sid.size(); i++)
            {
                url += sid.get(i);
                if (i != sid.size() - 1)
                {
                    url += ",";
                }
            }
        }
        Log.e("brabenia_dataupdater_update_detail", resource + ": " + url);
        return new HttpHelper().getGetResults(url, null);
    }

    public String sendFeedback(HashMap<String, Object> post) throws IOException
    {
        // Fixed address, independent of the site configuration.
        String uploadUrl = "https://bug.tracker.example/bugs/feedbacks";
        return new HttpHelper().getPostResults(uploadUrl, null, post);
    }

    /**
     * Load the declare html content from the server. It will block the request util the request fails or succeeds.
     *
     * @return The html content.
     * @throws IOException Once there is IO error
     **/
    public String getDeclare(SiteConfig siteConfig) throws IOException
    {
        // IP[:PORT]/tmp/key_declare.htm
        String apiUrl = String.format("%s/tmp/%s_declare.htm", siteConfig.getIpPort(), siteConfig.key);
        return new HttpHelper().getGetResults(apiUrl, null);
    }

    public boolean uploadLocation(SiteConfig siteConfig, String did, int floor, float x, float y) throws IOException
    {
        String url = siteConfig.getUrlPrefix() + "/" + URL_UPLOAD_LOCATION;
        // The body is plain text "floor,x,y,did", e.g. 2,10.5,3.0,abc. The path does not contain
        // did; it is sent only here.
        String content = floor + "," + x + "," + y + "," + did;
        new HttpHelper().getPostResults(url, null, content);
        // Returns true whatever the response says; failure surfaces only as an IOException.
        return true;
    }

    private static final String URL_GET_FACILITIES = "facilities";
    private static final String URL_GET_COURSES = "courses";
    private static final String URL_GET_EVENETS = "events";
    private static final String URL_GET_ADS = "advertisements";
    private static final String URL_GET_BIULDINGS = "buildings";
    private static final String URL_GET_AREAS = "areas";
    private static final String URL_GET_STATS = "stats";

    private static final String URL_UPLOAD_LOCATION = "history/testDid";

    /**
     * Load the data version info from the server. It will block the request until the request fails or
     * succeeds.
     *
     * @param siteConfig The configuration of named site.
     * @param path       The resource path to check.
     * @return The versions keyed by id, or null if the server returned nothing.
     * @throws IOException Once there is IO error
     * @throws JSONException Once the json's parsing fails.
     */
    public synchronized HashMap<String, Integer> checkVersion(SiteConfig siteConfig, String path)
            throws JSONException, IOException
    {
        // proj limits the reply to the _id and ver fields that parseVersion reads.
        String url = siteConfig.getUrlPrefix() + "/" + path + "?proj=_id,ver";
        HttpHelper helper = new HttpHelper();

        String response = helper.getGetResults(url, null);
        // A null or empty reply gives null, while "{}" gives an empty map, so callers must handle
        // both.
        if (response == null || response.equals(""))
        {
            return null;
        }
        return parseVersion(response);
    }


    /** get course by Search key
     * @param siteConfig The configuration of named site.
     */
    public Pair<List<Course>, Boolean> getCourses(SiteConfig siteConfig, String searchKey, int offset) throws Exception
    {
        // use elastic search service
        String url = siteConfig.getUrlPrefix() + "/" + URL_GET_COURSES + "/q/"
                + URLEncoder.encode(searchKey, "UTF-8").replace("+", "%20") + "/" + offset;
        HttpHelper helper = new HttpHelper();
        String response = helper.getGetResults(url, null);

        Boolean more;
        JSONObject hits = new JSONObject(response).getJSONObject("hits");
        // total arrives as text and must parse as an integer, or a NumberFormatException is
        // thrown.
        int total = Integer.valueOf(hits.getString("total"));
        // more is true only when total > offset + 11. With offset 0, total 12 gives 12-1-10 = 1,
        // so true; total 11 gives 0, so false.
        if (total - 1 - (offset + 10) > 0)
            more = true;
        else
            more = false;

        JSONArray jsonArray = hits.getJSONArray("hits");

        ArrayList<Course> courseList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++)
        {
            // Hits whose _source cannot be parsed are dropped, so the list can be shorter than the
            // hits array.
            Course course = JsonParser.fromJsonObject(jsonArray.getJSONObject(i).getJSONObject("_source"), Course.class);
            if (course != null)
            {
                courseList.add(course);
            }
        }

        return new Pair<>(courseList, more);
    }

    /** get course by "classCode" or "section"
     * @param siteConfig The configuration of named site.
     * @param classCode The "classCode" need to search.
     * @param section The "section" need to search.
     */
    public List<Course> getCourseByCodeAndSection(SiteConfig siteConfig, String classCode, String section) throws Exception
    {
        // construct url
        String url = siteConfig.getUrlPrefix() + "/" + URL_GET_COURSES + "?where=";
        String strClassCode = "";
        String strSection = "";
        // With both values the clause is classCode="X" and section="Y". With one, only that
        // condition is used. With neither, the URL ends in an empty "?where=".
        if (classCode != null)
        {
            strClassCode = "classCode=" + "\"" + classCode + "\"";
        }

        if (section != null)
        {
            strSection = "section=" + "\"" + section + "\"";
            if (classCode != null)
            {
                // The " and " joiner is added only when a classCode condition precedes it.
                strSection = " and " + strSection;
            }
        }

        // get course list
        url += strClassCode+ strSection;
        String response = new HttpHelper().getGetResults(url, null);
        return JsonParser.fromJsonArray(new JSONArray(response), ArrayList.class, Course.class);
    }

    public List<Course> getCourseBySection(SiteConfig siteConfig, List<String> sections) throws Exception
    {
        // construct url
        String url = siteConfig.getUrlPrefix() + "/" + URL_GET_COURSES + "?where=section in (";
        // e.g. ["L1","T2"] gives section in ("L1","T2"). An empty list gives "in ()", and a null
        // list throws.
        for (int i = 0; i < sections.size(); i++)
        {
            url += "\"" + sections.get(i) + "\"";
            if (i != sections.size() - 1)
            {
                url += ",";
            }
        }
        url += ")";

        // get course list
        String response = new HttpHelper().getGetResults(url, null);
        return JsonParser.fromJsonArray(new JSONArray(response), ArrayList.class, Course.class);
    }

    public List<Advertisement> getAds(SiteConfig siteConfig) throws Exception
    {
        // construct url
        long curTime = new Date().getTime() / 1000;
        String url = siteConfig.getUrlPrefix() + "/" + URL_GET_ADS + "?where=startTime <= " + curTime + " and endTime >= " + curTime;

        // request
        String response = new HttpHelper().getGetResults(url, null);
        List<Advertisement> ads = new ArrayList<>();
        // A reply that starts with "{" is an object, not an array, and is treated as no ads. The
        // result is never null.
        if (response != null && !response.equals("") && !response.startsWith("{"))
        {
            JSONArray jsonArray = new JSONArray(response);

            for (int i = 0; i < jsonArray.length(); i++)
            {
                Advertisement ad = JsonParser.fromJsonObject(jsonArray.getJSONObject(i), Advertisement.class);
                if (ad != null)
                {
                    ads.add(ad);
                }
            }
        }
        return ads;
    }

    public List<Event> getEvents(SiteConfig siteConfig, int areaId) throws Exception
    {
        // construct url
        String url = siteConfig.getUrlPrefix() + "/" + URL_GET_EVENETS + "?where=areaId=" + areaId;

        // request
        String response = new HttpHelper().getGetResults(url, null);
        List<Event> events = new ArrayList<>();
        // Only the exact text "{}" is skipped. Any other object reply reaches new JSONArray and
        // throws JSONException.
        if (response != null && !response.equals("") && !response.equals("{}"))
        {
            JSONArray jsonArray = new JSONArray(response);

            for (int i = 0; i < jsonArray.length(); i++)
            {
                Event event = JsonParser.fromJsonObject(jsonArray.getJSONObject(i), Event.class);
                if (event != null)
                    events.add(event);
            }
        }
        return events;
    }

    public String getStats(SiteConfig siteConfig) throws Exception
    {
        // construct url
        String url = siteConfig.getUrlPrefix() + "/" + URL_GET_STATS;

        // request
        return new HttpHelper().getGetResults(url, null);
    }

    private List<Course> parseCourses(String json) throws Exception
    {
        List<Course> courses = new ArrayList<>();
        if (json != null && !json.equals(""))
        {
            JSONArray jsonArray = new JSONArray(json);

            for (int i = 0; i < jsonArray.length(); i++)
            {
                // Unlike the other loops, entries that parse to null are added as they are.
                courses.add(JsonParser.fromJsonObject(jsonArray.getJSONObject(i), Course.class));
            }
        }

        return courses;
    }

    private HashMap<String, Integer> parseVersion(String json) throws JSONException
    {
        HashMap<String, Integer> map = new HashMap<>();
        // "{}" stands for no entries. Anything else must be an array of objects, each with _id and
        // an integer ver, or a JSONException is thrown.
        if (json.equals("{}"))
        {
            return map;
        }

        JSONArray jsonArray = new JSONArray(json);

        for (int i = 0; i < jsonArray.length(); i++)
        {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            map.put(jsonObject.getString("_id"), jsonObject.getInt("ver"));
        }

        return map;
    }

    public void updateDataFile(SiteConfig siteConfig, String url, File path) throws IOException
    {
        // url is the full download URL; the download overwrites the destination and reports
        // no progress.
        Log.e("brabenia_dataupdater", "url: " + url);
        downloadFileByGet(url, null, path, null);
    }

    public void getSiteConfigFile(String url, File toFilePath) throws IOException
    {
        downloadFileByGet(url, null, toFilePath, null);
    }

}
