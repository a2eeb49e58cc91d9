/*
 * Builds a map from area id to area info by scanning each subfolder of rootFolder/floorPlanFolder
 * and parsing the info.txt inside it as key=value lines. readAllAreaInfos drives the scan and
 * hands each file to readAreaInfoFromConfigFile. The TreeMap keeps the areas sorted by id.
 */
package brabenia.mapviewapi.utils;

import static brabenia.mapviewapi.utils.ConstantValues.JSON_AREA_ID;
import static brabenia.mapviewapi.utils.ConstantValues.JSON_AREA_NAME;
import static brabenia.mapviewapi.utils.ConstantValues.JSON_AREA_NORTH_ORIENTATION;
import static brabenia.mapviewapi.utils.ConstantValues.JSON_AREA_SCALE;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.TreeMap;

import brabenia.mapviewapi.datatype.MapAreaInfo;

public class AreaReadingUtil {
	
////////////////// Interfaces //////////////////

	// read all the map areas (buildings or floors) in the folder
	// return the AreaInfo list
	public static TreeMap<Integer, MapAreaInfo> readAllAreaInfos(String rootFolder, String floorPlanFolder) {
		TreeMap<Integer, MapAreaInfo> allAreaInfos = new TreeMap<Integer, MapAreaInfo>();
		File directory = new File(rootFolder + "/" + floorPlanFolder);
		try {
		    // Any exception ends the scan, including the one raised when listFiles returns null
		    // for a missing folder, or a parse error thrown by the file reader. Areas read before
		    // the exception stay in the returned map.
		    for (File  areaFolder : directory.listFiles()) {
				if (areaFolder.isDirectory()) {
					String infoConfig = areaFolder.getAbsolutePath() + "/info.txt";
					MapAreaInfo areaInfo = readAreaInfoFromConfigFile(infoConfig);
					// When two folders give the same area id, only the one read later in listFiles
					// order is kept.
					allAreaInfos.put(areaInfo.mAreaId, areaInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return allAreaInfos;
	}

	// parse the area informations from the configuration file
	// each line is a key=value pair
	private static MapAreaInfo readAreaInfoFromConfigFile(String configFile) {
		File file = new File(configFile);
		BufferedReader bufferedReader = null;
		String line;
		String[] splits;
		// These defaults hold for keys missing from the file: id -1, empty name, scale 1 and
		// orientation 0.
		int floorId = -1;
		String areaName = "";
		double buildingScale = 1.0d;
		float northOrientation = 0.0f;
		try {
			bufferedReader = new BufferedReader(new FileReader(file));
			while ((line = bufferedReader.readLine()) != null) {
				// Only the text between the first and second '=' is taken as the value, and lines
				// with other keys are ignored. A known key with no value or a non-number value
				// throws past the catches here to the caller.
				splits = line.split("=");
				if (splits[0].equals(JSON_AREA_ID)) {
					floorId = Integer.parseInt(splits[1]);
				} else if (splits[0].equals(JSON_AREA_NAME)) {
					areaName = splits[1];
				} else if (splits[0].equals(JSON_AREA_SCALE)) {
					buildingScale = Double.parseDouble(splits[1]);
				} else if (splits[0].equals(JSON_AREA_NORTH_ORIENTATION)) {
					northOrientation = Float.parseFloat(splits[1]);
				}
			}
			bufferedReader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return new MapAreaInfo("", areaName, floorId, buildingScale, northOrientation);
	}
}
