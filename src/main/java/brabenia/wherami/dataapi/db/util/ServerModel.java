package brabenia.wherami.dataapi.db.util;

/**
 * Model identified by an id of type T.
 *
 * @param <T>
 */
public abstract class ServerModel<T> extends Model {
	public abstract T getId();
	public abstract void setId(T id);
}
