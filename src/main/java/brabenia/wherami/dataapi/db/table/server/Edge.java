/*
 * Describes one link between two places as a plain data holder whose annotated fields map both to
 * columns of the edges table and to JSON keys of the same name. Each end has an area ID, a region
 * ID and a text point whose sign list names separate float coordinates. The enabled flag is stored
 * as an integer but read and written as a boolean, and the ID and version come through the
 * ServerManagedModel overrides. No setter checks its input, so any string or null is kept as
 * given.
 */
package brabenia.wherami.dataapi.db.table.server;

import java.io.Serializable;

import brabenia.wherami.dataapi.db.util.Column;
import brabenia.wherami.dataapi.db.util.Column.DataType;
import brabenia.wherami.dataapi.db.util.ServerManagedModel;
import brabenia.wherami.dataapi.db.util.Table;
import brabenia.wherami.dataapi.json.Json;
import brabenia.wherami.dataapi.json.JsonParsable;

/**
 * An edge represents a link between two points.
 * edge는 두 장소 간, 이동할 수 있는 방법을 나타냅니다.
 * 예) 계단, 엘리베이터, 에스컬레이터 등...
 *
 */
@Table(name="edges")
@JsonParsable
public class Edge extends ServerManagedModel<Integer> implements Serializable {

    /**
     * Fixed so that the serialized form keeps the same identifier when fields are added or
     * reordered, instead of one computed from the class shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Intended values for the type field; setType does not enforce them.
     */
    public static final String TYPE_STAIR = "stair";
    public static final String TYPE_LIFT = "lift";
    public static final String TYPE_ESCA = "escalator";
    public static final String TYPE_DOOR = "door";

    /**
     * Intended values for obstacleFreePath, which starts as PATH_NORMAL.
     */
    public static final String PATH_NORMAL = "normal";
    public static final String PATH_NORMAL_ONLY = "normal only";
    public static final String PATH_DISABLE_ONLY = "disable only";

    /**
     * Primary key, null until setId is called.
     */
    @Json(key = "_id")
    @Column(name = "_id", type = DataType.INTEGER, pk = true)
    private Integer id;

    @Json(key = "ver")
    @Column(name = "ver", type = DataType.INTEGER)
    private Integer ver;

    /**
     * Points to ID of Area where edge starts
     */
    @Json(key = "fromArea")
    @Column(name = "fromArea", type = DataType.INTEGER)
    private Integer fromArea;

    /**
     * Points to ID of Region where edge starts
     */
    @Json(key = "fromRegion")
    @Column(name = "fromRegion", type = DataType.INTEGER)
    private Integer fromRegion;

    /**
     * The sign list names fromX and fromY, which carry no annotation of their own and so have no
     * column or JSON key.
     */
    @Json(key = "fromPt", sign = {"fromX", "fromY"})
    @Column(name = "fromPt", type = DataType.TEXT, sign = {"fromX", "fromY"})
    private String fromPt;

    private Float fromX, fromY;

    /**
     * Points to ID of Area where edge ends
     */
    @Json(key = "toArea")
    @Column(name = "toArea", type = DataType.INTEGER)
    private Integer toArea;

    /**
     * Points to ID of Region where edge ends
     */
    @Json(key = "toRegion")
    @Column(name = "toRegion", type = DataType.INTEGER)
    private Integer toRegion;

    @Json(key = "toPt", sign = {"toX", "toY"})
    @Column(name = "toPt", type = DataType.TEXT, sign = {"toX", "toY"})
    private String toPt;

    /**
     * Same unannotated arrangement as fromX and fromY, named by the sign list on toPt.
     */
    private Float toX, toY;

    @Json(key = "bidirectional")
    @Column(name = "bidirectional", type = Column.DataType.INTEGER)
    private Integer bidirectional;

    /**
     * A primitive int, so a new Edge starts at 0 and reads as disabled until setEnabled(true) is
     * called.
     */
    @Json(key = "enabled")
    @Column(name = "enabled", type = DataType.INTEGER)
    private int enabled;

    /**
     * Kind of the Edge, one of the TYPE_ constants
     */
    @Json(key = "type")
    @Column(name = "type", type = Column.DataType.TEXT)
    private String type;

    /**
     * One of PATH_NORMAL, PATH_NORMAL_ONLY, PATH_DISABLE_ONLY
     */
    @Json(key = "obstacleFreePath")
    @Column(name = "obstacleFreePath", type = Column.DataType.TEXT)
    private String obstacleFreePath = PATH_NORMAL;


    /**
     * True only when the stored value is exactly 1; a value such as 2 or -1 read from storage
     * counts as disabled.
     */
    public boolean isEnabled() {
        return this.enabled == 1 ? true : false;
    }

    /**
     * Writes only 1 or 0, so values set here always read back as the same boolean.
     */
    public void setEnabled(boolean e) {
        if (e) this.enabled = 1;
        else this.enabled = 0;
    }

    @Override
    public Integer getId() {
        return id;
    }
    @Override
    public void setId(Integer id) { this.id = id; }

    /**
     * Returns null if no version has been set, although setVersion only accepts a primitive.
     */
    @Override
    public Integer getVersion() {
        return this.ver;
    }
    @Override
    public void setVersion(int v) {
        this.ver = v;
    }

    public Integer getFromRegion() {
        return fromRegion;
    }
    public void setFromRegion(Integer fromRegion) {
        this.fromRegion = fromRegion;
    }

    public Integer getFromArea() {
        return fromArea;
    }
    public void setFromArea(Integer fromArea) {
        this.fromArea = fromArea;
    }

    public String getFromPt() {
        return fromPt;
    }
    public void setFromPt(String fromPt) {
        this.fromPt = fromPt;
    }

    public Integer getToArea() {
        return toArea;
    }
    public void setToArea(Integer toArea) {
        this.toArea = toArea;
    }

    public Integer getToRegion() {
        return toRegion;
    }
    public void setToRegion(Integer toRegion) {
        this.toRegion = toRegion;
    }

    public String getToPt() {
        return toPt;
    }
    public void setToPt(String toPt) {
        this.toPt = toPt;
    }

    public Integer getBidirectional() {
        return bidirectional;
    }
    /**
     * Kept as a nullable Integer with no mapping to true or false, so callers must interpret null
     * and other values themselves.
     */
    public void setBidirectional(Integer bidirectional) {
        this.bidirectional = bidirectional;
    }

    public Float getFromX () {
        return this.fromX;
    }

    public void setFromX(Float fromX) {
        this.fromX = fromX;
    }

    public Float getFromY () {
        return this.fromY;
    }

    public void setFromY(Float fromY) {
        this.fromY = fromY;
    }

    public Float getToX () {
        return this.toX;
    }
    public void setToX (Float toX) {
        this.toX = toX;
    }

    public Float getToY () {
        return this.toY;
    }
    public void setToY (Float toY) {
        this.toY = toY;
    }

    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }

    public String getObstacleFreePath() {
        return obstacleFreePath;
    }

    /**
     * Replacing the PATH_NORMAL default with null is allowed and is stored as is.
     */
    public void setObstacleFreePath(String obstacleFreePath) {
        this.obstacleFreePath = obstacleFreePath;
    }
}
