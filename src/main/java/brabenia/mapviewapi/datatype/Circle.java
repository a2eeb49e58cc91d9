/*
 * Holds a circle as an integer radius and a copied center point, and classifies points against it
 * by squared distance.
 */
package brabenia.mapviewapi.datatype;

public class Circle{
	private int radius;
	private PointF middlePoint;
	
	public Circle(){
		radius=0;
		middlePoint=new PointF(0,0);
	}
	
	public Circle(int r,PointF p){
		radius=r;
		middlePoint=new PointF();
		middlePoint.set(p);
	}
	
	public int getRadius() {
		return radius;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public PointF getMiddlePoint() {
		return middlePoint;
	}

	public void setMiddlePoint(PointF middlePoint) {
		this.middlePoint.set(middlePoint);
	}
	
	public int isOutside(final PointF point){
		// Returns 1 outside, -1 inside and 0 on the edge; for example, center (0,0), radius 5 and
		// point (3,4) give 25 against 25, so 0.
		if(Math.pow(point.x-middlePoint.x,2)+Math.pow(point.y-middlePoint.y, 2)>radius*radius)
			return 1;
		if(Math.pow(point.x-middlePoint.x, 2)+Math.pow(point.y-middlePoint.y, 2)<radius*radius)
			return -1;
		return 0;
	}
	
}
