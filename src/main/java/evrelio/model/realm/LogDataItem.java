/*
 * Realm-stored log record of one event, keyed by its date and carrying an area, x and y
 * coordinates, options and language, that can render itself as a JSON string.
 */
package evrelio.model.realm;

import com.google.gson.Gson;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class LogDataItem extends RealmObject {

    /**
     * As the primary key, date must be unique among the stored items.
     */
    @PrimaryKey
    private long date;

    private int area;

    private float x;

    private float y;

    private String event;

    private String options;

    private String language;

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getArea() {
        return area;
    }

    public void setArea(int area) {
        this.area = area;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Copies each field through the getters into a new, unmanaged instance before passing it to
     * Gson. A Realm-managed object keeps its values behind its accessors, and Gson reads fields by
     * reflection, so serializing the managed object directly would give default values.
     */
    public String getJSONString() {
        LogDataItem copy = new LogDataItem();
        copy.setDate(getDate());
        copy.setArea(getArea());
        copy.setX(getX());
        copy.setY(getY());
        copy.setEvent(getEvent());
        copy.setOptions(getOptions());
        copy.setLanguage(getLanguage());
        return new Gson().toJson(copy).toString();
    }

}
