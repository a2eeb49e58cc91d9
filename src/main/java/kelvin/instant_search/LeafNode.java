/*
 * Leaf node whose edge label runs from start to the end of the referenced string and which holds
 * the set of data attached to that leaf. Leaves are chained through next and prev, and
 * TreeDynamicResultSet walks that chain from a left-most leaf to a right-most one.
 */
package kelvin.instant_search;

import java.util.HashSet;

@SuppressWarnings("UnusedDeclaration")
class LeafNode<D> extends Node {

    private final int startPos;
    final HashSet<D> REF_DATA;

    /**
     * The result set stops its walk once it passes the right-most leaf's next.
     */
    LeafNode<D> next;
    LeafNode<D> prev;

    LeafNode(final int startPos, final String strRef, final int start, final HashSet<D> refData) {
        super(strRef, start, strRef.length());
        this.startPos = startPos;
        // All constructors end here, so REF_DATA is never null.
        if (refData == null) {
            REF_DATA = new HashSet<>();
        } else {
            REF_DATA = refData;
        }
    }

    LeafNode(final int startPos, final String strRef, final int start) {
        this(startPos, strRef, start, null);
    }

    /**
     * The copy shares the string but gets a shallow clone of the data set, so adding data to the
     * copy leaves the original set unchanged.
     */
    LeafNode(final LeafNode<D> node) {
        this(node.startPos, node.strRef, node.start, (HashSet<D>) node.REF_DATA.clone());
    }

    String getLabel() {
        return strRef.substring(start, strRef.length());
    }

    static Node createRootNode() {
        throw new UnsupportedOperationException();
    }

    int getStartPos() {
        return startPos;
    }

    private static final UnmodifiableIterator EMPTY_TARGET_IDS = new UnmodifiableIterator(null) {

        public boolean hasNext() {
            return false;
        }

        public Object next() {
            return null;
        }
    };
}
