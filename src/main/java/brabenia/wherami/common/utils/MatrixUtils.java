/*
 * Maps points between bitmap and screen coordinates with an Android Matrix, and reads scale,
 * translation and rotation back from a matrix's nine values. Screen-to-bitmap mapping inverts the
 * matrix on every call. The Reusable classes keep their own Matrix or float array, so repeated
 * calls avoid new allocations.
 */
package brabenia.wherami.common.utils;

import android.graphics.Matrix;

public class MatrixUtils {

	private MatrixUtils () {}

    public static ReusableMatrixExtractor createReusableMatrixExtractor() {
        return new ReusableMatrixExtractor();
    }

    public static void mapToScreenPoint(float[] point, Matrix bMatrix) {
        bMatrix.mapPoints(point);
    }

    public static void mapToScreenPoint(float[] refPoint, float[] screenPoint, Matrix bMatrix) {
        bMatrix.mapPoints(screenPoint, refPoint);
    }

    /**
     * Points are packed x,y pairs and are overwritten in place. Passing a null outMatrix allocates
     * a new Matrix for the inverse.
     */
    public static void mapToBitmapPoint(float[] screenPoint, Matrix bMatrix, Matrix outMatrix) {
        if (outMatrix == null) {
            outMatrix = new Matrix() ;
        }
        bMatrix.invert(outMatrix);
        outMatrix.mapPoints(screenPoint);
    }
    
    public static void mapToBitmapPoint(float[] screenPoint, Matrix bMatrix) {
        mapToBitmapPoint(screenPoint, bMatrix, null);
    }

    /**
     * Reads screenPoint and writes the bitmap coordinates into refPoint, leaving screenPoint
     * unchanged.
     */
    public static void mapToBitmapPoint(float[] screenPoint, float[] refPoint, Matrix bMatrix, Matrix outMatrix) {
        if (outMatrix == null) {
            outMatrix = new Matrix() ;
        }
        bMatrix.invert(outMatrix);
        outMatrix.mapPoints(refPoint, screenPoint);
    }
    public static void mapToBitmapPoint(float[] screenPoint, float[] refPoint, Matrix bMatrix) {
        mapToBitmapPoint(screenPoint, refPoint, bMatrix, null);
    }

    public static ReusableBitmapPointMapper createBitmapPointMapper() {
        return new ReusableBitmapPointMapper();
    }

	public static class ReusableBitmapPointMapper {
		private Matrix mReusableMatrix;

		private ReusableBitmapPointMapper() {
			mReusableMatrix = new Matrix();
		}

		public void map(float[] screenPoint, Matrix bMatrix) {
			MatrixUtils.mapToBitmapPoint(screenPoint, bMatrix, mReusableMatrix);
		}

		public void map(float[] screenPoint, float[] refPoint, Matrix bMatrix) {
			MatrixUtils.mapToBitmapPoint(screenPoint, refPoint, bMatrix, mReusableMatrix);
		}

	}

	/**
	 * setMatrix must be called before any getter, because until then every value is zero.
	 */
	public static class ReusableMatrixExtractor {
		private Matrix mMatrix;
		private float[] mReusableMatrixArray;

		private ReusableMatrixExtractor() {
			mMatrix = new Matrix();
			mReusableMatrixArray = new float[9];
		}

		public void setMatrix(Matrix bMatrix) {
			mMatrix.set(bMatrix);
			mMatrix.getValues(mReusableMatrixArray);
		}

		/**
		 * Length of the mapped x axis, built from values 0 and 3, so rotation does not change it.
		 * A 90° rotation with scale 2 stores 0 and 2 there, which gives 2.
		 */
		public float getScaleX() {
			return (float) Math
					.sqrt(mReusableMatrixArray[0] * mReusableMatrixArray[0]
							+ mReusableMatrixArray[3] * mReusableMatrixArray[3]);
		}

		public float getScaleY() {
			return (float) Math
					.sqrt(mReusableMatrixArray[1] * mReusableMatrixArray[1]
							+ mReusableMatrixArray[4] * mReusableMatrixArray[4]);
		}

		public float getTranslationX() {
			return mReusableMatrixArray[2];
		}

		public float getTranslationY() {
			return mReusableMatrixArray[5];
		}

		/**
		 * Angle taken from the y column. At 30° the ratio 0.5 / 0.866 gives 30. At 150° the ratio
		 * gives -30, and the negative-scaleY branch adds 180 to give 150.
		 */
		public double getRotation1() {
			float skewY = mReusableMatrixArray[3];
			float scaleY = mReusableMatrixArray[4];
			double rotation = Math.toDegrees(Math.atan(skewY / scaleY));
			if (scaleY >= 0) {
				return (rotation + 360) % 360;
			} else {
				return rotation + 180;
			}
		}

		/**
		 * Same angle, derived from the x column using the negated value 1 over value 0.
		 */
		public double getRotation2() {
			float skewX = -mReusableMatrixArray[1];
			float scaleX = mReusableMatrixArray[0];
			double rotation = Math.toDegrees(Math.atan(skewX / scaleX));
			if (scaleX >= 0) {
				return (rotation + 360) % 360;
			} else {
				return rotation + 180;
			}
		}
	}

}
