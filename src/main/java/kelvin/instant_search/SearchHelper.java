/*
 * Incremental search session over one query that is extended, cut back or restarted.
 */
package kelvin.instant_search;

public interface SearchHelper<D> {
    void clear();

    DynamicResultSet<D> search(String s);

    DynamicResultSet<D> truncate(int length);

    DynamicResultSet<D> searchAll();

    DynamicResultSet<D> searchAppend(String s);
}
