package brabenia.wherami.dataapi.db.util;

/**
 * Server model that additionally carries a version number.
 *
 * @param <T>
 */
public abstract class ServerManagedModel<T> extends ServerModel<T> {
	/**
	 * The getter returns a boxed Integer, while the setter takes a primitive int.
	 */
	public abstract Integer getVersion();
	public abstract void setVersion(int value);
}
