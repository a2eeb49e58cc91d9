/*
 * Mutable holder that lets recursive calls share one value, such as the last linked leaf.
 */
package kelvin.instant_search;

public class Carrier<T> {
    public T obj;
}
