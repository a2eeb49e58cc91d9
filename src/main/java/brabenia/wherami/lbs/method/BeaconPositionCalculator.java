/*
 * Turns beacon readings into a location: addOneScanRecord stores readings above the beacon's area
 * threshold in a time-ordered history, and getCurrentLocation picks the strongest newest reading
 * per location within 1500 ms, keeping the previous answer unless it is clearly beaten.
 */
package brabenia.wherami.lbs.method;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import brabenia.wherami.dataapi.db.DBFacade;
import brabenia.wherami.dataapi.db.table.server.Beacon;
import brabenia.wherami.lbs.datatype.Location;

public class BeaconPositionCalculator {
	private static final int bufferDBm = 7;
	private static final int timeOutInMiliSecond = 1500;

	// Keeps records sorted by timestamp
	private final ArrayList<ScanRecord> scanHistory = new ArrayList<ScanRecord>(){
		private static final long serialVersionUID = -178752748277908161L;

		// Inserts after the last record not newer than this one, so history stays time-ordered and
		// equal timestamps keep arrival order.
		@Override
		public boolean add(ScanRecord object) {
			int index = size() - 1;
			while (index >= 0 && object.timestamp < scanHistory.get(index).timestamp) {
				index--;
			}
			add(index + 1, object);
			return true;
		}
	};

	private ScanRecord prevUsedScanRecord = null;

	private static class ScanRecord {
		public final Location location;
		public final int level;
		public final long timestamp;
		public final int levelThreshold;

		public ScanRecord(Location location, int level, long timestamp, int dBmThreshold) {
			this.location = location;
			this.level = level;
			this.timestamp = timestamp;
			this.levelThreshold = dBmThreshold;
		}

		public int getLevelValue() {
			return this.level - this.levelThreshold;
		}
	}

	public synchronized void addOneScanRecord(String appKey, String majorMinor, int level, long timestamp) {
		List<Beacon> beacons = DBFacade.get(appKey).findByOneField(Beacon.class, "majorminor", majorMinor);
		if (beacons.size() > 0) {
			Beacon beacon = beacons.get(0);
			// Keeps only readings stronger than the area threshold; a threshold of -70 keeps -65
			// and drops -70.
			if (beacon.getAreaThres().compareTo(level) < 0){
				synchronized (scanHistory) {
					scanHistory.add(new ScanRecord(new Location(beacon.getAreaId(), new float[]{beacon.getLocX(), beacon.getLocY()}), level, timestamp, beacon.getAreaThres()));
				}
			}
		}
	}


	public Location getCurrentLocation() {
		long now = System.currentTimeMillis();
		Set<Location> possibleLocation = new HashSet<Location>();
		ScanRecord selectedRecord = null;
		synchronized (scanHistory) {
			// Newest first, so each location keeps its newest unexpired record; older duplicates
			// and expired records are removed, and removing index i leaves lower indexes valid.
			for (int i = scanHistory.size() - 1; i >= 0; i--) {
				ScanRecord record = scanHistory.get(i);
				if (!possibleLocation.contains(record.location) && (record.timestamp + timeOutInMiliSecond) >= now) {
					if (selectedRecord == null || record.level > selectedRecord.level) {
						selectedRecord = record;
					}
					// Refreshes the remembered record to the latest one for that location.
					if (prevUsedScanRecord != null && prevUsedScanRecord.location.equals(record.location)	&& prevUsedScanRecord.timestamp < record.timestamp) {
						prevUsedScanRecord = record;
					}
					possibleLocation.add(record.location);
				} else {
					scanHistory.remove(i);
				}
			}
		}

		// Stick to the previous location unless the new one is clearly stronger
		if (selectedRecord != null && prevUsedScanRecord != null && (prevUsedScanRecord.timestamp + timeOutInMiliSecond) >= now
		 && !selectedRecord.location.equals(prevUsedScanRecord.location)
		 && selectedRecord.getLevelValue() < prevUsedScanRecord.getLevelValue() + bufferDBm) {
			// E.g. previous -60 and new -58, both with threshold -70, score 10 and 12; 12 is below
			// 10+7, so the previous location stays.
			selectedRecord = prevUsedScanRecord;
		}

		// Stored even when null, so an empty window clears the location to stick to.
		prevUsedScanRecord = selectedRecord;
		if (selectedRecord == null) {
			return null;
		}
		return selectedRecord.location;
	}

}
