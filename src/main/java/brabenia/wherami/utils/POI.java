/*
 * A map point with an id that Java serialization can store even though PointF is not Serializable:
 * the id goes through default serialization and the point follows as a presence flag and two
 * floats.
 */
package brabenia.wherami.utils;

import android.graphics.PointF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;

public class POI implements Serializable {
    private long id;
    private PointF point;
    // Only id goes through default serialization; point is written by hand below and stays a
    // plain field, so the Gson form that Pano360Activity returns keeps it.
    private static final ObjectStreamField[] serialPersistentFields = {new ObjectStreamField("id", long.class)};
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
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // The flag lets a null point round-trip as null; readObject must read the flag and the
        // floats in this same order.
        out.writeBoolean(point != null);
        if (point != null) {
            out.writeFloat(point.x);
            out.writeFloat(point.y);
        }
    }
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (in.readBoolean()) {
            float x = in.readFloat();
            float y = in.readFloat();
            point = new PointF(x, y);
        }
    }
    @Override
    public String toString(){
        // Id 7 with point (12, 30) gives "7,12.0,30.0"; a null point throws NullPointerException.
        return id+","+point.x+","+point.y;
    }
}
