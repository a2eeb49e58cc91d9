/*
 * Checked exception that carries either a fixed ExceptionType, whose constants hold English,
 * simplified-Chinese and traditional-Chinese messages, or three free-text messages in the same
 * three languages.
 */
package brabenia.wherami.dataapi.exeption;

public class WheramiExeption extends Exception {
	private static final long serialVersionUID = -7123872239428731809L;

	public enum ExceptionType {
		UNKNOWN("unknown error", "未知错误", "未知錯誤"),
		NETWORK("Network connection error",	"网络连接错误", "網絡連接錯誤");
		private String enMsg;
		private String cnMsg;
		private String hkMsg;

		ExceptionType(String enMsg, String cnMsg, String hkMsg) {
			this.enMsg = enMsg;
			this.cnMsg = cnMsg;
			this.hkMsg = hkMsg;
		}

		public String getEnMsg() {
			return this.enMsg;
		}

		public String getCnMsg() {
			return this.cnMsg;
		}

		public String getHkMsg() {
			return this.hkMsg;
		}
	}

	/**
	 * Stays null when the three-string constructor is used; with the type constructor, the three
	 * message fields keep their empty-string defaults.
	 */
	private ExceptionType mType = null;

	private String mCnMsg = "";
	private String mEnMsg = "";
	private String mHKMsg = "";

	public WheramiExeption(String msgEn, String msgCn, String msgHK) {
		mEnMsg = msgEn;
		mCnMsg = msgCn;
		mHKMsg = msgHK;
	}

	public WheramiExeption(ExceptionType type) {
		mType = type;
	}
}
