/*
 * Loads indoor-positioning data for each area: region polygons with their links, boundary region
 * ids, fingerprint bin lists, mean pointers, a BSSID map and per-area settings, from files or from
 * a site database reached through DBFacade. There are two kinds of file layout. In one, a root
 * directory holds one subdirectory per area or reference. In the other, the directories come from
 * the database's Ref rows. Encrypted files are turned into text or bytes by DecryptUtil, then
 * parsed line by line or handed to Serialization.deserialize. Three static fields are shared
 * across calls: areaId is rewritten by the directory walkers, IndoorStr collects indoor region
 * text, and areaInfos caches database area info until clearAreaInfos empties it.
 */
package brabenia.wherami.lbs.process.dataaccess;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import brabenia.wherami.dataapi.db.DBFacade;
import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.db.table.server.Connector;
import brabenia.wherami.dataapi.db.table.server.Ref;
import brabenia.wherami.dataapi.db.table.server.Region;
import brabenia.wherami.lbs.datatype.AreaInfo;
import brabenia.wherami.lbs.datatype.BssidMap;
import brabenia.wherami.lbs.datatype.LBSCompleteRegion;
import brabenia.wherami.lbs.datatype.LBSRegion;
import brabenia.wherami.lbs.datatype.LBSRegionLink;
import brabenia.wherami.lbs.datatype.PointF;
import brabenia.wherami.lbs.datatype.Polygon;
import brabenia.wherami.lbs.datatype.bin.BinFiler;
import brabenia.wherami.lbs.datatype.bin.ListOfBinList;
import brabenia.wherami.lbs.datatype.mean.MeanPointer;
import brabenia.wherami.lbs.datatype.mean.MeanPointers;
import brabenia.wherami.lbs.process.ReadString;
import brabenia.wherami.lbs.utils.DecryptUtil;
import brabenia.wherami.lbs.utils.Log;

/**
 * Every member is static, so the three mutable fields below are shared by all callers in the
 * process and are not guarded against concurrent use.
 */
public class ReadDataFile {
	/**
	 * Only readIndoorRegionsFile writes this, and it only ever appends. Nothing in this class
	 * resets it, so text from every indoor region file read so far piles up here.
	 */
	public static String IndoorStr = "";
	/**
	 * Set from the subdirectory name by readAllRegions, readAllIndoorRegions, findBoundaryRegions
	 * and findIndoorRegions before each file is handled, so it holds the id of the last area any
	 * of them reached.
	 */
	private static int areaId;
	
	/**
	 * These keys are matched against the text before "=" in each info.txt line, and they are also
	 * the keys of the map that readAreaInfoFromConfigFile returns.
	 */
	public final static String JSON_AREA_ID = "area_id";
	public final static String JSON_AREA_NAME = "area_name";
	public final static String JSON_AREA_SCALE = "building_scale_value";
	public final static String JSON_AREA_NORTH_ORIENTATION = "north_orientation";
	public final static String JSON_AREA_ALTITUDE = "area_altitude";
	public final static String JSON_AREA_DISCRIPTION = "area_description";

    /**
     * Cache filled by readAreaInfoFromDBIfNotExists on the first call that finds it empty. Later
     * calls reuse it, even for another site, until clearAreaInfos is called.
     */
    private static List<AreaInfo> areaInfos = new ArrayList<AreaInfo>();
	
    /**
     * Read region file (indoor region) from region text; every line read is
     * also appended to IndoorStr
     * */
	public static LBSCompleteRegion readIndoorRegionsFile(String region) throws IOException{
		
		// Parses in two passes: first every region is created, then links are attached, so a link
		// can point to a region defined on a later line.
		LBSCompleteRegion mAllRegions = new LBSCompleteRegion();
		
		ArrayList<String> indoorRegions = new ArrayList<String>();

		// The text is already in memory, so readLine here only fails on malformed input handling
		// inside the reader, not on I/O.
		final BufferedReader reader = new BufferedReader(new StringReader(region));

		String line;
		while ((line = reader.readLine()) != null) {
			
			// Appended before the "|" check, so the boundary-id line and any other lines without
			// "|" also end up in IndoorStr.
			IndoorStr+=line+"\n";
			
			// Lines without "|" are not regions; readBoundaryRegionIds reads such a line at the
			// top of the file as the boundary list.
			if(!line.contains("|"))	continue;
			// A region line is "id|polygon" or "id|polygon|links"; segment 1 is passed to the
			// Polygon constructor unchanged.
			final String[] segments = line.split("\\|");
			final int id = Integer.parseInt(segments[0]);
			final LBSRegion newRegion = new LBSRegion(id);
			
			newRegion.polygon = new Polygon(segments[1]);
			
			mAllRegions.put(id, newRegion);
			indoorRegions.add(line);
		}
		reader.close();

		// Second pass over the kept region lines only, now that every id has an LBSRegion in
		// mAllRegions.
		for (String regionLine : indoorRegions) {
			// Each ":" becomes "," so one link group reads as a flat list. For example "5:1.5,2.0"
			// becomes "5,1.5,2.0", giving target id 5 and the point (1.5, 2.0).
			final String[] segments = regionLine.replaceAll(":", ",").split(
					"\\|");
			final int fromId = Integer.parseInt(segments[0]);
			// A missing or empty third segment means the region has no outgoing links.
			if (segments.length >= 3 && segments[2].length() > 0) {
				// Link groups are separated by single spaces, one group per target region.
				final String[] linkGroups = segments[2].split(" ");
				for (String linkGroup : linkGroups) {
					final String[] pointGroup = linkGroup.split(",");
					final int toId = Integer.parseInt(pointGroup[0]);
					// After the target id, values are read in x,y pairs, one LBSRegionLink per
					// pair. An odd count of values makes index i+1 overflow and throw
					// ArrayIndexOutOfBoundsException.
					for (int i = 1; i < pointGroup.length; i += 2) {
						mAllRegions
								.get(fromId)
								.lbsRegionLinks
								.add(new LBSRegionLink(
										mAllRegions.get(toId),
										Float.parseFloat(pointGroup[i]),
										Float.parseFloat(pointGroup[i + 1])));
					}
				}
			}
		}
		
		String showRegionStr = "";
		if(areaId == 102){
			for(PointF p : mAllRegions.get(0).polygon.getVertices()){
				showRegionStr += "("+p.x+","+p.y+")";
			}
		}
		
		return mAllRegions;
	}

    /**
     * Read region file
	 * from region text
     * */
	public static LBSCompleteRegion readRegionsFile(String region) throws IOException {
		// Same two-pass parse as readIndoorRegionsFile, without appending to IndoorStr.
		final LBSCompleteRegion mAllRegions = new LBSCompleteRegion();
		final ArrayList<String> mRegionFileLines = new ArrayList<String>();
		
		final BufferedReader reader = new BufferedReader(new StringReader(region));

		String line;
		while ((line = reader.readLine()) != null) {
			if(!line.contains("|"))	continue;
			final String[] segments = line.split("\\|");
			final int id = Integer.parseInt(segments[0]);
			final LBSRegion newRegion = new LBSRegion(id);
			
			newRegion.polygon = new Polygon(segments[1]);
			
			mAllRegions.put(id, newRegion);
			mRegionFileLines.add(line);
		}
		
		reader.close();

		for (String regionLine : mRegionFileLines) {
			final String[] segments = regionLine.replaceAll(":", ",").split(
					"\\|");
			final int fromId = Integer.parseInt(segments[0]);
			if (segments.length >= 3 && segments[2].length() > 0) {
				final String[] linkGroups = segments[2].split(" ");
				for (String linkGroup : linkGroups) {
					final String[] pointGroup = linkGroup.split(",");
					final int toId = Integer.parseInt(pointGroup[0]);
					for (int i = 1; i < pointGroup.length; i += 2) {
						mAllRegions
								.get(fromId)
								.lbsRegionLinks
								.add(new LBSRegionLink(
										mAllRegions.get(toId),
										Float.parseFloat(pointGroup[i]),
										Float.parseFloat(pointGroup[i + 1])));
					}
				}
			}
		}
		
		String showRegionStr = "";
		if(areaId == 102){
			for(PointF p : mAllRegions.get(0).polygon.getVertices()){
				showRegionStr += "("+p.x+","+p.y+")";
			}
		}
		
		return mAllRegions;
	}
	
	/**
	 * Read information about regions and links
	 * */
	public static LBSCompleteRegion readEncryptRegionsFile(String regionFilePath)
			throws IOException, ClassNotFoundException {
		// An empty decrypted text yields null instead of an empty region set; readAllRegions then
		// stores that null under the area id.
		String region = DecryptUtil.readFile(regionFilePath);
		if (region.length() == 0) {
			return null;
		}
		return readRegionsFile(region);
	}

	/**
	 * @param regionsPath the path of region file
	 * @return region
	 */
	public static LBSCompleteRegion readEncryptIndoorRegionsFile(String regionsPath)
			throws IOException, ClassNotFoundException {
		// As in readEncryptRegionsFile, empty decrypted text gives null, and readAllIndoorRegions
		// stores it as such.
		String region = DecryptUtil.readFile(regionsPath);
		if (region.length() == 0) {
			return null;
		}
		
		return readIndoorRegionsFile(region);
	}
	
	/**
	 * Find IDs of regions at the rim of an area
	 * 
	 * @param regionsPath the path of region file
	 * @return List<Integer> 
	 */
	public static List<Integer> readBoundaryRegionIds(final String regionsPath)
			throws IOException, ClassNotFoundException {
		// Only the first line of the decrypted text is examined.
		String region = DecryptUtil.readFile(regionsPath);
		final List<Integer> boundaryRegionIds;
		if (region == null || region.length() <= 0) {
			return null;
		}
		final BufferedReader reader = new BufferedReader(new StringReader(region));
		final String line = reader.readLine();

		// A first line containing "|" is already a region line, meaning the file has no boundary
		// list, so null is returned rather than an empty list.
		if (line == null || line.trim().equals("") || line.contains("|")) {
			return null;
		}

		boundaryRegionIds = new ArrayList<Integer>();
		// The boundary line is comma separated: "3,7,12" gives [3, 7, 12]. A non-numeric or
		// space-padded entry throws NumberFormatException, which the calling loops catch and
		// print.
		final String[] segments = line.split(",");
		for (String segment : segments) {
			boundaryRegionIds.add(Integer.valueOf(segment));
		}

		return boundaryRegionIds;
	}



	/**
	 * Builds one BinFiler per subdirectory that holds a plain-text bin.txt, named after that
	 * subdirectory.
	 */
	public static ArrayList<BinFiler> readBinDirectory(
			final String mBinDirPath) throws IOException {
		ArrayList<BinFiler> filers = new ArrayList<BinFiler>();
		final File rootDir = new File(mBinDirPath);
		File binFile;
		BinFiler filer;

		// The root path must name a readable directory, because listFiles returns null otherwise
		// and the loop cannot start.
		for (final File subDir : rootDir.listFiles()) {
			if (subDir.isDirectory()) {
				binFile = new File(subDir, "bin.txt");
				if (!binFile.exists()) {
					continue;
				}

				filer = new BinFiler();
				filer.fileName = subDir.getName();
				filer.listOfBinList = new ListOfBinList();

				final BufferedReader reader = new BufferedReader(new FileReader(
						binFile));

				try {
				String line;
				// Only the first line of bin.txt is parsed, by ReadString.getListOfBinList; later
				// lines are ignored.
				line = reader.readLine();
				filer.listOfBinList.add(ReadString.getListOfBinList(line));
				} finally {
				reader.close();
				}
				filers.add(filer);
			}
		}

		return filers;
	}

	/**
	 * Encrypted counterpart of readBinDirectory: bin.txt holds serialized bytes rather than text.
	 */
	public static ArrayList<BinFiler> readEncryptBinDirectory(
			final String mBinDirPath) throws IOException {
		ArrayList<BinFiler> filers = new ArrayList<BinFiler>();
		final File rootDir = new File(mBinDirPath);
		File binEncryptFile;
		BinFiler filer;
		for (final File subDir : rootDir.listFiles()) {
			if (subDir.isDirectory()) {

				binEncryptFile = new File(subDir, "bin.txt");
				if (!binEncryptFile.exists()) {
					continue;
				}

				filer = new BinFiler();
				filer.fileName = subDir.getName();
				// A failure to decrypt or deserialize is printed and skips only this subdirectory;
				// its filer is never added.
				try {
					filer.listOfBinList = Serialization.deserialize(
							DecryptUtil.readFileToByte(binEncryptFile
									.getAbsolutePath()), new ListOfBinList());
					filers.add(filer);	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return filers;
	}
	/**
	 * The decrypted bytes are deserialized with the shared BssidMap.getInstance() passed as the
	 * target object.
	 */
	public static BssidMap readEncryptBssidMap(String bssidFilePath)
			throws IOException {
		byte[] in;
		Log.d("firstCal", "decrypt");
		in = DecryptUtil.readFileToByte(bssidFilePath);
		Log.d("firstCal", "finished decrypt");
		return Serialization.deserialize(in, BssidMap.getInstance());
	}
	/**
	 * Only the first line of text is used. Entries are separated by ";" and each is
	 * "hexBssid,a,b,c,d...". Only odd-position values are taken as bins: "a1b2,5,9,7,3" maps hex
	 * a1b2 through BssidMap to an id and adds (id, 5) and (id, 7).
	 */
	public static ListOfBinList readListOfBinList(String text) {
		ListOfBinList bins = new ListOfBinList();
		String[] bssids = text.split("\n")[0].split(";");
		String[] segments;
		String bssid;

		for (int i = 0; i < bssids.length; i++) {
			// Empty entries, such as the one after a trailing ";", are skipped.
			if (bssids[i].length() > 0) {
				segments = bssids[i].split(",");
				bssid = segments[0];
				for (int j = 1; j < segments.length; j += 2) {
					// Each bin value must fit in a short, or parseShort throws
					// NumberFormatException, which this method does not catch.
					bins.add(
							BssidMap.getInstance().getId(
									Long.parseLong(bssid, 16)), Short
									.parseShort(segments[j]));
				}
			}
		}
		return bins;
	}
	
	/**
	 * Parses the text with readListOfBinList and returns the bytes from Serialization.serialize,
	 * the form the encrypted readers later deserialize.
	 */
	public static byte[] getSerialListOfBinList(String text) throws IOException {
		return Serialization.serialize(readListOfBinList(text));
	}
	

	/**
	 * Each non-empty line becomes one MeanPointer, kept in file order.
	 */
	public static MeanPointers readMeanFile(String text) throws IOException {

		final MeanPointers mMeanPointers = new MeanPointers();

		String line;
		final BufferedReader reader = new BufferedReader(new StringReader(text));

		while ((line = reader.readLine()) != null) {
			if (line.length() > 0) {
				mMeanPointers.add(new MeanPointer(line));
			}
		}
		reader.close();
		return mMeanPointers;
	}

	/**
	 * Keys are subdirectory names; only subdirectories that contain p_all.txt get an entry.
	 */
	public static HashMap<String, MeanPointers> readAllEncrytMeanFile(
			final String mMeanDirRootPath) throws IOException {
		HashMap<String, MeanPointers> meanPointersHashMap = new HashMap<String, MeanPointers>();
		final File rootDir = new File(mMeanDirRootPath);
		File meanFile;
		for (final File subDir : rootDir.listFiles()) {
			if (subDir.isDirectory()) {
				meanFile = new File(subDir, "p_all.txt");
				if (!meanFile.exists()) {
					continue;
				}
				// An IOException from any one mean file is not caught here, so it aborts the whole
				// walk and no map is returned.
				meanPointersHashMap.put(subDir.getName(),
						readEncryptMeanFile(meanFile.getPath()));

				Log.d("rockForTest", "I have read " + subDir.getName());
			}
		}
		return meanPointersHashMap;
	}

	/**
	 * Decrypts the whole file to bytes and deserializes them into a new MeanPointers.
	 */
	public static MeanPointers readEncryptMeanFile(final String meanPath)
			throws IOException {
		byte[] in;
		Log.d("firstCal", "decrypt");
		in = DecryptUtil.readFileToByte(meanPath);
		Log.d("firstCal", "finished decrypt");
		return Serialization.deserialize(in, new MeanPointers());
	}

	/**
	 * Text-to-bytes counterpart of readEncryptMeanFile's input: parses with readMeanFile, then
	 * serializes.
	 */
	public static byte[] getSerialMeanPointers(String text) throws IOException {
		return Serialization.serialize(readMeanFile(text));
	}

	// read North Orientation of an area
	
	/**
	 * Read config file in all area directories of a campus to find north
	 * orientation for each area.
	 * 
	 * @param mMapDirRootPath
	 *            File path to the directory containing all subdirectories,
	 *            which in turn contains config file.
	 * 
	 * @return HashMap of Key: String presentation of areaId Value: North
	 *         orientation of the area
	 */
	public static HashMap<String, Float> readNorthOrientation(
			final String mMapDirRootPath) {
		// readAreaInfoFromConfigFile returns null only when info.txt is missing, so any
		// subdirectory with that file contributes an entry.
		final File root = new File(mMapDirRootPath);
		HashMap<String, Float> northOrientationHashMap = new HashMap<String, Float>();
		for (final File subDir : root.listFiles()) {
			if (subDir.isDirectory()) {
				HashMap<String, Object> info = readAreaInfoFromConfigFile(subDir
						.getAbsolutePath() + "/info.txt");
				if (info != null) {
					// The key is the area id as text. An info.txt without an area_id line yields
					// the key "-1", and several such files overwrite one another.
					northOrientationHashMap.put("" + (Integer) info.get(JSON_AREA_ID),
							(Float) info.get(JSON_AREA_NORTH_ORIENTATION));
				}
			}
		}
		return northOrientationHashMap;
	}

	/**
	 * Read config file in all area directories of a campus to find building
	 * scale for each area.
	 * 
	 * @param mMapDirRootPath
	 *            File path to the directory containing all subdirectories,
	 *            which in turn containing config file.
	 * 
	 * @return HashMap of Key: String presentation of areaId Value: Building
	 *         scale of the area
	 */
	public static HashMap<String, Float> readAreaScale(
			final String mMapDirRootPath) {
		// Same walk as readNorthOrientation. A file without a scale line gives the default 1.0.
		final File root = new File(mMapDirRootPath);
		HashMap<String, Float> areaScaleHashMap = new HashMap<String, Float>();
		for (final File subDir : root.listFiles()) {
			if (subDir.isDirectory()) {
				HashMap<String, Object> info = readAreaInfoFromConfigFile(subDir
						.getAbsolutePath() + "/info.txt");
				if (info != null) {
					areaScaleHashMap.put("" + (Integer) info.get(JSON_AREA_ID),
							(Float) info.get(JSON_AREA_SCALE));
				}
			}
		}
		return areaScaleHashMap;
	}

	/**
	 * Read config file in all area directories of a campus to find altitude for
	 * each area.
	 * 
	 * @param mMapDirRootPath
	 *            File path to the directory containing all subdirectories,
	 *            which in turn containing config file.
	 * 
	 * @return HashMap of Key: String presentation of areaId Value: altitude of
	 *         the area
	 */
	public static HashMap<String, Float> readAreaAltitude(
			final String mMapDirRootPath) {
		// Same walk again. A missing altitude line gives 0.0.
		final File root = new File(mMapDirRootPath);
		HashMap<String, Float> areaAltitudeHashMap = new HashMap<String, Float>();
		for (final File subDir : root.listFiles()) {
			if (subDir.isDirectory()) {
				HashMap<String, Object> info = readAreaInfoFromConfigFile(subDir
						.getAbsolutePath() + "/info.txt");
				if (info != null) {
					areaAltitudeHashMap.put("" + (Integer) info.get(JSON_AREA_ID),
							(Float) info.get(JSON_AREA_ALTITUDE));
				}
			}
		}
		return areaAltitudeHashMap;
	}

	/**
	 * Read config file in all area directories of a campus to find
	 * the building name for each area.
	 * 
	 * @param mMapDirRootPath
	 *            File path to the directory containing all subdirectories,
	 *            which in turn containing config file.
	 * 
	 * @return HashMap of Key: String presentation of areaId Value: building
	 *         name of the area
	 */
	public static HashMap<String, String> readAreaBuildingName(
			final String mMapDirRootPath) {
		// Same walk, keyed by area id as text.
		final File root = new File(mMapDirRootPath);
		HashMap<String, String> areaBuildingNameHashMap = new HashMap<String, String>();
		for (final File subDir : root.listFiles()) {
			if (subDir.isDirectory()) {
				HashMap<String, Object> info = readAreaInfoFromConfigFile(subDir
						.getAbsolutePath() + "/info.txt");
				if (info != null) {
					// building_name is not one of the typed keys, so it is read from the raw
					// string values and is null when the file lacks that line.
					areaBuildingNameHashMap.put("" + (Integer) info.get(JSON_AREA_ID),
							(String) info.get("building_name"));
				}
			}
		}
		return areaBuildingNameHashMap;
	}

	/**
	 * Read config file in all area directories of a campus to find area name
	 * for each area.
	 * 
	 * @param mMapDirRootPath
	 *            File path to the directory containing all subdirectories,
	 *            which in turn containing config file.
	 * 
	 * @return HashMap of Key: String presentation of areaId Value: name
	 *         of the area
	 */
	public static HashMap<String, String> readAreaName(
			final String mMapDirRootPath) {
		// Same walk. A missing area_name line gives an empty string rather than null.
		final File root = new File(mMapDirRootPath);
		HashMap<String, String> areaNameHashMap = new HashMap<String, String>();
		for (final File subDir : root.listFiles()) {
			if (subDir.isDirectory()) {
				HashMap<String, Object> info = readAreaInfoFromConfigFile(subDir
						.getAbsolutePath() + "/info.txt");
				if (info != null) {
					areaNameHashMap.put("" + (Integer) info.get(JSON_AREA_ID),
							(String) info.get(JSON_AREA_NAME));
				}
			}
		}
		return areaNameHashMap;
	}

	/**
	 * Reads region.txt of every subdirectory; the subdirectory name is the
	 * area id, other subdirectories fail to parse and are skipped.
	 */
	public static HashMap<Integer, LBSCompleteRegion> readAllRegions(
			final String mBoundaryRegionDirRootPath) {
		// A subdirectory without region.txt is skipped. Any other failure is caught per
		// subdirectory, so one bad area does not stop the rest.
		final File root = new File(mBoundaryRegionDirRootPath);
		File regionFile;
		HashMap<Integer, LBSCompleteRegion> map = new HashMap<Integer, LBSCompleteRegion>();
		for (final File subDir : root.listFiles()) {
			try {
				if (subDir.isDirectory()) {
					regionFile = new File(subDir, "region.txt");
					if (!regionFile.exists()) {
						continue;
					}
					
					// The subdirectory name must parse as an integer; this is also the value the
					// map is keyed by.
					areaId = Integer.valueOf(subDir.getName());
					
					LBSCompleteRegion allRegions = readEncryptRegionsFile(regionFile
							.getAbsolutePath());

					map.put(areaId, allRegions);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	public static HashMap<Integer, LBSCompleteRegion> readAllIndoorRegions(
			final String mBoundaryRegionDirRootPath) {
		// Indoor counterpart of readAllRegions, reading indoorRegion.txt through
		// readEncryptIndoorRegionsFile.
		final File root = new File(mBoundaryRegionDirRootPath);
		File regionFile;
		HashMap<Integer, LBSCompleteRegion> map = new HashMap<Integer, LBSCompleteRegion>();
		for (final File subDir : root.listFiles()) {
			try {
				if (subDir.isDirectory()) {
					regionFile = new File(subDir, "indoorRegion.txt");
					if (!regionFile.exists()) {
						continue;
					}
					
					areaId = Integer.valueOf(subDir.getName());
					
					LBSCompleteRegion allRegions = readEncryptIndoorRegionsFile(regionFile.getAbsolutePath());

					map.put(areaId, allRegions);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Reads the boundary region ids from region.txt of every subdirectory
	 * (named by area id) and looks them up in the given regions.
	 */
	public static HashMap<Integer, List<LBSRegion>> findBoundaryRegions(
			HashMap<Integer, LBSCompleteRegion> mAllRegions,
			final String mBoundaryRegionDirRootPath) {
		// Decrypts region.txt a second time just to get its first line, and resolves the ids
		// against the regions already loaded for that area.
		final File root = new File(mBoundaryRegionDirRootPath);
		File regionFile;
		HashMap<Integer, List<LBSRegion>> map = new HashMap<Integer, List<LBSRegion>>();
		for (final File subDir : root.listFiles()) {
			try {
				if (subDir.isDirectory()) {
					regionFile = new File(subDir, "region.txt");
					if (!regionFile.exists()) {
						continue;
					}
					
					areaId = Integer.valueOf(subDir.getName());
					
					List<Integer> boundaryIds = readBoundaryRegionIds(regionFile
							.getAbsolutePath());
					if (boundaryIds != null) {
						
						// mAllRegions must already hold this area, typically from readAllRegions.
						// If it does not, the get on null throws and the catch below skips the
						// area.
						final LBSCompleteRegion allRegions = mAllRegions
								.get(areaId);
						final List<LBSRegion> boundaryRegions = new ArrayList<LBSRegion>();
						for (final Integer regionId : boundaryIds) {
							boundaryRegions.add(allRegions.get(regionId));
						}
						map.put(areaId, boundaryRegions);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	/**
	 * Find the indoor regions
	 * */
	public static HashMap<Integer, List<LBSRegion>> findIndoorRegions(
			HashMap<Integer, LBSCompleteRegion> mAllRegions,
			final String mIndoorRegionDirRootPath) {
		// Same lookup as findBoundaryRegions, but the ids come from the first line of
		// indoorRegion.txt, so mAllRegions should come from readAllIndoorRegions.
		final File root = new File(mIndoorRegionDirRootPath);
		File regionFile;
		HashMap<Integer, List<LBSRegion>> map = new HashMap<Integer, List<LBSRegion>>();
		Log.d("sheep", "hahaha");
		for (final File subDir : root.listFiles()) {
			try {
				if (subDir.isDirectory()) {
					regionFile = new File(subDir, "indoorRegion.txt");
					if (!regionFile.exists()) {
						continue;
					}
					
					areaId = Integer.valueOf(subDir.getName());
					Log.d("sheep", "lalala");
					Log.d("sheep", "areaID: " + areaId);
					List<Integer> boundaryIds = readBoundaryRegionIds(regionFile
							.getAbsolutePath());
					if (boundaryIds != null) {
						for(int id : boundaryIds){
							Log.d("sheep","id: "+id);
						}
					}
					if (boundaryIds == null) {
						Log.d("sheep","id is null ?!!!");
					}
					if (boundaryIds != null) {
						
						final LBSCompleteRegion allRegions = mAllRegions
								.get(areaId);
						final List<LBSRegion> boundaryRegions = new ArrayList<LBSRegion>();
						for (final Integer regionId : boundaryIds) {
							boundaryRegions.add(allRegions.get(regionId));
						}
						map.put(areaId, boundaryRegions);
						Log.d("sheep", "Area ID: "+areaId);
						int i = 0;
						for(LBSRegion region : boundaryRegions){							
							Log.d("sheep","READING REGIONS: "+i+": "+region.toString());
							i++;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return map;
	}

	/**
	 * Read information about an area from config file in area directory.
	 * 
	 * @param configPath
	 * @return HashMap<key, Value> including all information for the area
	 */
	private static HashMap<String, Object> readAreaInfoFromConfigFile(
			String configPath) {
		// Returns null only when the file does not exist. Read errors still produce a map filled
		// with defaults.
		File configFile = new File(configPath);
		if (!configFile.exists()) {
			return null;
		}
		HashMap<String, Object> values = new HashMap<String, Object>();
		BufferedReader configReader = null;
		// Defaults used when a key is absent: id -1, scale 1, north orientation 0, altitude 0 and
		// an empty name.
		int areaId = -1;
		float buildingScale = 1.f, northOrientation = 0.f, altitude = 0.f;
		String areaName = "";
		try {
			configReader = new BufferedReader(new FileReader(configFile));
			String[] buffer;
			String line;
			while ((line = configReader.readLine()) != null) {
				// Each line is split on "=", so "area_id=102" gives key "area_id" and value "102".
				// Anything after a second "=" is dropped.
				buffer = line.split("=");
				// For a typed key, a line with no value or an unparsable number throws an
				// unchecked exception that neither catch below handles, so it reaches the caller.
				if (buffer[0].equals(JSON_AREA_ID)) {
					areaId = Integer.parseInt(buffer[1]);
				} else if (buffer[0].equals(JSON_AREA_NAME)) {
					areaName = buffer[1];
				} else if (buffer[0].equals(JSON_AREA_SCALE)) {
					buildingScale = Float.parseFloat(buffer[1]);
				} else if (buffer[0].equals(JSON_AREA_NORTH_ORIENTATION)) {
					northOrientation = Float.parseFloat(buffer[1]);
				} else if (buffer[0].equals(JSON_AREA_ALTITUDE)) {
					altitude = Float.parseFloat(buffer[1]);
				} else {
					// any other key is kept as a raw string value
					try {
						// A line with no "=" has only one part, and the resulting out-of-bounds
						// error is printed and the line dropped.
						values.put(buffer[0], buffer[1]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			configReader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (configReader != null) {
				try {
					configReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Typed values go in last as Integer, String and Float objects; the readers above cast
		// them back to these exact types.
		values.put(JSON_AREA_ID, areaId);
		values.put(JSON_AREA_NAME, areaName);
		values.put(JSON_AREA_SCALE, buildingScale);
		values.put(JSON_AREA_NORTH_ORIENTATION, northOrientation);
		values.put(JSON_AREA_ALTITUDE, altitude);
		return values;
	}

	/**
	 * read data version from version file
	 */
	public static long readVersion(String versionFilePath) {
		// Returns -1 when the file cannot be opened or read, or when it is empty.
		File versionFile = new File(versionFilePath);
		long version = -1;
		// get data version
		try {
			BufferedReader reader = new BufferedReader(new FileReader(
					versionFile));
			String line = reader.readLine();
			reader.close();
			if (line != null) {
				// Only the first line counts, and it must be a plain decimal long; otherwise
				// NumberFormatException escapes to the caller.
				version = Long.parseLong(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return version;
	}
	
	public static String readEncriptEdges(String filePath) {
		// Returns the decrypted text unchanged, without any parsing.
		return DecryptUtil.readFile(filePath);
	}
	
	
	public static LBSRegion getLBSRegion(Region region) {
		// Converts one database Region into an LBSRegion without links; readAllRegionsFromDB adds
		// those afterwards.
		LBSRegion lbsRegion = new LBSRegion(region.getPolyId());
		lbsRegion.areaId = region.getAreaId();
		String vertexStr = region.getVertex();
		// The first and last characters of the vertex string are dropped before it reaches
		// Polygon, so the string needs at least two characters.
		lbsRegion.polygon = new Polygon(vertexStr.substring(1,
				vertexStr.length() - 1));
		return lbsRegion;
	}
	
	/**
	 * read all regions from database
	 * @param site: name of indoor database
	 */
	public static HashMap<Integer,LBSCompleteRegion> readAllRegionsFromDB(String site){
		// First builds every region grouped by area id, so the connector pass can look both ends
		// of each link up.
		List<Region> regions = DBFacade.get(site).findAllByTable(Region.class);
		HashMap<Integer,LBSCompleteRegion> regionsByArea = new HashMap<Integer, LBSCompleteRegion>();
		for( Region r : regions){
			LBSRegion lbsRegion = getLBSRegion(r);
			// The first region of an area creates that area's LBSCompleteRegion lazily.
			LBSCompleteRegion areaRegions = regionsByArea.get(r.getAreaId());
			if(areaRegions == null){
				areaRegions = new LBSCompleteRegion();
				regionsByArea.put(r.getAreaId(), areaRegions);
			}
			areaRegions.put(lbsRegion.id, lbsRegion);
		}
		regions.clear();
		
		// A connector lists region ids and a flat x,y point list; connectors for unknown areas,
		// with fewer than two regions or fewer than two numbers, are skipped.
		List<Connector> connectors = DBFacade.get(site).findAllByTable(Connector.class);
		for(Connector connector : connectors){
			LBSCompleteRegion areaRegions = regionsByArea.get(connector.getAreaId());
			if(areaRegions == null)
				continue;
			Integer[] regionIds = parseIntArray(connector.getRegions());
			Float[] pointArray = parseFloatArray(connector.getPts());
			if(regionIds == null || regionIds.length < 2)
				continue;
			if(pointArray == null || pointArray.length == 0 || pointArray.length < 2)
				continue;
			// Links every ordered pair of distinct listed regions in both directions. Regions [4,
			// 9] with points [1.5, 2.0] give 4 to 9 and 9 to 4, each at (1.5, 2.0); three regions
			// give six directed pairs.
			for(int i = 0; i < regionIds.length;++ i){
				LBSRegion r1 = areaRegions.get(regionIds[i].intValue());
				if(r1 == null) continue;
				for(int j = 0; j < regionIds.length;++ j){
					if(j != i){
						LBSRegion r2 = areaRegions.get(regionIds[j].intValue());
						if(r2 == null) continue;
						// Points are read as pairs, so the list must hold an even number of values
						// or pointArray[k+1] overflows.
						for(int k = 0; k < pointArray.length; k+=2){
							float x1 = pointArray[k];
							float y1 = pointArray[k+1];
							LBSRegionLink link = new LBSRegionLink(r2, x1, y1);
							r1.lbsRegionLinks.add(link);
						}
					}
				}
			}
		}
		
		connectors.clear();
		
		return regionsByArea;
	}
	
	private static void readAreaInfoFromDBIfNotExists(String site){
		// A non-empty cache returns at once, whatever site is passed this time.
		if(areaInfos.size() > 0) return;
		List<Building> buildings = DBFacade.get(site).findAllByTable(Building.class);
		for( Building building : buildings){
			// A building's areas column is a bracketed id list; a building whose list fails to
			// parse is skipped.
			Integer[] areaIds = parseIntArray(building.getAreas());
			if(areaIds == null) continue;
			String[] strAreaIds = new String[areaIds.length];
			for(int i =0; i < areaIds.length;++i){
				strAreaIds[i] = ""+areaIds[i];
			}
			List<Area> areaList = DBFacade.get(site).findByIds(Area.class, strAreaIds);
			for( Area area : areaList){
					AreaInfo ai = new AreaInfo();
					// Area altitude comes from the area, but north orientation and scale come from
					// the building and are repeated for each of its areas.
					ai.altitude = area.getAltitude().floatValue();
					ai.mAreaId = area.getId();
					ai.mBuildingId = building.getId();
					ai.mBuildingName = building.getName();
					ai.mAreaName = area.getName();
					ai.mNorthOrientation = building.getNorth().floatValue();
					ai.mScale = building.getScale();
					areaInfos.add(ai);
			}	
		}
	}
	
	/**
	 * get area and north orientation in area from database
	 * @param site: name of indoor database
	 */
	
	public static HashMap<String, Float> readNorthOrientationFromDB(String site) {
		// This and the next four readers share the cache, so they all describe the same site and
		// area set. The key is the area id as text; a repeated area id keeps the last entry.
		readAreaInfoFromDBIfNotExists(site);
		HashMap<String, Float> mNorthOrientations = new HashMap<String,Float>();
		for(int i = 0;i < areaInfos.size();++i){
			mNorthOrientations.put(""+areaInfos.get(i).mAreaId, areaInfos.get(i).mNorthOrientation);
		}
		return mNorthOrientations;
	}
	
	/**
	 * get area and its name in area from database
	 * @param site: name of indoor database
	 */
	
	public static HashMap<String, String> readAreaNameFromDB(String site) {
		readAreaInfoFromDBIfNotExists(site);
		HashMap<String, String> mAreaNames = new HashMap<String,String>();
		for(int i = 0;i < areaInfos.size();++i){
			mAreaNames.put(""+areaInfos.get(i).mAreaId, areaInfos.get(i).mAreaName);
		}
		return mAreaNames;
	}
	
	/**
	 * get area and its building in area from database
	 * @param site: name of indoor database
	 */
	
	public static HashMap<String, String> readAreaBuildingNameFromDB(String site) {
		readAreaInfoFromDBIfNotExists(site);
		HashMap<String, String> mAreaBuildingNames = new HashMap<String,String>();
		for(int i = 0;i < areaInfos.size();++i){
			mAreaBuildingNames.put(""+areaInfos.get(i).mAreaId, areaInfos.get(i).mBuildingName);
		}
		return mAreaBuildingNames;
	}
	
	/**
	 * get area and its altitude in area from database
	 * @param site: name of indoor database
	 */
	
	public static HashMap<String, Float> readAreaAltitudeFromDB(String site) {
		readAreaInfoFromDBIfNotExists(site);
		HashMap<String, Float> mAreaAltitude = new HashMap<String,Float>();
		
		for(int i = 0;i < areaInfos.size();++i){
			mAreaAltitude.put(""+areaInfos.get(i).mAreaId, areaInfos.get(i).altitude);
		}
		
		return mAreaAltitude;
	}
	
	/**
	 * get area and its scale in area from database
	 * @param site: name of indoor database
	 */
	
	public static HashMap<String, Float> readAreaScaleFromDB(String site) {
		readAreaInfoFromDBIfNotExists(site);
		HashMap<String, Float> mAreaScales = new HashMap<String,Float>();
		for(int i = 0;i < areaInfos.size();++i){
			// Same cache as the other DB readers, so scales come from each area's building.
			mAreaScales.put(""+areaInfos.get(i).mAreaId, (float) areaInfos.get(i).mScale);
		}
		return mAreaScales;
	}
	
	/**
	 * get the directory contains reference
	 * @param site: name of indoor database
	 * @param refId: id of reference
	 */
	public static String getRefDirPath(String dataDirPath, String site, int refId){
		Log.v("ReadDataFile","site: " + site);
		// The reference is looked up by its id as a string. An unknown id gives null, and
		// getBssidFilePath passes that null on.
		Ref ref = DBFacade.get(site).findById(Ref.class, String.valueOf(refId));
		if(ref == null) return null;
		return getRefDirPath(dataDirPath, site,ref);
	}
	
	/**
	 * build the directory path of a reference from its zip path
	 * (zip path without extension, below dataDirPath/site)
	 * @param site: name of indoor database
	 */
	
	private static String getRefDirPath(String dataDirPath, String site, Ref ref){
		if(ref == null) return null;
		// A null or empty zip path means the reference has no directory.
		String zipPath = ref.getZipPath();
		if(zipPath == null || zipPath.equals(""))
			return null;
		// Strips from the last "." onward, so the zip path must contain a dot or substring throws
		// StringIndexOutOfBoundsException.
		zipPath = zipPath.substring(0, zipPath.lastIndexOf("."));
		// Example: zip path "maps/ref7.zip" with site "s1" becomes dataDirPath + "/s1/maps/ref7";
		// trim only removes outer whitespace.
		String refDirPath = dataDirPath+"/" + site + "/" + zipPath;
		return refDirPath.trim();
	}
	/**
	 * read the encrypted bin file of every reference (except id -1)
	 * @param dataDirPath: directory contains the reference files
	 * @param site: name of indoor database
	 */
	public static ArrayList<BinFiler> readEncryptBinDirectory(String dataDirPath, String site)
			throws IOException {
		// Database-driven counterpart of the directory overload: directories come from Ref rows,
		// and each filer is named by the ref id.
		ArrayList<BinFiler> filers = new ArrayList<BinFiler>();
		List<Ref> refs= DBFacade.get(site).findAllByTable(Ref.class);
		
		if(refs == null || refs.size() == 0) return filers;
		BinFiler filer;
		File refDir, binEncryptFile;
		String refDirPath;
		for(Ref ref:refs){
			// Id -1 is the reference whose directory getBssidFilePath uses for ids.txt, so it
			// holds no bins.
			if(ref.getId().equals(-1)) continue;
			refDirPath = getRefDirPath(dataDirPath, site,ref);
			if(refDirPath == null) continue;
			refDir = new File(refDirPath);
			if (refDir.isDirectory()) {
				binEncryptFile = new File(refDir, "bin.txt");
				if (!binEncryptFile.exists()) {
					continue;
				}

				filer = new BinFiler();
				filer.fileName = ""+ref.getId();
				// As in the directory overload, a failure is printed and skips only this
				// reference.
				try {
					filer.listOfBinList = Serialization.deserialize(
							DecryptUtil.readFileToByte(binEncryptFile
									.getAbsolutePath()), new ListOfBinList());
					filers.add(filer);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return filers;
	}
	
	public static HashMap<String, MeanPointers> readAllEncrytMeanFile(
		String dataDirPath, String site) throws  IOException {
		HashMap<String, MeanPointers> meanPointersHashMap = new HashMap<String,MeanPointers>();
		// Keys are ref ids as text. An empty or null Ref list returns an empty map.
		List<Ref> refs= DBFacade.get(site).findAllByTable(Ref.class);
		if(refs == null || refs.size() == 0)  return meanPointersHashMap;
		
		File refDir, meanFile;
		String refDirPath;
		for(Ref ref:refs){
			// The -1 reference holds the BSSID file, not mean pointers, so it is skipped.
			if(ref.getId().equals(-1)) continue;
			refDirPath = getRefDirPath(dataDirPath, site,ref);
			if(refDirPath == null) continue;
			refDir = new File(refDirPath);
			if(refDir.isDirectory()){
				meanFile = new File(refDir,"p_all.txt");
				if (!meanFile.exists()) continue;
				android.util.Log.d("ReadDataFile","readAllEncrytMeanFile: "+meanFile.getAbsolutePath());
				// Unlike the bin reader, an IOException here is not caught per reference and
				// aborts the whole load.
				meanPointersHashMap.put(""+ref.getId(),
						readEncryptMeanFile(meanFile.getPath()));
				Log.d("rockForTest", "I have read " + refDir.getName());
			}
		}
		return meanPointersHashMap;
	}
	
	public static String getBssidFilePath(String dataDirPath, String site)throws IOException {
		// The BSSID id file, ids.txt, lives in the directory of reference -1, resolved through the
		// database.
		String refPath = getRefDirPath(dataDirPath, site, -1);
		if(refPath == null) return null;
		return refPath+"/ids.txt";
	}
	
	private static Integer[] parseIntArray(String values){
		try{
			// The input is a bracketed, comma-separated list: "[3, 8]" becomes [3, 8]. Null or
			// anything shorter than two characters gives null.
			if(values == null || values.length() < 2) return null;
			String[] result = values.substring(1, values.length()-1).trim().split(",");
			Integer[] intResult = new Integer[result.length];
			// "[]" yields a one-element array holding null, not an empty array.
			if(result.length == 1 && result[0].equals("")) return intResult;
			for(int i = 0; i < intResult.length;++i){
				intResult[i] = Integer.parseInt(result[i].trim());
			}
			return intResult;
		}catch(NumberFormatException e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Same bracketed format and edge cases as parseIntArray, with floats. Any unparsable entry
	 * prints the error and gives null.
	 */
	private static Float[] parseFloatArray(String values){
		try{
			if(values == null || values.length() < 2) return null;
			String[] result = values.substring(1, values.length()-1).trim().split(",");
			Float[] fResults = new Float[result.length];
			if(result.length == 1 && result[0].equals("")) return fResults;
			for(int i = 0; i < fResults.length;++i){
				fResults[i] = Float.parseFloat(result[i].trim());
			}
			return fResults;
		}catch(NumberFormatException e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Empties the database area cache so the next *FromDB reader loads again, possibly for a
	 * different site.
	 */
	public static void clearAreaInfos(){
		areaInfos.clear();
	}
}
