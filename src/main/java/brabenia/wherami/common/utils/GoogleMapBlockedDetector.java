package brabenia.wherami.common.utils;

import java.io.IOException;

import brabenia.wherami.common.http.HttpHelper;

public class GoogleMapBlockedDetector
{
    private static final String NORMAL_URL = "http://www.baidu.com";
    private static final String GMAP_URL   = "https://map.google.com";
    
    /**
     * Blocking: makes up to two HTTP requests. Returns true only when the map host fails but the
     * reference site answers. When both fail, there is no network and the result is false.
     */
    public static boolean isGoogleMapBlocked()
    {
        boolean normalVisited = false;
        boolean gmapVisited   = false;
        
        try
        {
            new HttpHelper().sendGetRequest(GMAP_URL, null);
            gmapVisited = true;
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        
        // If we can visit gmap, return false directly
        if(gmapVisited)
        {
            return false;
        }

        
        // If we can not visit gmap, check if user can visit normal website
        try
        {
            new HttpHelper().sendGetRequest(NORMAL_URL, null);
            normalVisited = true;
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
            
        // If we can not visit gmap, but we can visit normal website, return true
        if(!gmapVisited && normalVisited)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
