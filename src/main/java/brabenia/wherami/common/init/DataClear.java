package brabenia.wherami.common.init;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class is going to delete files. 
 * 
 * No Thread-Safe, This class is not thread-safe in that the way for usage is
 * that try to add as many as files to delete or ignore files via addIgnoreFile
 * and addFile after that delete all of these files via start once. And then,
 * reset for next deletion.
 */
public class DataClear {

	/**
	 * Both sets hold paths after preprocessPath, so the same file added twice is kept once, and
	 * ignore lookups compare these normalized strings.
	 */
	private Set<String> ignoredFiles;
	private Set<String> deletingFiles;

	
	public DataClear(){
		ignoredFiles = new HashSet<String>();
		deletingFiles = new HashSet<String>();
	}
	
	/**
	 * Only backslash separators are rewritten. For example, "C:\a\.\b" and "C:\a\x\..\b" both
	 * become "C:\a\b", while a "/"-separated path comes back as getAbsolutePath returned it.
	 */
	private String preprocessPath(File file){
		String path = file.getAbsolutePath();
		
		// remove "\." if there is no other "\" followed.
		path = path.replaceAll("\\\\\\.(?=(\\\\|$))", "");
		
		// remove "\xxx\.." -> "\"
		path = path.replaceAll("\\\\((?!\\\\).)*\\\\\\.\\.(?=\\\\|$)", "");
		
		return path;
	}
	
	/**
	 * This method will make sure that those files will not be deleted
	 * 
	 * @param file
	 */
	public void addIgnoreFile(File file){
		String path = preprocessPath(file);
		Log.e("brabenia_data_clear", path + " is going to be ignored");
		ignoredFiles.add(path);
	}
	
	/**
	 * This method will add file which is pending to delete. 
	 * 
	 * @param file
	 */
	public void addFile(File file){
		String path = preprocessPath(file);
		Log.e("brabenia_data_clear", path + " is pending to be deleted");
		deletingFiles.add(path);
	}
	
	/**
	 * This method will start deletion. Once a file is deleted or does not exist, it 
	 * will remove the file from deleting queue. Therefore, once method returns and
	 * all files are removed, isEmpty() is expected to return true. But returns 
	 * false if any error happens, means, queue sill has the file(s) 
	 * 
	 * @return if isEmpty() returns true, means that there is no deleting file left in 
	 * file system and false that means any error happens.
	 */
	public boolean start(){
		boolean isSuccessful = true;
		for (Iterator<String> it = deletingFiles.iterator(); it.hasNext();) {
			String filename = it.next(); 
			Log.e("abc", filename);
			try {
				deleteFiles(new File(filename));
				// An entry leaves the queue whenever deleteFiles does not throw, even when it kept
				// an ignored file or a directory holding one. Only entries that threw stay queued
				// for a later start().
				it.remove();
			} catch (IOException e) {
				Log.e("brabenia_data_clear", e.getMessage());
				isSuccessful = false;
			}
		}
		
		Log.e("brabenia_test", "success=" + isSuccessful);
		return isSuccessful;
	}
	
	// true mean file is deleted || not exist
	// false mean file is not deleted
	private boolean deleteFiles(File file) throws IOException{
		if (!file.exists()){
			return true;
		}
		
		// The raw absolute path is compared with the preprocessed ignore entries, so an ignored
		// file matches only when both forms are the same string.
		if (ignoredFiles.contains(file.getAbsolutePath())){
			return false;
		}
		
		if(file.isDirectory()){	
			boolean isAllEmpty = true;
			for (File child : file.listFiles()) {
				// Because && short-circuits, the remaining children are not visited once a child
				// is kept. They stay on disk, and this directory is kept as well.
				isAllEmpty = isAllEmpty && deleteFiles(child);
			}
			
			if (isAllEmpty) {
				Log.e("brabenia_data_clear", "deleting " + file.getAbsolutePath());
				// A directory is deleted only after all of its children, because File.delete fails
				// on a non-empty directory.
				if (!file.delete()) {
					// Throwing abandons the rest of this queued entry and leaves it in the queue.
					throw new IOException("Error in deletion.");
				}
				return true;
			}
			
			return false;
		}
		
		Log.e("brabenia_data_clear", "deleting " + file.getAbsolutePath());
		if (!file.delete()){
			throw new IOException("Error in deletion. ");
		}
		
		return true;
	}
	
	/**
	 * This method will check if there are some files left in queue.
	 * 
	 * @return true means queue is empty and false doesn't.
	 */
	public boolean isEmpty() {
		return deletingFiles.isEmpty();
	}
	
	/**
	 * This method will clear ignored file list and deleting file list
	 */
	public void reset(){
		ignoredFiles.clear();
		deletingFiles.clear();
	}
}
