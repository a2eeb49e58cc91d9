package garnenia;

/**
 * Single-method callback; implementers rebuild their text for the language code lan.
 */
public interface TextUpdater {
    void updateText(String lan);
}
