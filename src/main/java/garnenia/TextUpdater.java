package garnenia;

/**
 * Single-method callback; implementers receive the new text as s.
 */
public interface TextUpdater {
    void updateText(String s);
}
