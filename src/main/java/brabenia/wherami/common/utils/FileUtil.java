/*
 * Keeps two newline-separated history lists in the app's private storage and copies bundled assets
 * into the app's data folder. Each save reads its list first and appends only when the exact entry
 * is absent, so entries stay unique. Reads split the whole file on "\n" and reverse it so the
 * newest entry comes first. savePrivateFile and readPrivateFile read and write a whole file by
 * name, and copyFileOrDir walks an asset path recursively, handing each leaf to copyFile. Failures
 * in the history methods are printed and swallowed, leaving an empty list or an unchanged file.
 */
package brabenia.wherami.common.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;

public class FileUtil
{
    /**
     * Private file holding query entries, one per line, oldest first on disk.
     */
    public static final String FILE_DATA_HISTORY = "queryHistory.txt";
    public static final String FILE_COURSE_SEARCH_HISTORY = "courseHistory.txt";
    
    public static void saveQueryHistory(Context context, String queryITemName)
    {
        // The duplicate check reads the whole file, so each save costs one full read plus one
        // append.
        if(isQueryHistoryExist(context, queryITemName))
        {
            return;
        }
        
        try
        {
            // MODE_APPEND writes at the end instead of truncating, so earlier entries are kept.
            FileOutputStream outStream =
                    context.openFileOutput(FILE_DATA_HISTORY, Context.MODE_PRIVATE
                            | Context.MODE_APPEND);
            // The trailing newline is the record separator that getQueryHistory splits on, so an
            // entry containing "\n" would read back as several entries.
            String stringLine = queryITemName + "\n";
            outStream.write(stringLine.getBytes());
            outStream.flush();
            outStream.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public static boolean isQueryHistoryExist(Context context, String itemName){
        
        // The comparison uses equals, so it is exact and case-sensitive.
        List<String > historyItems = getQueryHistory(context);
        for (int i=0; i < historyItems.size(); ++i)
        {
            String item = historyItems.get(i);
            if (item.equals(itemName))
            {
                return true;
            }
        }
        
        return false;
        
    }

    
    public static List<String> getQueryHistory(Context context)
    {
        // Stays empty when the file is missing, so the split below yields no non-blank entries and
        // the returned list is empty.
        String tempData = "";
        List<String> list = new ArrayList<String>();
        try
        {
            FileInputStream inputSteam = context.openFileInput(FILE_DATA_HISTORY);
            // The buffer is sized from available() and filled by a single read call.
            byte[] buffer = new byte[inputSteam.available()];
            inputSteam.read(buffer);
            tempData = EncodingUtils.getString(buffer, "UTF-8");
            inputSteam.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        String[] stringList = tempData.split("\n");
        for(int i = 0; i < stringList.length; i++)
        {
            // Walking from the last index reverses the file order: lines "a", "b", "c" become the
            // list c, b, a.
            String value = stringList[stringList.length - i - 1];
            // Blank and whitespace-only lines are dropped.
            if( !value.trim().equals(""))
                list.add(value);
        }
        return list;
    }
    
    public static ArrayList<String> getQueryCourseHistoryList(Context context)
    {
        String tempData = "";
        try
        {
            FileInputStream inputSteam = context.openFileInput(FILE_COURSE_SEARCH_HISTORY);
            byte[] buffer = new byte[inputSteam.available()];
            inputSteam.read(buffer);
            tempData = EncodingUtils.getString(buffer, "UTF-8");
            inputSteam.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        // Lines are reversed the same way, newest first, but blank entries are not filtered here.
        String[] stringList = tempData.split("\n");
        ArrayList<String> list = new ArrayList<String>();
        for(int i = 0; i < stringList.length; i++)
        {
            list.add(stringList[stringList.length - i - 1]);
        }
        return list;
    }
    
    public static void saveQueryCourseHistory(Context context, String query)
    {
        // contains relies on equals, so only an exact match skips the write.
        if(getQueryCourseHistoryList(context).contains(query))
            return;
        try
        {
            FileOutputStream outStream =
                    context.openFileOutput(FILE_COURSE_SEARCH_HISTORY, Context.MODE_PRIVATE
                            | Context.MODE_APPEND);
            String stringLine = query + "\n";
            outStream.write(stringLine.getBytes());
            outStream.flush();
            outStream.close();
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes content using the platform default charset, and isAppend chooses between appending
     * and replacing. Returns true whenever no IOException is thrown.
     */
    public static boolean savePrivateFile(Context context, String fileName, String content, boolean isAppend) throws IOException
    {

        FileOutputStream outStream = null;
        if (isAppend) {
            outStream =
                    context.openFileOutput(fileName, Context.MODE_PRIVATE | Context.MODE_APPEND);
        }else{
            outStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        }
            outStream.write(content.getBytes());
            outStream.flush();
            outStream.close();


        return true;
    }

    public static String readPrivateFile(Context context, String configFile) throws IOException {
        FileInputStream fis = context.openFileInput(configFile);
        // Reads in 1024-byte chunks until read returns -1, so the whole file is collected however
        // large it is.
        byte[] byteBuffer = new byte[1024];
        ByteArrayOutputStream strBuffer = new ByteArrayOutputStream();
        int byteCount = 0;
        while((byteCount = fis.read(byteBuffer)) != -1){
            strBuffer.write(byteBuffer, 0, byteCount);
        }
        fis.close();

        // Decodes with the platform default charset, which matches getBytes() in savePrivateFile.
        return new String(strBuffer.toByteArray());
    }

    public static boolean copyFileOrDir(Context context, String path) {
        AssetManager assetManager = context.getAssets();
        String assets[] = null;
        try {
            // list returns the child names of an asset directory, and an empty array is treated as
            // a single file to copy.
            assets = assetManager.list(path);
            for (int i = 0; i < assets.length; i++)
            {
                Log.d("FileUtil", "copyFileOrDir: " + assets[i]);
            }
            if (assets.length == 0) {

                copyFile(context, path);

            } else {
                // The target root is the parent of the directory returned by getDir(""), which is
                // the app's data directory, and the asset path is mirrored beneath it.
                String fullPath = context.getApplicationContext().getDir("", Context.MODE_PRIVATE).getParent() + "/" + path;
                File dir = new File(fullPath);
                // The directory must exist before its children are copied, because copyFile opens
                // a FileOutputStream directly on the target path.
                if (!dir.exists())
                    dir.mkdir();
                for (int i = 0; i < assets.length; ++i) {
                    // The boolean returned by each recursive call is not checked. True is returned
                    // as long as this level's list call succeeded.
                    copyFileOrDir(context, path + "/" + assets[i]);
                }
            }

            return true;
        } catch (IOException ex) {
            Log.e("tag", "I/O Exception", ex);
            return false;
        }

    }

    /**
     * Streams one asset to the same relative path under the data directory in 1024-byte chunks.
     * Any exception is logged and not rethrown.
     */
    private static void copyFile(Context context, String filename) {
        AssetManager assetManager = context.getAssets();

        InputStream in = null;
        OutputStream out = null;
        try {

            in = assetManager.open(filename);

            String newFileName = context.getApplicationContext().getDir("", Context.MODE_PRIVATE).getParent() + "/" + filename;
            out = new FileOutputStream(newFileName);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
            Log.e("tag", e.getLocalizedMessage());


        }

    }

}
