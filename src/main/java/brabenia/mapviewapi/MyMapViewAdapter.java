/*
 * Implements IMapViewAdapter over a MapViewData model. genLayers builds one transparent, full-size
 * MapItemLayer per layer data, and draw hands each layer the current transform and bounds, then
 * invalidates it. Clicks and long clicks are hit-tested against the model, topmost item first.
 * Change notifications and detect-layer clicks go to single listeners, which may be null.
 */
package brabenia.mapviewapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import brabenia.mapviewapi.layer.MapItemLayer;
import brabenia.mapviewapi.layer.MapLayerData;
import brabenia.mapviewapi.model.BaseMapItem;
import brabenia.mapviewapi.model.DrawMapUnit;
import brabenia.mapviewapi.model.MapViewData;

public class MyMapViewAdapter implements IMapViewAdapter {
	
	private OnMapDetectLayerClickedListener mOnMapDetectLayerClickedListener = null;
	private MapViewData mMapViewData = null;
	private OnDataChangedListener mOnDataChangedListener = null;
	

	public MyMapViewAdapter(MapViewData mapViewData) {
		mMapViewData = mapViewData;
	}

	@Override
	public void draw(Canvas canvas, 
			final Matrix  matrix, 
			final float  resizeScale, 
			final int  areaId, 
			final float left, 
			final float right,
			final float top, 
			final float bottom,
			List<MapItemLayer> layers) {
		
		for(MapItemLayer layer: layers) {
			// Parameters are updated before invalidate, so the redraw uses the current matrix and
			// bounds.
			layer.updateDrawParams(matrix, resizeScale, areaId, left, right, top, bottom);
			layer.invalidate();
		}
		
	}

	@Override
	public void notifyDataChanged() {
		if(mOnDataChangedListener != null)
			mOnDataChangedListener.onDataChanged();
	}

	/**
	 * Walks layers, priority keys and items from last to first, so the topmost item is tested
	 * first. The walk stops at the first listener that returns true. It returns false if none
	 * handles the click, or if an index goes out of range during the walk.
	 */
	@Override
	public boolean onClickAfterMapViewListener(int areaId, float curX, float curY, 
			final Matrix  matrix, final float  resizeScale) {
		try {
			for(int ly=mMapViewData.getLayerDatas().size()-1; ly>=0; ly--) {
				MapLayerData layerData = mMapViewData.getLayerDatas().get(ly);
				for(int pl=layerData.getmPriority().size()-1; pl>=0; pl--) {
					String key = layerData.getmPriority().get(pl);
					DrawMapUnit drawMapUnit = layerData.getmDrawUnits().get(key);
					// Priority keys with no draw unit are skipped.
					if(drawMapUnit == null)
						continue ;
					
					for(int dt=drawMapUnit.getDatas().size()-1; dt>=0; dt--) {
						// The item and the data at the same index dt are passed together to the
						// listener.
						BaseMapItem mapItem = drawMapUnit.upadteAndGetMapItem(dt);
						if(!mapItem.isClickable())
							continue ;
						if(mapItem.isClickValid(areaId, curX, curY, matrix, resizeScale)) {
							if(mapItem.mMapItemListener != null) {
							
								if(mapItem.mMapItemListener.onClick(
										mapItem, 
										drawMapUnit.getDatas().get(dt), 
										matrix, areaId, curX, curY))
									return true;
							}
						}
						
					}
					
				}
			}
			return false;
		}
		catch(IndexOutOfBoundsException e) {
			return false;
		}
	}

	@Override
	public void onClickBeforeMapViewListener(int areaId, float x, float y, final Matrix  matrix, final float  resizeScale) {

	}

	/**
	 * Same topmost-first walk as a click, but it has no out-of-range guard and nothing to return.
	 * It stops at the first listener that handles the long click.
	 */
	@Override
	public void onLongClick(int areaId, float curX, float curY, 
			final Matrix  matrix, final float  resizeScale) {
		
			for(int ly=mMapViewData.getLayerDatas().size()-1; ly>=0; ly--) {
				MapLayerData layerData = mMapViewData.getLayerDatas().get(ly);
				for(int pl=layerData.getmPriority().size()-1; pl>=0; pl--) {
					String key = layerData.getmPriority().get(pl);
					DrawMapUnit drawMapUnit = layerData.getmDrawUnits().get(key);
					if(drawMapUnit == null)
						continue ;
					
					for(int dt=drawMapUnit.getDatas().size()-1; dt>=0; dt--) {
						BaseMapItem mapItem = drawMapUnit.upadteAndGetMapItem(dt);
						if(!mapItem.isClickable())
							continue ;
						if(mapItem.isClickValid(areaId, curX, curY, matrix, resizeScale)) {
							if(mapItem.mMapItemListener != null) {
							
								if(mapItem.mMapItemListener.onLongClick(
										mapItem, 
										drawMapUnit.getDatas().get(dt), 
										matrix, areaId, curX, curY))
									return ;
							}
						}
						
					}
					
				}
			}
		
		
		
	}

	@Override
	public void setOnMapDetectLayerClickedListener(
			OnMapDetectLayerClickedListener listener) {
		mOnMapDetectLayerClickedListener = listener;
	}

	@Override
	public void setOnDataChangedListener(OnDataChangedListener listener) {
		mOnDataChangedListener = listener;
	}

	@Override
	public void onClickMapDetectLayerListener(int detectLayer) {
		if(mOnMapDetectLayerClickedListener != null)
			mOnMapDetectLayerClickedListener.onMapDetectLayerClicked(detectLayer);
	}

	public MapViewData getMapViewData() {
		return mMapViewData;
	}


	@Override
	public int getLayerCount() {
		// With no model there are zero layers, so genLayers returns an empty list.
		if (mMapViewData != null) {			
			return mMapViewData.getLayerCount();
		}
		else {
			return 0;
		}
	}

	@Override
	public List<MapItemLayer> genLayers(Context context) {
		List<MapItemLayer> layers = new ArrayList<MapItemLayer>();
		// The view at index i shows layer data i, keeping view order the same as the model's layer
		// order.
		for(int i=0; i<getLayerCount(); i++ ) {
			MapItemLayer mapItemLayer = new MapItemLayer(context);
			mapItemLayer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			mapItemLayer.setBackgroundColor(Color.TRANSPARENT);
			mapItemLayer.setData(mMapViewData.getLayerDatas().get(i));
			layers.add(mapItemLayer);
		}
		return layers;
	}

	@Override
	public void notifyLayerDataChanged(int layer) {
		if(mOnDataChangedListener != null)
			mOnDataChangedListener.onLayerDataChanged(layer);
	}

	

}
