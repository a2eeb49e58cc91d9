package brabenia.wherami.dataapi.language;

/**
 * Int-id callback; LanguageController here notifies only NewLanchangeObserver with strings.
 */
public interface LanchangeObserver {
	/**
	 * 语言改变会通知观察者
	 * @param id 语言标识
	 */
	public void onLanChanged(int id);
}
