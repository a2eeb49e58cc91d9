package brabenia.wherami.utils;

import android.graphics.PointF;

import java.io.Serializable;

public class POI implements Serializable {
    private long id;
    private PointF point;
    /**
     * Takes int coordinates but stores them as a float PointF.
     */
    public POI(long id, int x, int y){
        this.id=id;
        this.setPoint(new PointF(x,y));
    }
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
    public PointF getPoint() {
        return point;
    }
    public void setPoint(PointF point) {
        this.point = point;
    }
    @Override
    public String toString(){
        // Example: id 7 at (3,4) gives "7,3.0,4.0".
        return id+","+point.x+","+point.y;
    }
}
