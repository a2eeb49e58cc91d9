/*
 * Reads and writes the on-device tree laid out by Constants: the current area's map image and
 * point list, per-point Wi-Fi scan files, per-area metadata, and brace-delimited site, building,
 * type and floor records. Most paths come from Constants getters, so currentSiteName, and often
 * currentAreaID, must be set before calling. getLocationMapFromSDCard sets the shared minNum and
 * maxNum and Constants.areaKDTree. fetchWiFiDataPresents sizes its array from maxNum, so the point
 * file must be loaded first. Deletions first rename the target to a suffixed name, then remove it
 * recursively, so the live path is freed before the slow delete runs.
 */
package brabenia.wherami.demo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.javaml.core.kdtree.KDTree;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {
    /**
     * Returns null when the asset cannot be opened or decoded; every exception is swallowed, and
     * the stream is closed only on the success path.
     */
    public static Bitmap getBitmapFromAssets(Context context, String path) {
        Bitmap image = null;
        AssetManager am = context.getAssets();
        InputStream is = null;
        try {
            is = am.open(path);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
        }
        return image;

    }

    /**
     * The file is found through getMapFilePath, which uses Constants.currentAreaID; the result is
     * null when BitmapFactory cannot decode the file.
     */
    public static Bitmap getMapBitmaFromSDCard(String areaid) {
        File path = new File(getMapFilePath());
        if (path == null) {
            return null;
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        String fileName = path.getAbsolutePath();
        return BitmapFactory.decodeFile(fileName, opt);
    }

    /**
     * Parses pts.txt lines of the form "index,x,y" into a map from index to PointF and inserts
     * each (x,y) into a new 2-D KD-tree carrying the index. Example: "12,3.5,7.0" maps key 12 to
     * (3.5,7.0). An unreadable file gives an empty map and an empty tree, but a line with a
     * non-numeric field or fewer than three columns throws out of the method.
     */
    public static Map<Integer, PointF> getLocationMapFromSDCard(Context context, String areaid) {
        Map<Integer, PointF> indexToPoint = new HashMap<Integer, PointF>();
        KDTree tree = new KDTree(2);

        String fileName = getMapPtsFilePath();
        try {
            FileInputStream fis;
            String line = "";
            BufferedReader br;
            fis = new FileInputStream(fileName);
            br = new BufferedReader(new InputStreamReader(fis));
            try {
            while ((line = br.readLine()) != null) {
                // Skips blank lines, such as a trailing newline, which would otherwise make
                // parseInt throw.
                if (line.trim().equals("")) {
                    continue;
                }

                String[] list_line = line.split(",");
                Log.v("jxuao", list_line.toString());
                int key_point = Integer.parseInt(list_line[0]);
                // minNum takes the first index seen only while it is still -1, so it keeps its
                // value across later loads. maxNum is the last line's index, which is the largest
                // only when lines are in ascending order.
                if (minNum == -1) {
                    minNum = key_point;
                }
                maxNum = key_point;
                Log.v("jxuao", maxNum + "");
                indexToPoint.put(key_point,
                        new PointF(Float.parseFloat(list_line[1]), Float
                                .parseFloat(list_line[2])));
                // The coordinates are the tree key and the point index is the stored value, so
                // nearest-neighbour queries on the tree return point indices.
                tree.insert(new double[]{Float.parseFloat(list_line[1]),
                        Float.parseFloat(list_line[2])}, key_point);
            }
            } finally {
                br.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Assigned after parsing, so the shared tree is replaced only with a fully built one, or
        // with an empty one if reading failed.
        Constants.areaKDTree = tree;
        return indexToPoint;
    }

    public static int minNum = -1;
    public static int maxNum;

    public static String getConfigFilePath() {
        return Constants.getCurrentAreaFolderPath() + "/conf.ini";
    }

    public static String getMapFilePath() {
        return Constants.getCurrentAreaFolderPath() + "/map.jpg";
    }

    public static String getMapPtsFilePath() {
        return Constants.getCurrentAreaFolderPath() + "/pts.txt";
    }

    public static String getConfigFileDirectory() {
        return Constants.appRootPath + "/";
    }


    /**
     * This builds the path directly and spells the folder "WiFiData", whereas per-area scan data
     * uses Constants.relativeWiFiDataFolder ("/WifiData").
     */
    public static String getWiFiDataDirectory() {
        return Environment.getExternalStorageDirectory().getPath()
                + "/WiFiCollectorNew/WiFiData/";
    }

    public static void createDir() {
        File dir = new File(getWiFiDataDirectory());
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Returns only subdirectory names under the current site's area folder, so record files kept
     * there, such as buildings_db.txt, are excluded. The list is empty when the folder is missing,
     * and its order follows File.listFiles.
     */
    public static ArrayList<String> listAreaDir() {
        ArrayList<String> list = new ArrayList<String>();
        File apppath = new File(Constants.getAppSiteAreaPath());
        if (!apppath.exists()) {
            return list;
        }
        File flist[] = apppath.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                Log.d("listAreaDir",flist[i].getAbsolutePath());
                list.add(flist[i].getName());
            }
        }
        return list;
    }

    /**
     * Same listing one level up: each subdirectory of appAreaPath is a site.
     */
    public static ArrayList<String> listSiteDir() {
        ArrayList<String> list = new ArrayList<String>();
        File apppath = new File(Constants.appAreaPath);
        if (!apppath.exists()) {
            return list;
        }
        File flist[] = apppath.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                Log.d("listSiteDir",flist[i].getAbsolutePath());
                list.add(flist[i].getName());
            }
        }
        return list;
    }

    /**
     * Skips the write when the existing file's byte length equals record.length(), so a changed
     * record of equal length counts as unchanged. Returns true whenever a write was attempted,
     * even if it failed, because write errors are only logged.
     */
    public static Boolean updateSitesRecord(String record){
        Boolean performed = true;
        FileWriter writer = null;
        File f = new File(Constants.appSitesRecordFilePath);
        File parent_f;
        try{
            if(f.exists()){
                if(f.length() == record.length()){
                    performed = false;
                }
            }
            else{  //An non-existing File must be in a created Directory
                // mkdir creates a single level, so this succeeds only when the parent of
                // appRootPath already exists.
                parent_f = f.getParentFile();
                if(!parent_f.exists()){
                    parent_f.mkdir();
                }
            }
            if(performed){
                try {
                    writer = new FileWriter(Constants.appSitesRecordFilePath);
                    writer.write(record);
                } catch (Exception e) {
                    Log.d("Error", e.getMessage());
                }
            }
        } finally {
            if (writer != null)try {writer.close();} catch (Exception e) {}
        }
        return performed;
    }

    /**
     * Returns null when the file is missing. Lines are joined without separators, and the text
     * between the first "{" and the last "}" is split on "," and then on "=". Example: "{a=1,
     * b=2}" gives a→"1" and b→"2". Keys are trimmed but values are not, and a value containing "="
     * keeps only its part before that "=".
     */
    public static ArrayMap<String,String> loadSitesRecord(){
        File f = new File(Constants.appSitesRecordFilePath);
        if(!f.exists())
            return null;

        StringBuilder sb = new StringBuilder();
        try{
            FileInputStream fis;
            String line = "";
            BufferedReader br;
            fis = new FileInputStream(f);
            br = new BufferedReader(new InputStreamReader(fis));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();

        }
        catch(IOException e){
            e.printStackTrace();
        }

        ArrayMap<String,String> loadedRecord = new ArrayMap<String, String>();
        String recordText = sb.toString();
        String loadedString = recordText.substring(recordText.indexOf("{")+1,recordText.lastIndexOf("}"));
        String[] entryStrings = loadedString.split(",");
        String[] elements;
        for(String entryString : entryStrings){
            elements = entryString.split("=");
            loadedRecord.put(elements[0].trim(),elements[1]);
        }
        return loadedRecord;
    }

    /**
     * The target is getAreaFolderPath("buildings_db.txt"), a file directly in the site folder
     * beside the area folders. The same equal-length skip rule as updateSitesRecord applies.
     */
    public static Boolean updateBuildingsRecord(String record){
        Boolean performed = true;
        FileWriter writer = null;
        File f_folder = new File(Constants.getAppSiteAreaPath());
        if(!f_folder.exists()){
            f_folder.mkdirs();
        }
        File f = new File(Constants.getAreaFolderPath("buildings_db.txt"));

        if(f.exists()){
            if(f.length() == record.length()){
                performed = false;
            }
        }
        if(performed){
            try{
                try {
                    writer = new FileWriter(Constants.getAreaFolderPath("buildings_db.txt"));
                    writer.write(record);
                } catch (Exception e) {
                    Log.d("Error", e.getMessage());
                }
            } finally{
                if (writer != null)try {writer.close();} catch (Exception e) {}
            }
        }
        return performed;
    }

    /**
     * Returns null when the site folder or the file is missing. Parses the same "{k=v, …}" shape
     * with integer keys and trimmed values, e.g. "{3=Library, 5=Lab}" gives 3→"Library" and
     * 5→"Lab". A non-numeric key throws NumberFormatException.
     */
    public static ArrayMap<Integer,String> loadBuildingsRecord(){
        File f_folder = new File(Constants.getAppSiteAreaPath());
        if(!f_folder.exists()){
            return null;
        }
        File f = new File(Constants.getAreaFolderPath("buildings_db.txt"));
        if(!f.exists())
            return null;

        StringBuilder sb = new StringBuilder();
        try{
            FileInputStream fis;
            String line = "";
            BufferedReader br;
            fis = new FileInputStream(f);
            br = new BufferedReader(new InputStreamReader(fis));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();

        }
        catch(IOException e){
            e.printStackTrace();
        }

        ArrayMap<Integer,String> loadedRecord = new ArrayMap<Integer, String>();
        String recordText = sb.toString();
        String loadedString = recordText.substring(recordText.indexOf("{")+1,recordText.lastIndexOf("}"));
        String[] entryStrings = loadedString.split(",");
        String[] elements;
        for(String entryString : entryStrings){
            // Skipping blank entries lets an empty "{}" yield an empty map instead of failing on
            // the missing "=".
            if (entryString.trim().isEmpty()) continue;
            elements = entryString.split("=");
            loadedRecord.put(Integer.parseInt(elements[0].trim()),elements[1].trim());
        }
        return loadedRecord;
    }

    /**
     * Same write path and equal-length skip rule as updateBuildingsRecord, but the target is
     * types_db.txt in the site folder.
     */
    public static Boolean updateTypesRecord(String record){
        Boolean performed = true;
        FileWriter writer = null;
        File f_folder = new File(Constants.getAppSiteAreaPath());
        if(!f_folder.exists()){
            f_folder.mkdirs();
        }
        File f = new File(Constants.getAreaFolderPath("types_db.txt"));

        if(f.exists()){
            if(f.length() == record.length()){
                performed = false;
            }
        }
        if(performed){
            try{
                try {
                    writer = new FileWriter(Constants.getAreaFolderPath("types_db.txt"));
                    writer.write(record);
                } catch (Exception e) {
                    Log.d("Error", e.getMessage());
                }
            } finally{
                if (writer != null)try {writer.close();} catch (Exception e) {}
            }
        }
        return performed;
    }


    /**
     * Requires a calling thread with a Looper, since new Handler() binds to it. The work is posted
     * 250 ms later on that same thread, so the dialog can appear before the deletion blocks. The
     * dialog is dismissed and mRunnable is run after the current site's area folder has been
     * removed.
     */
    public static void resetAppFolders(final Context context,final Runnable mRunnable){
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Resetting Application...");
        progressDialog.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                File f_folder = new File(Constants.getAppSiteAreaPath());
                if (f_folder.exists()) {
                    // Renaming first frees the site path immediately, so a partial recursive
                    // delete leaves nothing under the live name.
                    File d_folder = new File(Constants.getAppSiteAreaPath() + "_toDelete");
                    f_folder.renameTo(d_folder);
                    DeleteRecursive(d_folder, true);
                }
                progressDialog.dismiss();
                if (mRunnable != null) mRunnable.run();
                return;
            }
        }, 250);
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. It stops at the
     * first failure and returns false, leaving the remaining entries. The delete flag affects only
     * the top entry; children are always removed.
     */
    private static boolean DeleteRecursive(File fileOrDirectory, boolean delete) {
        if(fileOrDirectory.isDirectory()) {
            for(String child : fileOrDirectory.list()) {
                if (!DeleteRecursive(new File(fileOrDirectory, child),true))
                    return false;
            }
        }
        if(delete){
            Log.d("delete",fileOrDirectory.getName());
            if(!fileOrDirectory.delete())
                return false;
        }
        return true;
    }

    /**
     * The array is indexed by point number with size maxNum+1, so maxNum must come from
     * getLocationMapFromSDCard first. A file "7.txt" sets pts[7]. Names that do not parse, or
     * whose number exceeds maxNum, are caught and skipped. The split argument is a regex in which
     * "." matches any character.
     */
    public static boolean[] fetchWiFiDataPresents(){
        boolean[] pts = new boolean [maxNum+1];
        String prefix = Constants.getCurrentAreaFolderPath() + Constants.relativeWiFiDataFolder;
        File dataFolder = new File(prefix);
        if (!dataFolder.exists()) return pts;
        String[] files = dataFolder.list();
        for (int i = 0; i < files.length; i++) {
            try{
                pts[Integer.parseInt(files[i].split(".txt")[0])] = true;
            }
            catch(Exception ex){
                //Do nothing, just skip this iteration;
            }
        }
        return pts;
    }

    /**
     * Appends each string exactly as given, adding no separators, to
     * <area>/WifiData/<pointIdx>.txt. Repeated scans of the same point therefore build up in one
     * file.
     */
    public static void saveRssVec(Context context, int pointIdx, List<String> rssvec){
        try {
            //Create the data folder if it is missing
            String prefix = Constants.getCurrentAreaFolderPath() + Constants.relativeWiFiDataFolder;
            File f = new File(prefix);
            if(!f.exists()) f.mkdirs();
            String filename = prefix +"/"+ pointIdx + ".txt";
            FileWriter fw = new FileWriter(filename, true);
            try {
                for (String str : rssvec) {
                    fw.write(str);
                }
                fw.flush();
            } finally {
                fw.close();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null when meta.txt is missing. Otherwise the lines are in saveMetadata's order:
     * timestamp, points done, conf. After an IOException, the lines read so far are returned.
     */
    public static ArrayList<String> loadMetadata(String areaid){
        String path = Constants.getAreaMetadataPath(areaid);
        File f = new File(path);
        if(!f.exists()){
            return null;  //No matter whether the folder exist, since no metadata, ignore the folder
        }
        FileInputStream fis;
        String line = "";
        BufferedReader br;

        ArrayList<String> ret = new ArrayList<String>();
        try {
            fis = new FileInputStream(f);
            br = new BufferedReader(new InputStreamReader(fis));
            while ((line = br.readLine()) != null) {
                ret.add(line);
            }
            br.close();
            return ret;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Overwrites the file with three lines: the current time in milliseconds, pointDone and conf.
     * Readers take line index 1 as the points-done count.
     */
    public static void saveMetadata(String path, int pointDone, int conf){
        try {
            FileWriter fw = new FileWriter(path, false);

            fw.write(System.currentTimeMillis() + "\n");
            fw.write(pointDone+"\n");
            fw.write(conf+"\n");

            fw.flush();
            fw.close();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * ts is used verbatim in the file name, and each call replaces any file with the same ts.
     */
    public static void saveTestdata(String str, String ts){
        try {
            String prefix = Constants.appRootPath;
            String filename = prefix +"/Wifi_test_"+ ts +".txt";
            FileWriter fw = new FileWriter(filename, false);
            fw.write(str+"\n");
            fw.flush();
            fw.close();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * If the scan file does not exist, the rename fails and the delete on the missing name does
     * nothing.
     */
    public static void resetPosition(int position){
        String oldFilePath = Constants.getCurrentAreaFolderPath() + Constants.relativeWiFiDataFolder+"/"+position+".txt";
        File old_f = new File(oldFilePath);
        File new_f = new File(oldFilePath+"_toDelete");
        old_f.renameTo(new_f);
        DeleteRecursive(new_f,true);
    }

    /**
     * Reads _id and ver and throws JSONException if either is absent. If a stored record has a
     * different version, the area folder is moved aside; a missing folder also forces a
     * re-download. The record plus facilities is always rewritten, and the moved-aside folder is
     * deleted only after that write. Example: stored ver 3 and incoming ver 4 rename the folder to
     * "<id>_to_delete", write ver 4, delete the old folder and return true. The same version with
     * the folder present returns false.
     */
    public static boolean updateFloorRecord(JSONObject db_record,JSONArray facilities)throws JSONException {
        boolean upload_needed = true;
        ArrayList<File> deletedFidDirs = new ArrayList<>();
        FileWriter writer = null;
        String floorid = db_record.getString("_id");
        int dbVer = db_record.getInt("ver");
        File f_folder = new File(Constants.getAppSiteAreaPath());
        if (!f_folder.exists()) {
            f_folder.mkdirs();
        }
        File f_record = new File(Constants.getAreaDBRecordPath(floorid));
        if (f_record.exists()) {
            upload_needed = !isFloorVersionSame(floorid,dbVer);
            if(upload_needed){
                f_folder = new File(Constants.getAreaFolderPath(floorid));
                File d_folder = new File(Constants.getAreaFolderPath(floorid)+"_to_delete");
                f_folder.renameTo(d_folder);
                deletedFidDirs.add(d_folder);
            }
        }

        f_folder = new File(Constants.getAreaFolderPath(floorid));
        if(!f_folder.exists()){
            upload_needed = true;
        }
        try {
            writer = new FileWriter(Constants.getAreaDBRecordPath(floorid));
            // Mutates the caller's db_record by adding the facilities array before it is
            // serialized.
            db_record.put("facilities",facilities);
            writer.write(db_record.toString());
        } catch (Exception e) {
            Log.d("Error", e.getMessage());
        }
        finally {
            if (writer != null)try {writer.close();} catch (Exception e) {}
        }
        if(upload_needed && !deletedFidDirs.isEmpty()){
            for (File deletedFidDir : deletedFidDirs) {
                DeleteRecursive(deletedFidDir, true);
            }
        }
        return upload_needed;
    }

    /**
     * Any read or parse failure returns false, so an unreadable record is treated as a version
     * change and triggers a re-download. The buffer is sized from the file's byte length and
     * filled by a single read call.
     */
    private static boolean isFloorVersionSame(String floorid,int dbVer){
        File f_record = new File(Constants.getAreaDBRecordPath(floorid));
        boolean same = false;
        String record;
        try{
            FileReader reader = new FileReader(f_record);
            char[] chars = new char[(int) f_record.length()]; //small file being assumed
            try {
                reader.read(chars);
            } finally {
                reader.close();
            }
            record = new String(chars);
            JSONObject jsonObject = new JSONObject(record);
            int oldVer = jsonObject.getInt("ver");
            if(dbVer==oldVer){
                same = true;
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return same;
    }

    /*
        Use this function for debugging
     */

    public static void saveStringToFile(String record){
        // Overwrites test_zip_str.txt in the app root with record on every call.
        try {
            File f = new File(Constants.appRootPath +"/test_zip_str.txt");
            FileWriter fw = new FileWriter(f,false);
            Log.v("event", "Start writing");
            fw.write(record);
            fw.flush();
            Log.v("event", "Finished writing");
            fw.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //Mark pending
    public static void markPendings(){
        // For each area of the current site that has meta.txt, rewrites it with pointDone 0 and
        // conf 0 and a fresh timestamp; areas without metadata are left untouched.
        for(String areaid: listAreaDir()){
            if(new File(Constants.getAreaMetadataPath(areaid)).exists()){
                Log.v("Pending", Constants.getAreaMetadataPath(areaid));
                saveMetadata(Constants.getAreaMetadataPath(areaid),0,0); //let it be pending
            }
        }
    }

    /**
     * Uses the areaid argument rather than currentAreaID. Deletes the local scan file for each
     * index in ptsDoneIdx. If the data folder is then empty, resetArea removes the metadata and
     * the folder. Otherwise the stored points-done count is kept and conf is set to 1.
     */
    public static void removeOverlappedLocalPoints(String areaid,WCAreaInfo wcAreaInfo){
        for(int i=0;i<wcAreaInfo.ptsDoneIdx.size();i++){
            String path = Constants.getAreaFolderPath(areaid) + Constants.relativeWiFiDataFolder +"/"+ wcAreaInfo.ptsDoneIdx.get(i)+".txt";
            File f = new File(path);
            Log.wtf("removeOverlappedLocalPoints","Checking "+path);
            if(f.exists()){
                Log.wtf("removeOverlappedLocalPoints","Deleting "+path);
                File d = new File(path+"_to_delete");
                f.renameTo(d);
                DeleteRecursive(d,true);
            }
        }
        String datapath = Constants.getAreaFolderPath(areaid)+Constants.relativeWiFiDataFolder;
        int left_n = (new File(datapath)).list().length;
        if(left_n<1){
            Log.wtf("removeOverlappedLocalPoints","no more");
            resetArea(areaid);
        }
        else{
            Log.wtf("removeOverlappedLocalPoints","have local data");
            //Make sure confidence is set to be incomplete. Point Doesn't matter.
            ArrayList<String> record = loadMetadata(areaid);
            // record.get(1) is the points-done line written by saveMetadata; without metadata, 0
            // is written.
            saveMetadata(Constants.getAreaMetadataPath(areaid),record == null ? 0 : Integer.parseInt(record.get(1)),1);
        }
    }

    /**
     * Removes meta.txt and the WifiData folder but keeps the area folder itself, including
     * map.jpg, pts.txt and conf.ini.
     */
    public static void resetArea(String areaid){
        File meta = new File(Constants.getAreaMetadataPath(areaid));
        File metaToDelete = new File(Constants.getAreaMetadataPath(areaid)+"_to_delete");
        File dfolder = new File(Constants.getAreaFolderPath(areaid)+Constants.relativeWiFiDataFolder);
        File dfolder_d = new File(Constants.getAreaFolderPath(areaid)+Constants.relativeWiFiDataFolder+"_to_delete");
        meta.renameTo(metaToDelete);
        dfolder.renameTo(dfolder_d);
        DeleteRecursive(metaToDelete,true);
        DeleteRecursive(dfolder_d,true);
    }

    /**
     * The "<id>_db.txt" record sits outside the area folder, so it survives this deletion.
     */
    public static void deleteArea(String areaid){
        resetArea(areaid);
        File f = new File(Constants.getAreaFolderPath(areaid));
        File d = new File(Constants.getAreaFolderPath(areaid)+"_to_delete");
        f.renameTo(d);
        DeleteRecursive(d,true);
    }

    /**
     * Returns true as soon as any done index still has a local scan file; the same paths are
     * checked as in removeOverlappedLocalPoints.
     */
    public static boolean hasPointsRemaining(String areaid,WCAreaInfo wcAreaInfo){
        boolean hasPoints = false;
        for(int i=0;i<wcAreaInfo.ptsDoneIdx.size();i++){
            String path = Constants.getAreaFolderPath(areaid) + Constants.relativeWiFiDataFolder +"/"+ wcAreaInfo.ptsDoneIdx.get(i)+".txt";
            File f = new File(path);
            if(f.exists()){
                hasPoints = true;
                Log.wtf("hasPointsRemaining","Existing: "+path);
                break;
            }
        }
        return hasPoints;
    }

    /**
     * Copies the whole source into pathTo, overwriting it, through a single FileChannel.transferTo
     * call; IOExceptions are logged, not thrown.
     */
    private static void nioTransferCopy(String pathFrom,String pathTo) {//NIO的方法
        try {
            File source = new File(pathFrom);
            File target = new File(pathTo);
            FileInputStream fi = new FileInputStream(source);
            FileOutputStream fo = new FileOutputStream(target);

            FileChannel in = fi.getChannel();// 得到对应的文件通道
            FileChannel out = fo.getChannel();// 得到对应的文件通道
            in.transferTo(0, in.size(), out);// 连接两个通道

            fi.close();
            in.close();
            fo.close();
            out.close();
        } catch (IOException e) {
            Log.d("resetData",e.getMessage());
            e.printStackTrace();
        }
    }



}
