/*
 * Plain holder of one map area's descriptive data: building and area names, id, scale, north
 * orientation, image path, and optional SVG click data with an image center.
 */
package brabenia.mapviewapi.datatype;

public class MapAreaInfo {
	public String mAreaName;
	public String mBuildingName;
	public int mAreaId;
	public boolean mIsClicked;
	public double mScale;
	public float mNorthOrientation;
	public String mMapPath;
	// SVG
	public boolean mIsSVG;
	public String mClickSVG;
	public float mImgCenterX, mImgCenterY;
	
	public MapAreaInfo(String buildName,String areaName,int areaId,double scale,float orientation){
		mAreaName = areaName;
		mBuildingName = buildName;
		mAreaId = areaId;
		mIsClicked = false;
		mScale = scale;
		mNorthOrientation = orientation;
	}
	
	public MapAreaInfo(String buildName,String areaName,int areaId,double scale,float orientation, String mPath){
		// Each longer constructor chains to the shorter one, so fields a shorter form omits keep
		// Java defaults: null paths, false mIsSVG and zero centers.
		this(buildName, areaName, areaId, scale, orientation);
		mMapPath = mPath;
	}
	
	public MapAreaInfo(String buildName,String areaName,int areaId,double scale,float orientation, String mPath, boolean isSVG, String svgPath, float centerX, float centerY){
		this(buildName, areaName, areaId, scale, orientation, mPath);
		mIsSVG = isSVG;
		mClickSVG = svgPath;
		mImgCenterX = centerX;
		mImgCenterY = centerY;
	}
	
}
