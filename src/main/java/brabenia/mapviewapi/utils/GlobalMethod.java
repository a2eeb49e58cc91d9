/*
 * Collects static helpers for the map view: dip-to-pixel conversion, a cached screen size, time
 * formatting, 2D vector geometry and quaternion arithmetic. The vector helpers build on each
 * other. leftOrRight gives the sign of an angle and angleCalculation its size. The averaging
 * methods combine the two to get a signed angle from a north vector.
 */
package brabenia.mapviewapi.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import brabenia.mapviewapi.datatype.PointF;
import brabenia.mapviewapi.datatype.Quaternion;
import brabenia.mapviewapi.datatype.Vector;

public class GlobalMethod {

	/**
	 * Screen size cache shared by all callers. 0 means not yet read, so either getter loads both
	 * values from the display metrics on its first use.
	 */
	public static int mScreenWidth;
	public static int mScreenHeight;
	
	////// transfer: dip to pixel ///////////
	public static int dip2px(float dipValue, Context context) {
		// Adding 0.5 before the int cast rounds to the nearest value for positive inputs: 13 dip
		// at density 1.5 is 19.5, plus 0.5 gives 20.
		return (int) (dipValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	private static void readScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
	}
	
	public static int getScreenWidth(Context context) {
		if (mScreenWidth == 0) {
			readScreenSize(context);
		}
		return mScreenWidth;
	}

	public static int getScreenHeight(Context context) {
		if (mScreenHeight == 0) {
			readScreenSize(context);
		}
		return mScreenHeight;
	}
	
	
	//////////// Time Format ////////////////
	public static String getTimeString(long timeInMillis) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());// 设置日期格式
		java.util.Date date = new Date(timeInMillis);
		return df.format(date);
	}
	
	//the angle between two vectors
	//range: (0 - 180)
	public static double angleCalculation(Vector v1, Vector v2){
		// Only end points are read, so both vectors are treated as starting at the origin. The dot
		// product over the product of the lengths gives the cosine, and acos turns it into
		// degrees. A zero-length vector gives NaN.
		float x1 = v1.getEndPoint().x;
		float y1 = v1.getEndPoint().y;
		float x2 = v2.getEndPoint().x;
		float y2 = v2.getEndPoint().y;
		return Math.acos((x1 * x2 + y1 * y2) / (v1.getLength() * v2.getLength())) * 180/Math.PI;
	}
	
	
	//to find out if the vector v2 is on the left side of v1
	public static float leftOrRight(Vector v1, Vector v2){
		// Returns the cross product of v1's direction and the offset from v1's start to v2's end;
		// its sign tells the side. With v1 from (0,0) to (1,0), v2 ending at (0,1) gives 1*1 - 0*0
		// = 1, v2 ending at (0,-1) gives -1, and 0 means collinear.
		float x1 = v1.getStartPoint().x;
		float y1 = v1.getStartPoint().y;
		
		x1 = v1.getEndPoint().x - x1;
		y1 = v1.getEndPoint().y - y1;
		float x2 = v2.getEndPoint().x;
		float y2 = v2.getEndPoint().y;
		x2 = x2 - v1.getStartPoint().x;
		y2 = y2 - v1.getStartPoint().y;
		return (x1)*(y2) - (x2)*(y1);
	}
	
	



	public static float distanceBetweenPointAndLine(PointF p1, Vector v){
		float x0 = p1.x;
		float y0 = p1.y;
		float x1 = v.getStartPoint().x;
		float y1 = v.getStartPoint().y;
		float x2 = v.getEndPoint().x;
		float y2 = v.getEndPoint().y;
		// This is the distance from p1 to the infinite line through v's points, not to the
		// segment. For the line (0,0)-(2,0) and the point (1,3): |0 - 6 + 0 - 0| / 2 = 3.
		return (float) (Math.abs((y2-y1) * x0 - (x2-x1) * y0 + (x2*y1) - (x1*y2))/v.getLength());
	}
	
	public static boolean isPointInsideTwoLines(PointF p0 , Vector v1, Vector v2){
		Vector startToP0 = new Vector(v1.getStartPoint(), p0);
		Vector endToP0 = new Vector(v2.getStartPoint(), p0);
		
		startToP0.pushToOrigin();
		endToP0.pushToOrigin();
		v1.pushToOrigin();
		v2.pushToOrigin();
		
		// The point counts as between the lines when the two side tests have opposite signs or
		// either one is zero.
		float f1 = leftOrRight(v1, startToP0);
		float f2 = leftOrRight(v2, endToP0);
		if((f1 <= 0 &&  f2 >= 0) || (f1 >= 0 && f2 <=0)){
			return true;
		}
		else{
			return false;
		}
	}

	
	public static double distanceBetweenPointAndPoint(PointF pt1, PointF pt2){
		float diff [] = new float [2];
		diff = differenceBetweenPointAndPoint(pt1, pt2);
		return Math.sqrt(diff[0]*diff[0] + diff[1]*diff[1]);
	}
	
	public static float[] differenceBetweenPointAndPoint(PointF pt1, PointF pt2){
		return new float[] {pt2.x - pt1.x, pt2.y - pt1.y};
		
	}
	
	public static PointF rotatePointAroundPoint(PointF pt1, PointF pt0, float theta){
		float x0 = pt1.x - pt0.x;
		float y0 = pt1.y - pt0.y;
		
		float n [] = new float[2];
		// theta arrives in degrees. The standard rotation formula then turns (1,0) about (0,0) by
		// 90 into about (0,1).
		theta = (float)Math.toRadians(theta);
		n[0] = (float) (pt0.x + (x0*Math.cos(theta) - y0*Math.sin(theta)));
		n[1] = (float) (pt0.y + (x0*Math.sin(theta) + y0*Math.cos(theta)));
		return new PointF(n[0], n[1]);
	}
	
	
	@SuppressWarnings("unused")
	public float angleAvg (PointF[] currentHistory,Vector northVec){
		float sum = 0;
		float angle = 0;
		//North vector is pushed to origin for calculation
		Vector tempNortVec = new Vector (northVec.pushToOrigin());
		// Each history point gets an unsigned angle to north, and the mean uses those unsigned
		// angles. The sign is applied once, from the total of the side tests.
		for (int i=0; i< currentHistory.length; i++){

			Vector OrientVec = new Vector (northVec.getStartPoint(), currentHistory[i]);
			Vector tempOrientVec = new Vector (OrientVec.pushToOrigin());
			//the sum below needs to handle negatives and positives
			sum += leftOrRight (tempNortVec, tempOrientVec);
			angle += angleCalculation(tempNortVec, tempOrientVec);
		}

		// An empty history divides 0 by 0, so the method returns NaN.
		float angleAvg = angle / currentHistory.length;
		System.out.println("Angle Avg " +angleAvg);
		return sum < 0 ? -angleAvg : angleAvg; 
	}
	
	@SuppressWarnings("unused")
	public float angleAvgWeighted (PointF[] points, Vector northVec){
    	return 0 ;
    	}
	
	@SuppressWarnings("unused")
	public double pointAvg(PointF[] currentHistory, Vector northVec ){
		PointF avgPoint = new PointF(0, 0);
		Vector tempNorthVec = new Vector (northVec.pushToOrigin());
		float sSum =0;
		double pointAvg;
		float xSum = 0;
		float ySum = 0;
		// Unlike angleAvg, this averages the points first, then takes one signed angle from north
		// to that mean point.
		for (int i=0; i < currentHistory.length; i++){
			xSum += currentHistory[i].x;
			ySum += currentHistory[i].y;
		}
		avgPoint.set(xSum/currentHistory.length, ySum/currentHistory.length);

		Vector currentPosVec = new Vector(northVec.getStartPoint(),avgPoint);
		Vector tempCurrentPosVec = new Vector (currentPosVec.pushToOrigin());

		sSum += leftOrRight(tempNorthVec, tempCurrentPosVec);
		pointAvg = angleCalculation(tempNorthVec, tempCurrentPosVec);
		return sSum < 0 ? -pointAvg : pointAvg;
	}
	
	public static Quaternion addQuaternions(Quaternion q1, Quaternion q2) {
		// Component-wise sum; note that the Quaternion constructor takes w first.
		double x = q1.getX() + q2.getX();
		double y = q1.getY() + q2.getY();
		double z = q1.getZ() + q2.getZ();
		double w = q1.getW() + q2.getW();
		return new Quaternion(w, x, y, z);
	}
	
	public Quaternion multiplyQuaternions(Quaternion q1, Quaternion q2) {
		// Hamilton product q1 * q2. Order matters: swapping the arguments flips the sign of the
		// cross terms.
		double x = q1.getX() * q2.getW() + q1.getY() * q2.getZ() - q1.getZ() * q2.getY() + q1.getW() * q2.getX();
		double y = -q1.getX() * q2.getZ() + q1.getY() * q2.getW() + q1.getZ() * q2.getX() + q1.getW() * q2.getY();
		double z = q1.getX() * q2.getY() - q1.getY() * q2.getX() + q1.getZ() * q2.getW() + q1.getW() * q2.getZ();
		double w = -q1.getX() * q2.getX() - q1.getY() * q2.getY() - q1.getZ() * q2.getZ() + q1.getW() * q2.getW();
		return new Quaternion(w, x, y, z);
	}
}
