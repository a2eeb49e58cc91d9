/*
 * Wraps one path for plain-text work: listing .txt files or subfolders in a directory, reading a
 * file's lines, or writing lines to it. The mode given at construction gates reading and writing
 * through checkMode, so a tool built for reading throws if asked to write and vice versa. Both
 * listing methods ignore the mode. Failures are reported as plain Exception objects carrying a
 * message.
 */
package com.galvetro.geomagneticapi.lbsclientcompathnion.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/** A tool to read and write txt file, also you can get all txt file under a folder
 *
 */
public class TxtTool {
    /*
    curMode: read/write, this mode makes sure the IO operation is safe
     */
    private TxtMode curMode;
    /**
     * The listing methods treat this path as a folder, while reading and writing treat it as a
     * file.
     */
    private String filePath;

    public enum TxtMode {read, write}

    public TxtTool(String filePath, TxtMode curMode){
        this.curMode = curMode;
        this.filePath = filePath;
    }

    public List<String> getAllTxtPathsInFolder(boolean mustStartWithNumber) throws Exception {
        File folder = new File(filePath);
        if(!folder.exists()){
            throw new Exception(filePath + " does not exist!");
        } else if(!folder.isDirectory()){
            throw new Exception(filePath + " is not a folder");
        }

        List<String> allFilePaths = new ArrayList<>();
        File[] files = folder.listFiles();
        // listFiles can still return null on an I/O error even after the exists and isDirectory
        // checks pass.
        if(files == null){
            throw new Exception("got error in listFiles()");
        }
        for(File file : files){
            if(!file.isFile()){
                continue;
            }
            String fName = file.getName();
            String fPath = file.getPath();
            // Names starting with a dot are skipped. The suffix match is case-sensitive, so
            // "a.TXT" is left out.
            if(fName.startsWith(".") || !fName.endsWith(".txt")){
                continue;
            }
            if(mustStartWithNumber){
                // Only the first character is tested: "7log.txt" is kept and "log7.txt" is
                // dropped.
                if('0' <= fName.charAt(0) && fName.charAt(0) <= '9'){
                    allFilePaths.add(fPath);
                }
            } else{
                allFilePaths.add(fPath);
            }
        }
        // Paths come back in listFiles order, which is not guaranteed to be sorted.
        return allFilePaths;
    }

    public List<String> getAllFoldersInFolder() throws Exception {
        File folder = new File(filePath);
        if(!folder.exists()){
            throw new Exception(filePath + " does not exist!");
        } else if(!folder.isDirectory()){
            throw new Exception(filePath + " is not a folder");
        }

        List<String> allFolderPaths = new ArrayList<>();
        File[] files = folder.listFiles();
        if(files == null){
            throw new Exception("got error in listFiles()");
        }
        for(File file : files){
            if(!file.isDirectory()){
                continue;
            }
            String fName = file.getName();
            String fPath = file.getPath();
            // Folders whose names start with a dot are skipped, as with the text files.
            if(fName.startsWith(".")){
                continue;
            }
            allFolderPaths.add(fPath);
        }
        return allFolderPaths;
    }

    public List<String> getAllLinesInFile() throws Exception{
        checkMode(TxtMode.read, curMode);
        File file = new File(filePath);
        if(!file.isFile()){
            throw new Exception("Not a file: " + filePath);
        }
        List<String> allLines = new ArrayList<>();
        BufferedReader in = new BufferedReader(new FileReader(file));
        String line;
        while ((line = in.readLine()) != null) {
            while(line.endsWith("\n") || line.endsWith("\r")){
                line = line.substring(0, line.length()-1);
            }
            allLines.add(line);
        }
        in.close();
        return allLines;
    }

    public void writeAllLines2File(List<String> lines) throws Exception{
        checkMode(TxtMode.write, curMode);
        File file = new File(filePath);
        // FileWriter without append truncates an existing file or creates a new one, so earlier
        // contents are replaced.
        BufferedWriter out = new BufferedWriter(new FileWriter(file));
        for(String line : lines){
            // Every line, the last included, ends with "\n"; an empty list leaves an empty file.
            out.write(line + "\n");
            // Flushing after each line sends it to the file right away, so lines written before a
            // later failure are kept.
            out.flush();
        }
        out.close();
    }

    private void checkMode(TxtMode correctMode, TxtMode curMode) throws Exception {
        // Example: a tool built in write mode that calls getAllLinesInFile throws "You are now not
        // in read mode but write mode".
        if(!correctMode.equals(curMode)){
            throw new Exception("You are now not in " + correctMode.toString() + " mode but " + curMode + " mode");
        }
    }

}
