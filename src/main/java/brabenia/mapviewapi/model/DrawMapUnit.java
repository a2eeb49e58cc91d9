package brabenia.mapviewapi.model;

import java.util.List;

/**
 * 地图绘图单元<br>
 * 包括需要绘制的数据，和绘制的具体执行这两个部分<br>
 * 每次绘制之前，先对数据进行遍历，然后使用{@link IMapItemConroller} 对{@link BaseMapItem} 进行更新<br>
 * 
 */
public class DrawMapUnit {
	/**
	 * 需要绘制的数据
	 */
	private List<?> mDatas;
	/**
	 * 地图要素控制器
	 */
	private IMapItemConroller mController;
	/**
	 * 地图要素
	 */
	private BaseMapItem mItem;

	/**
	 * 构造函数
	 * 
	 * @param datas
	 *            需要绘制的数据 数据在绘制之前将会通过mController来更新mItem
	 * @param item
	 *            被更新的MapItem
	 * @param controller
	 *            MapItem控制器
	 */
	public DrawMapUnit(List<?> datas, BaseMapItem item,
			IMapItemConroller controller) {
		this.mDatas = datas;
		this.mController = controller;
		this.mItem = item;
	}

	/**
	 * 返回地图要素
	 * 
	 * @return 地图要素
	 */
	public BaseMapItem getMapItem() {
		return mItem;
	}

	/**
	 * 返回地图绘图数据的列表
	 * 
	 * @return 地图绘图数据的列表
	 */
	public List<?> getDatas() {
		return this.mDatas;
	}

	/**
	 * 返回地图要素的控制器
	 * 
	 * @return 地图要素的控制器
	 */
	public IMapItemConroller getController() {
		return this.mController;
	}

	/**
	 * 使用地图要素的控制器通过下标index对应的数据更新地图要素
	 * 
	 * @param index
	 *            mDatas下标
	 * @return 返回更新后的地图要素
	 */
	public BaseMapItem upadteAndGetMapItem(int index) {
		// The same item is reused for every index, so a returned item holds the data of index only
		// until the next call. index must be within mDatas, or get throws
		// IndexOutOfBoundsException.
		mController.updateMapItem(mItem, mDatas.get(index));
		return mItem;
	}

}
