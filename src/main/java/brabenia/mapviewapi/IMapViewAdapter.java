/*
 * Defines the contract between a map view and its data source. The view asks for the layer count
 * and layer views, then passes draw parameters and touch events. The adapter reports data changes
 * back through the listeners it is given.
 */
package brabenia.mapviewapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.util.List;

import brabenia.mapviewapi.layer.MapItemLayer;

public interface IMapViewAdapter {
	
	public void notifyDataChanged();
	
	public void setOnDataChangedListener(OnDataChangedListener listener);
	
	public int getLayerCount();
	
	public List<MapItemLayer> genLayers(Context context);
	
	public void draw(Canvas canvas, 
			final Matrix  matrix, 
			final float  resizeScale, 
			final int  areaId, 
			final float left, 
			final float right,
			final float top, 
			final float bottom,
			List<MapItemLayer> layers);
	
	/**
	 * The shown implementation returns true once some map item's listener consumes the click.
	 */
	public boolean onClickAfterMapViewListener(int areaId, float curX, float curY, final Matrix  matrix, final float  resizeScale);
	
	public void onClickBeforeMapViewListener(int areaId, float x, float y, final Matrix  matrix, final float  resizeScale);
	
	public void onLongClick(int areaId, float curX, float curY, final Matrix  matrix, final float  resizeScale);
	
	public void onClickMapDetectLayerListener(int detectLayer);
	
	public void setOnMapDetectLayerClickedListener(OnMapDetectLayerClickedListener listener);
	
	public void notifyLayerDataChanged(int layer);
	
	/**
	 * Registered through setOnDataChangedListener; onLayerDataChanged carries the index given to
	 * notifyLayerDataChanged.
	 */
	public static interface OnDataChangedListener {
		public void onDataChanged();
		public void onLayerDataChanged(int layer);
	}
	
	public static interface OnMapDetectLayerClickedListener {
		public void onMapDetectLayerClicked(int layer);
	}
	
}
