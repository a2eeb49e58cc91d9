package brabenia.mapviewapi.model;

import java.util.ArrayList;
import java.util.List;

import brabenia.mapviewapi.layer.MapLayerData;
import brabenia.wherami.lbs.utils.Log;

/**
 * Holds the follow flags and one MapLayerData per layer of a MapView.
 */
public class MapViewData {

	/** Whether or not this <code>MapView</code> is in MAP_FOLLOWING state. */
	public boolean mIsfollowing = true;
	
	/** Whether the location is currently being followed. */
	private boolean locationFollowing = true;
	
	/** The number of layers of this MapView. */
	private int mLayerCount = 0;

	/**
	 * Each element corresponds to the MapItem(s) to draw on the corresponding
	 * layer of this MapView.
	 */
	private List<MapLayerData> mMapLayerDatas = new ArrayList<MapLayerData>();

	/** Constructor. */
	public MapViewData(int layerCount) {
		mLayerCount = layerCount;
		// A zero or negative count creates no layers.
		for (int i = 0; i < mLayerCount; i++) {
			mMapLayerDatas.add(new MapLayerData());
		}
	}

	public boolean isMapFolow() {
		return mIsfollowing;
	}

	public void setMapFollow(boolean following) {
		this.mIsfollowing = following;
	}

	public void setLocationFollowing(boolean value) {
		Log.d("location_following", "value=" + value);
		this.locationFollowing = value;
	}
	
	public boolean isLocationFollowing() {
		return locationFollowing;
	}
	
	public void putItems(String tag, List<?> items,
			IMapItemConroller controller, int layerIndex) {
		// Out-of-range indexes throw here, while removeItems only returns false.
		if (layerIndex < 0 || layerIndex >= mLayerCount)
			throw new IllegalArgumentException("Invalid layer index");

		mMapLayerDatas.get(layerIndex).putItem(tag, items, controller);
	}
	
	public boolean removeItems(String tag, int layerIndex) {
		if (layerIndex < 0 || layerIndex >= mLayerCount)
			return false;
		mMapLayerDatas.get(layerIndex).getmDrawUnits().remove(tag);
		// True even when no items had this tag.
		return true;
	}
	
	public List<MapLayerData> getLayerDatas() {
		// The live list; changes through it bypass mLayerCount.
		return mMapLayerDatas;
	}

	public int getLayerCount() {
		return mLayerCount;
	}

	/**
	 * Negative counts are ignored. Growing appends empty layers and shrinking drops layers from
	 * the end, with their items. For example, 5 to 2 removes indexes 2 to 4.
	 */
	public void setLayerCount(int layerCount) {
		if (layerCount < 0)
			return;
		else {
			if (layerCount > mLayerCount) // Add layer(s)
			{
				for (int i = 0; i < layerCount - mLayerCount; i++) {
					MapLayerData data = new MapLayerData();
					mMapLayerDatas.add(data);
				}
			} else if (layerCount < mLayerCount) // Remove layer(s)
			{
				while (mMapLayerDatas.size() > layerCount)
					mMapLayerDatas.remove(mMapLayerDatas.size() - 1);
			}

			mLayerCount = layerCount;
		}
	}

}
