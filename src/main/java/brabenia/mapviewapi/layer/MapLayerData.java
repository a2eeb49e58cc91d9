/*
 * Keeps a layer's draw units by name, the order they are drawn in, and a flag for showing the
 * whole layer.
 */
package brabenia.mapviewapi.layer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import brabenia.mapviewapi.model.DrawMapUnit;
import brabenia.mapviewapi.model.IMapItemConroller;

/**
 * 图层数据，包含一个图层需要显示的元素和显示优先级
 */
public class MapLayerData {
	// 地图中的图层
	private HashMap<String, DrawMapUnit> mDrawUnits= new HashMap<String, DrawMapUnit>();
	// 取名时按顺序命名，第一位默认显示在最下层
	private ArrayList<String> mPriority = new ArrayList<String>();
	// 图层元素全部显示开关，用于单独控制某一个图层中的全部图层元素是否显示
	private boolean mIsDraw = true;

	public HashMap<String, DrawMapUnit> getmDrawUnits() {
		return mDrawUnits;
	}

	public boolean ismIsDraw() {
		return mIsDraw;
	}

	public void setmIsDraw(boolean mIsDraw) {
		this.mIsDraw = mIsDraw;
	}

	/**
	 * 新增自定义数据，加入到优先级列表的末尾
	 * 
	 * @param name
	 * @param objects
	 * @param controller
	 */
	public void putItem(String name, List<?> objects, IMapItemConroller controller) {
		// Putting an existing name replaces its unit and builds a fresh item through
		// controller.initMapItem.
		mDrawUnits.put(name, new DrawMapUnit(objects, controller.initMapItem(), controller));
		// 优先级
		for (int i = 0; i < mPriority.size(); i++) {
			if (mPriority.get(i).equals(name)) {
				mPriority.remove(i);
				break;
			}
		}
		mPriority.add(name);

	}

	/**
	 * 得到优先级
	 * 
	 * @return
	 */
	public ArrayList<String> getmPriority() {
		return mPriority;
	}

}
