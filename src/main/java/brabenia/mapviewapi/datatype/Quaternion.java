package brabenia.mapviewapi.datatype;

public class Quaternion {
	// Fields
	private double x;	// The X-vector value for a rotation quaternion
	private double y;	// The Y-vector value for a rotation quaternion
	private double z;	// The Z-vector value for a rotation quaternion
	private double w;	// The W value for a rotation quaternion

	/**
	 * Arguments are in w, x, y, z order. w is stored as given.
	 */
	public Quaternion(double w, double x, double y, double z) {
		// Nullify values whose magnitude is less than 0.000001
		x = x < 0.000001 && x > -0.000001 ? 0 : x;
		y = y < 0.000001 && y > -0.000001 ? 0 : y;
		z = z < 0.000001 && z > -0.000001 ? 0 : z;
		
		this.w = w;
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	/**
	 * Reads w as an angle in degrees and x, y, z as the axis. Example: w=180 with axis (0,0,1)
	 * gives w=cos 90°≈0 and z=1. Call it once only: a second call would read the cosine now in w
	 * as an angle.
	 */
	public void toRotationQuaternion() {
		double wRad = Math.toRadians(w / 2);
		double sin = Math.sin(wRad);
		
		this.x *= sin;
		this.y *= sin;
		this.z *= sin;
		
		this.w = Math.cos(wRad);
		normalize();
	}
	
	/**
	 * Identity rotation: w=1 and no axis component.
	 */
	public Quaternion() {
		this.w = 1;
		this.x = 0;
		this.y = 0;
		this.z = 0;
	}
	
	public Quaternion(Quaternion quaternion2) {
		this.w = quaternion2.getW();
		this.x = quaternion2.getX();
		this.y = quaternion2.getY();
		this.z = quaternion2.getZ();
	}
	
	public double getMagnitude() {
		return Math.sqrt(w * w + x * x + y * y + z * z);
	}
	
	/**
	 * A zero-magnitude quaternion gives NaN in every component.
	 */
	public void normalize() {
		double mag = getMagnitude();
		
		w /= mag;
		x /= mag;
		y /= mag;
		z /= mag;
	}
	
	public void scale(double scale) {
		w *= scale;
		x *= scale;
		y *= scale;
		z *= scale;
	}
	
	/**
	 * Goes through the four-argument constructor, so near-zero x, y and z come back as 0.
	 */
	public Quaternion getConjugate() {
		return new Quaternion (w, -x, -y, -z);
	}
	
	public String toString() {
		String s = "";
		
		s += "W: " + ( float ) w + ", ";
		s += "X: " + ( float ) x + ", ";
		s += "Y: " + ( float ) y + ", ";
		s += "Z: " + ( float ) z + ", ";
		s += "Magnitude: " + ( float ) getMagnitude();

		return s;
	}

	/**
	 * @return the x
	 */
	public double getX() {
		return x;
	}

	/**
	 * @param x the x to set
	 */
	public void setX(double x) {
		this.x = x;
	}

	/**
	 * @return the y
	 */
	public double getY() {
		return y;
	}

	/**
	 * @param y the y to set
	 */
	public void setY(double y) {
		this.y = y;
	}

	/**
	 * @return the z
	 */
	public double getZ() {
		return z;
	}

	/**
	 * @param z the z to set
	 */
	public void setZ(double z) {
		this.z = z;
	}

	/**
	 * @return the w
	 */
	public double getW() {
		return w;
	}

	/**
	 * @param w the w to set
	 */
	public void setW(double w) {
		this.w = w;
	}
}
