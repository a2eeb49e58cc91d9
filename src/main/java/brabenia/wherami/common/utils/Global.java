/*
 * Holds process-wide screen metrics and static helpers for unit conversion, resource lookup,
 * keyboard control, share intents, an about dialog, recursive deletion, bitmap fitting and random
 * temp names. init must run before the conversion methods and showAbout, because they read the
 * static metric fields, which stay zero until then. Each share method builds an ACTION_SEND
 * plain-text intent and launches it through a chooser with FLAG_ACTIVITY_NEW_TASK, so a
 * non-activity context can start it. The temp-name helpers share one Random and retry until they
 * find a free name.
 */
package brabenia.wherami.common.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import brabenia.wherami.common.R;
import brabenia.wherami.common.application.BaseApplication;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.Size;
import brabenia.wherami.lbs.datatype.Location;
import brabenia.wherami.lbs.utils.Log;

public class Global
{
    /**
     * Filled by init from the context's display metrics and zero until then.
     */
    public static int   SCREEN_WIDTH;
    public static int   SCREEN_HEIGHT;
    public static float DENSITY;
    public static float SCALED_DENSITY;
    public static float XDPI;                // pixel / 1 inch
    
    
    /**
     * Number of pixels spanning ten millimetres, computed once in init. At XDPI 160 it is 10 * 160
     * * 0.03937008 ≈ 63.
     */
    public static float PIXEL_FOR_ONE_CM;
    
    
    /**
     * Must run before any px, mm, dip or sp conversion. While DENSITY is still 0, px2dip divides
     * by zero and returns Infinity or NaN.
     */
    public static void init(Context context)
    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        SCREEN_WIDTH = dm.widthPixels;
        SCREEN_HEIGHT = dm.heightPixels;
        DENSITY = dm.density;
        SCALED_DENSITY = dm.scaledDensity;
        XDPI = dm.xdpi;
        
        PIXEL_FOR_ONE_CM = mm2px(10);
    }

    public static final String SHARE_URL = "http://share.example/redirect";
    
    public static float px2mm(float px)
    {
        // Inverse of mm2px: 63 px at XDPI 160 gives 63 / 0.03937008 / 160 ≈ 10 mm.
        return px / 0.03937008f / XDPI;
    }
    
    public static float mm2px(float mm)
    {
        // 0.03937008 converts millimetres to inches, and XDPI then turns inches into pixels.
        return mm * XDPI * 0.03937008f;
    }
    
    public static float dip2px(float dip)
    {
        // Example: 16 dip at DENSITY 2.0 gives 32 px.
        return dip * DENSITY;
    }
    
    public static float px2dip(float px)
    {
        return px / DENSITY;
    }

    public static float sp2px(float sp)
    {
        // Uses scaledDensity, which includes the user's font-size setting, so text sizes follow
        // that setting.
        return sp * SCALED_DENSITY;
    }

    public static float px2sp(float px)
    {
        return px / SCALED_DENSITY;
    }
    
    /**
     * Resolves through the context held by BaseApplication, so callers need no Context of their
     * own.
     */
    public static String getString(int resId)
    {
        return BaseApplication.getContext().getString(resId);
    }

    public static void showKeyBoard(View focusedView)
    {
        InputMethodManager inputMgr = (InputMethodManager) BaseApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // This toggles rather than forces the keyboard, so calling it while the keyboard is
        // already visible can hide it.
        inputMgr.toggleSoftInput(1, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
    
    public static void hideKeyBoard(View currentFoucsView)
    {
        InputMethodManager inputMgr = (InputMethodManager) currentFoucsView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token ties the hide request to the window of the focused view.
        inputMgr.hideSoftInputFromWindow(currentFoucsView.getWindowToken(), 0);
    }
    
    public static int getColor(int colorId)
    {
        return BaseApplication.getContext().getResources().getColor(colorId);
    }
    
    /**
     * Kills this app's other service processes and then its own. Nothing after the final call
     * runs.
     */
    public static void killAllProcess(Context context)
    {
        Log.i("commonsAPI", "killAllProcess...");
      
        int uid = android.os.Process.myUid();
        ActivityManager actMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 20 running services reported are examined, so the app's processes beyond
        // that list are not killed.
        List<RunningServiceInfo> processList = actMgr.getRunningServices(20);
        Iterator<RunningServiceInfo> iter = processList.iterator();
        while(iter.hasNext())
        {
            RunningServiceInfo appInfo = iter.next();

            // A matching uid selects this app's processes, and excluding myPid keeps the caller
            // alive until the last line.
            if(appInfo.uid == uid && appInfo.pid != android.os.Process.myPid())
            {
                android.os.Process.killProcess(appInfo.pid);
            }
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        
    }
    
    public static float getDensity(Context context)
    {
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        return dm.density;
    }
    
    public static float getScaledDensity(Context context)
    {
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        return dm.scaledDensity;
    }
    
    public static float getDimen(Context context, int dimenId)
    {
        Resources resources = context.getResources();
        float dimen = resources.getDimension(dimenId);
        
        // getDimension returns pixels, and dividing by scaledDensity yields sp. For example, 32 px
        // at a scaled density of 2.0 gives 16.
        return dimen / getScaledDensity(context);
    }
    
    public static void shareApp(Context context, String title, String url)
    {
        Log.i("commonsAPI", "shareApp...");
        
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain"); // 纯文本    
        
        intent.putExtra(android.content.Intent.EXTRA_TITLE, "wherami");
        // The text is the localized share_content prefix followed directly by the title, ":" and
        // the url, with no spaces added.
        intent.putExtra(android.content.Intent.EXTRA_TEXT, LanguageController.getString("share_content") + title + ":" + url);
        
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        context.startActivity(Intent.createChooser(intent, LanguageController.getString("share_wherami")));
    }
    
    public static boolean shareGooglePlayApp(Context context, String title, SiteConfig siteConfig)
    {
        Log.i("commonsAPI", "shareApp...");
        
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain"); // 纯文本    
        
        intent.putExtra(Intent.EXTRA_TITLE, Global.getApplicationName(context));

        String content = LanguageController.getString("share_content");

        // Every "*" in the localized template is replaced by the app label, and the title is
        // appended right after it.
        content = content.replace("*", Global.getApplicationName(context));

        intent.putExtra(Intent.EXTRA_TEXT, content + title);
        
        
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        context.startActivity(Intent.createChooser(intent, LanguageController.getString("share_wherami")));


        // Returns true whenever startActivity did not throw.
        return true;
    }
    
    public static String getApplicationName(Context context)
    {  
        // labelRes must be a string resource. Resolving it through getString gives the label for
        // the current locale.
        return context.getString(context.getApplicationInfo().labelRes);
    } 
    
    public static Object getPackageMeta(Context context, String name)
    {
        try
        {
            Bundle meta = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Returns null both when the manifest declares no meta-data and when the key is
            // absent.
            return meta == null ? null : meta.get(name);
            
        }
        catch(PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        
        return null;
    }
    
    public static void shareLocation(Context context, Location loc, SiteConfig siteConfig)
    {
        Log.i("commonsAPI", "shareLocation...");
        
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain"); // 纯文本     
        intent.putExtra(Intent.EXTRA_TITLE, "Share Location(wherami)");
        // The link is SHARE_URL, then the site id, then index.html with query parameters
        // action=shareLocation, areaId, and x and y taken from pts[0] and pts[1]. For id 7, area 3
        // and pts {12.5, 40.0} it ends with
        // "/7/index.html?action=shareLocation&areaId=3&x=12.5&y=40.0".
        intent.putExtra(Intent.EXTRA_TEXT, LanguageController.getString("facility_share_from_wherami") + ": " + SHARE_URL + "/" + siteConfig.id + "/index.html?action=shareLocation&areaId=" + loc.areaId + "&x=" + loc.pts[0] + "&y=" + loc.pts[1]);    
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.toUri(Intent.URI_INTENT_SCHEME);
        context.startActivity(Intent.createChooser(intent, LanguageController.getString("share_location"))); 
    }
    
    public static void shareFacility(Context context, Facility facility, SiteConfig siteConfig)
    {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain"); // 纯文本     
        intent.putExtra(Intent.EXTRA_TITLE, "Share Facility(wherami)");
        // Same link form, with action=shareFacility and the facility id in place of the area and
        // coordinates.
        intent.putExtra(Intent.EXTRA_TEXT, LanguageController.getString("facility_share_from_wherami") + ": " + SHARE_URL + "/" + siteConfig.id + "/index.html?action=shareFacility&facilityId=" + facility.getId());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.toUri(Intent.URI_INTENT_SCHEME);
        context.startActivity(Intent.createChooser(intent, LanguageController.getString("share_facility"))); 
    }
    
    public static void showAbout(Context context)
    {
        Dialog dialog = new Dialog(context);
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.about_dialog);
        
        Window window = dialog.getWindow(); 
        window.setGravity(Gravity.CENTER); 
        WindowManager.LayoutParams lp = window.getAttributes(); 
        // The dialog spans the full width cached by init, which is 0 if init has not run.
        lp.width = SCREEN_WIDTH;
        window.setAttributes(lp); 
        try
        {
            TextView version = (TextView) dialog.findViewById(R.id.version);
            // The app_uni_name_format string receives the app label and the installed versionName,
            // in that order.
            version.setText(String.format(LanguageController.getString("app_uni_name_format"), Global.getApplicationName(context), context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName ));
            
            TextView copyRight = (TextView) dialog.findViewById(R.id.copyright);
            copyRight.setText(LanguageController.getString("copyright"));
            
            TextView feedback = (TextView) dialog.findViewById(R.id.feedback);
            feedback.setText(LanguageController.getString("feedback"));
            
            
        }
        catch(PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        
        dialog.show();
    }

    /**
     * Recursively deletes a file or directory tree. Returns true when it is gone or never existed.
     */
    public static boolean deleteFiles(File file)
    {
        // 如果文件存在且是一个目录，则先递归删除其内容，再删除目录本身
        if(file.exists())
        {
            if(file.isDirectory())
            {
                boolean success = true;
                for(File f : file.listFiles())
                {
                    // && short-circuits, so after the first child fails the remaining children are
                    // not tried and the directory is left in place.
                    success = success && deleteFiles(f);
                }

                if (!success || !file.delete())
                {
                    // 删除目录失败
                    return false;
                }

                return true;
            }
            else
            {
                if(!file.delete())
                {
                    // A file that cannot be removed now is queued for removal when the JVM exits,
                    // but false is still returned.
                    file.deleteOnExit();
                    return false;
                }
                return true;
            }
        }
        else
        {
            return true;
        }
    }

    public static void tryClearDownloadTemp(File fileTemp)
    {
        if (fileTemp.isDirectory())
        {
            return;
        }

        String fileTempName = fileTemp.getName();

        File parent = fileTemp.getParentFile();

        if (parent != null)
        {
            File[] fileList = parent.listFiles();

            for (File file : fileList)
            {
                // Deletes siblings named after the temp file followed by digits and ".tmp". For
                // "map.zip" this removes "map.zip42.tmp".
                if (file.getName().matches(fileTempName + "\\d+\\.tmp"))
                {
                    file.delete();
                }
            }
        }
    }

    /**
     * Scales by the smaller of the two ratios, so the result fits inside size and keeps its aspect
     * ratio. A 200x100 bitmap into 100x100 gives scaleX 0.5 and scaleY 1.0, so the output is
     * 100x50.
     */
    public static Bitmap scaleBitmapFitToSize(Bitmap bitmap, Size size)
    {
        if (bitmap == null)
        {
            return null;
        }

        Bitmap newBitmap = null;

        int width  = bitmap.getWidth();
        int height = bitmap.getHeight();

        float scaleX = size.width / (float) width;
        float scaleY = size.height / (float) height;

        if (scaleX < scaleY)
        {
            newBitmap = Bitmap.createScaledBitmap(bitmap, size.width, (int) (height * scaleX), false);
        }
        else
        {
            newBitmap = Bitmap.createScaledBitmap(bitmap, (int) (width * scaleY), size.height, false);
        }

        return newBitmap;
    }

    public static File createTempDirectory(String prefix, String suffix){
        return createTempDirectory(prefix,suffix,null);
    }
    /**
     * Shared by all three temp helpers. Each name is the prefix, a signed random int and the
     * suffix, for example "abc-12345.tmp".
     */
    public static Random tempFileRandom = new Random();
    public static File createTempDirectory(String prefix, String suffix, File directory){
        // Rejects prefixes shorter than three characters, the same rule File.createTempFile
        // applies.
        if(prefix.length()<3)
            throw new IllegalArgumentException("prefix must be at least 3 characters");
        if(directory == null) {
            // Falls back to "." when java.io.tmpdir is not set.
            String tmpdir = System.getProperty("java.io.tmpdir",".");
            directory = new File(tmpdir);
        } else {
            if(!directory.exists())
                throw new IllegalArgumentException("The directory doesn't exist");
        }
        if(suffix == null)
            suffix = ".tmp";
        File result;
        do {
            result = new File(directory, prefix+tempFileRandom.nextInt()+suffix);
        } while(!result.mkdir());
        return result;
    }

    public static String getTempFileName(String prefix, String suffix){
        return getTempFileName(prefix,suffix,null);
    }
    /**
     * Returns an absolute path that did not exist when it was checked. Unlike the other helpers it
     * creates no file, only the parent directories.
     */
    public static String getTempFileName(String prefix, String suffix, File directory){
        if(prefix.length()<3)
            throw new IllegalArgumentException("prefix must be at least 3 characters");
        if(directory == null) {
            String tmpdir = System.getProperty("java.io.tmpdir",".");
            directory = new File(tmpdir);
        } else {
            if(!directory.exists())
                throw new IllegalArgumentException("The directory doesn't exist");
        }
        directory.mkdirs();
        if(suffix == null)
            suffix = ".tmp";
        File result;
        // pick random names until one is not taken yet
        do {
            result = new File(directory, prefix+tempFileRandom.nextInt()+suffix);
        } while(result.exists());
        return result.getAbsolutePath();
    }
    public static File createTempFile(String prefix, String suffix)
            throws IOException
    {
        return createTempFile(prefix, suffix, null);
    }
    /**
     * Unlike createTempDirectory, a missing directory is created rather than rejected.
     * createNewFile returns false when the name exists, so the loop ends with a newly created
     * empty file.
     */
    public static File createTempFile(String prefix, String suffix, File directory)
            throws IOException
    {
        if(prefix.length()<3)
            throw new IllegalArgumentException("prefix must be at least 3 characters");
        if(suffix == null)
            suffix = ".tmp";
        File result;
        if(directory == null) {
            String tmpdir = System.getProperty("java.io.tmpdir",".");
            directory = new File(tmpdir);
        }
        directory.mkdirs();
        do {
            result = new File(directory, prefix+tempFileRandom.nextInt()+suffix);
        } while(!result.createNewFile());
        return result;
    }
}
