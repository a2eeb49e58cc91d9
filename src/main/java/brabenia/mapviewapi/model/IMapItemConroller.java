package brabenia.mapviewapi.model;

import brabenia.mapviewapi.datatype.MapLocation;

/**
 * 表示地图要素控制器 <br>
 * 使用addItem 和DrawMapUnit的时候，需要用到
 * 
 * @see brabenia.mapviewapi.model.BaseMapItem
 * @see brabenia.mapviewapi.model.DrawMapUnit
 * 
 */
public interface IMapItemConroller {
	/**
	 * 即时创建一个新的地图要素
	 * 
	 * @return 返回即时创建的地图要素mapItem
	 */
	public BaseMapItem initMapItem();

	/**
	 * 将data数据更新到mapItem上
	 * 
	 * @param mapItem
	 *            被更新的MapItem
	 * @param data
	 *            更新要素的数据，可以为任何类型
	 */
	public void updateMapItem(BaseMapItem mapItem, Object data);

	/**
	 * 获得数据data对应的地图[x,y]
	 * 
	 * @param data
	 *            需要转换的数据
	 * @return 返回MapLocation对象
	 */
	public MapLocation getLocation(Object data);
}
