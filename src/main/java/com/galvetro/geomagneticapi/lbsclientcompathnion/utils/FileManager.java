package com.galvetro.geomagneticapi.lbsclientcompathnion.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Places the positioning data where the loaders read it. The app ships the magnetic heatmap
 * (heatmap.txt, neighbor.txt), the region polygons (polygon1.txt, polygon2.txt) and one Wi-Fi
 * fingerprint file per area ({@code wifi_<areaId>.txt}) in assets/geomagnetic/heatmap; the loaders
 * read files, so construction copies them into the app's files folder, replacing older copies.
 */
public class FileManager {
    private static final String tag = "MyFileManager";
    private static final String assetFolder = "geomagnetic/heatmap";
    private static String heatmapFolder;

    public FileManager(Context context) {
        File folder = new File(context.getFilesDir(), assetFolder);
        heatmapFolder = folder.getPath();
        try {
            folder.mkdirs();
            for (String name : context.getAssets().list(assetFolder)) {
                File target = new File(folder, name);
                try (InputStream in = context.getAssets().open(assetFolder + "/" + name);
                     OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    target.delete();
                    DebugTool.printLog(tag, "Error copying " + name + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            DebugTool.printLog(tag, "Error copying the positioning data: " + e.getMessage());
        }
    }

    public static String getHeatmapFolder() {
        return heatmapFolder;
    }

    public static String getWifiFingerprintPath(String areaId) {
        return heatmapFolder + "/wifi_" + areaId + ".txt";
    }
}
