/*
 * Three position states, in order minimum, intermediate and maximum.
 */
package brabenia.wherami.common.ui.widget.base;

public enum DragViewPosStat {
	MIN_POS, INTERMEDIATE_POS, MAX_POS
}
