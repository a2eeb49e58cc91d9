/*
 * Static helpers for two jobs: copying a stream into a fixed-name zip file in the app's data
 * directory, and extracting a zip archive into a directory. Extraction recurses into nested .zip
 * entries and skips any entry whose canonical path falls outside the output directory.
 */
package brabenia.wherami.tools;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AndroidFileUtils {
    /**
     * Writes to "icons2018File.zip" in the parent of the directory that getDir returns, replacing
     * any earlier file. Returns that File, or null after any IOException, and closes inputStream
     * in every case.
     */
    public static File createFileFromInputStream(Context context , InputStream inputStream) {

        String appDataDir = context.getApplicationContext().getDir("", Context.MODE_PRIVATE).getParent();

        try{
            File f = new File(appDataDir + "/icons2018File.zip");
            OutputStream outputStream = new FileOutputStream(f);
            try {
                byte buffer[] = new byte[1024];
                int length = 0;

                // read returns -1 at end of stream, which ends the loop.
                while((length=inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer,0,length);
                }
            } finally {
                outputStream.close();
            }

            // The finally block below still closes inputStream before this value reaches the
            // caller.
            return f;
        }catch (IOException e) {
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }

        return null;
    }

    /**
     * Creates the output directory first and compares canonical paths, so symlinks and ".."
     * segments are resolved before the containment check.
     */
    public static void unZipInternally(File zipfile, final File outPathFile) throws IOException {
        Log.d("DataUpdater", "unZipInternally: " + zipfile.getAbsolutePath());

        outPathFile.mkdirs();
        String outPath = outPathFile.getCanonicalPath();

        ZipInputStream inputStream = null;
        try{
            inputStream = new ZipInputStream(new FileInputStream(zipfile));

            ZipEntry ze;
            while ((ze = inputStream.getNextEntry()) != null) {
                // skip entries that would land outside the output directory
                String entryPath = new File(outPathFile, ze.getName()).getCanonicalPath();
                // Example: with output /data/x, the entry "../y" resolves to /data/y and is
                // skipped. The added separator also stops a sibling such as /data/xy from passing
                // the prefix test.
                if (!entryPath.equals(outPath) && !entryPath.startsWith(outPath + File.separator)) {
                    inputStream.closeEntry();
                    continue;
                }
                if(ze.isDirectory()) {
                    File entryFile = new File(outPathFile, ze.getName());
                    entryFile.mkdirs();
                }else {
                    File entryFile = new File(outPathFile, ze.getName());

                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(entryFile);
                        byte[] buffer = new byte[1024];
                        int len;
                        // On a ZipInputStream, read returns -1 at the end of the current entry,
                        // not the whole archive.
                        while ((len = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                        }
                    } finally {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }

                    // nested zip archives are extracted next to themselves
                    String filename = entryFile.getName();
                    String[] strs = filename.split("\\.");
                    // Example: "maps.zip" splits to a last part of "zip" and is extracted into a
                    // sibling directory "maps"; the archive file itself is kept.
                    if (strs != null && strs[strs.length - 1].equals("zip")) {
                        unZipInternally(entryFile, new File(entryFile.getParentFile(), filename.substring(0, filename.length() - 4)));
                    }
                }
                // Closing the entry moves the stream to the start of the next one.
                inputStream.closeEntry();
            }

            Log.v("unzip", "unzip finished");
        } finally{
            if(inputStream != null) {
                inputStream.close();
            }
        }
    }
}
