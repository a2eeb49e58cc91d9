package brabenia.wherami.dataapi.language;

/**
 * 监听语言变化的监听器
 */
public interface NewLanchangeObserver {
	/**
	 * onLanChanged
	 * @param lan 新的语言代码
	 */
	void onLanChanged(String lan);
}
