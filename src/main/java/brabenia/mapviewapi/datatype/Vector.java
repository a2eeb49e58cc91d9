package brabenia.mapviewapi.datatype;

import brabenia.mapviewapi.utils.GlobalMethod;

/**
 * Holds references to its PointF objects, not copies. The copy constructor and setters share
 * points with the caller, so move and rotateAroundPoint also change those shared points.
 */
public class Vector {
	/**
	 * The start point of the vector
	 */
	private PointF startPoint;
	
	/**
	 * The end point of the vector
	 */
	private PointF endPoint;

	/**
	 * Constructor
	 * @param startPoint
	 * @param endPoint
	 */
	public Vector(PointF startPoint, PointF endPoint) {
		this.startPoint = startPoint;
		this.endPoint = endPoint;
	}
	
	/**
	 * Empty Constructor
	 */
	public Vector() {}
	
	/**
	 * Copy constructor
	 * @param vector
	 */
	public Vector(Vector vector) {
		this.startPoint = vector.startPoint;
		this.endPoint = vector.endPoint;
	}
	
	/**
	 * @return The start point of the vector
	 */
	public PointF getStartPoint() {
		return startPoint;
	}

	/**
	 * @return The end point of the vector
	 */
	public PointF getEndPoint() {
		return endPoint;
	}

	/**
	 * Set the start point of the vector
	 * @param startPoint
	 */
	public void setStartPoint(PointF startPoint) {
		this.startPoint = startPoint;
	}

	/**
	 * Set the end point of the vector
	 * @param endPoint
	 */
	public void setEndPoint(PointF endPoint) {
		this.endPoint = endPoint;
	}
	
	/**
	 * Set both start and end points of the vector
	 * @param startPoint
	 * @param endPoint
	 */
	public void setVector(PointF startPoint, PointF endPoint) {
		this.startPoint = startPoint;
		this.endPoint = endPoint;
	}
	
	/**
	 * Get the magnitude of the vector, similar to measuring the length of a path
	 * @return The magnitude of the vector
	 */
	public double getLength() {
		float xTurn = endPoint.x - startPoint.x;
		float yTurn = endPoint.y - startPoint.y;
		
		return Math.sqrt( Math.pow( xTurn, 2 ) + Math.pow( yTurn, 2 ) );
	}
	
	/**
	 * A vector that starts from the origin.
	 * Basically, shifts vector backwards until the start point reaches the origin
	 * @return A vector derived from the given vector that starts from the origin
	 */
	public Vector pushToOrigin() {
		// Builds new points and leaves this vector unchanged. Example: (2,3)->(5,7) becomes
		// (0,0)->(3,4), whose getLength is 5.
		Vector originVector = new Vector();
		float xTurn = endPoint.x - startPoint.x;
		float yTurn = endPoint.y - startPoint.y;
		
		PointF sPoint = new PointF( 0, 0 );
		PointF ePoint = new PointF( xTurn, yTurn );
		
		originVector.setStartPoint( sPoint );
		originVector.setEndPoint( ePoint );
		
		return originVector;
	}
	
	@Override
	public String toString() {
		return "( " + startPoint.x + " , " + startPoint.y + " ) ---> ( " + endPoint.x + " , " + endPoint.y + " )";
	}
	
	/**
	 * All points on the vector are rotated around a reference point around a given angle
	 * @param referencePoint
	 * @param angle
	 */
	public void rotateAroundPoint(PointF referencePoint, float angle) {
		// The start point is overwritten before the end point is rotated. If referencePoint is
		// this vector's start point, the end point turns around the already-moved start.
		startPoint.set( GlobalMethod.rotatePointAroundPoint( startPoint, referencePoint, angle ) );
		endPoint.set( GlobalMethod.rotatePointAroundPoint( endPoint, referencePoint, angle ) );
	}
	
	/**
	 * All points on the vector are moved in x and y direction given by float changeX and float changeY
	 * @param changeX
	 * @param changeY
	 */
	public void move( float changeX, float changeY ) {
		startPoint.x += changeX;
		startPoint.y += changeY;
		endPoint.x += changeX;
		endPoint.y += changeY;
	}
}
