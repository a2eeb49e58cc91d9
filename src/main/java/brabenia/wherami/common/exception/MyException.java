/*
 * Checked exception carrying one message in each of three languages, either given directly or tied
 * to an ExceptionType constant whose getters supply the three texts.
 */
package brabenia.wherami.common.exception;

/**
 * 全局异常
 *
 */
public class MyException extends Exception {


    private static final long serialVersionUID = 187031389951664924L;
    private ExceptionType mType = null;
    private String mCnMsg = "";
    private String mEnMsg = "";
    private String mHkMsg = "";

    /**
     * Each constant stores its English, Chinese and Hong Kong texts, in that constructor order.
     */
    public enum ExceptionType {
        UNKNOWN("unknown error", "未知错误", "未知錯誤");
        private String enMsg;
        private String cnMsg;
        private String hkMsg;

        private ExceptionType(String enMsg, String cnMsg, String hkMsg) {
            this.enMsg = enMsg;
            this.cnMsg = cnMsg;
            this.hkMsg = hkMsg;
        }

        public String getEnMsg() {
            return enMsg;
        }

        public String getCnMsg() {
            return cnMsg;
        }

        public String getHkMsg() {
            return hkMsg;
        }
    }

    public MyException(String enMsg, String cnMsg, String hkMsg) {
        mEnMsg = enMsg;
        mCnMsg = cnMsg;
        mHkMsg = hkMsg;
    }

    /**
     * Only stores the type; the three message fields keep their initial values, and the type's
     * texts are not copied into them.
     */
    public MyException(ExceptionType type) {
        mType = type;
    }

    /**
     * Returns the English text from the three-string constructor, never the Chinese, Hong Kong or
     * type text.
     */
    @Override
    public String getMessage() {
        return mEnMsg;
    }

}
