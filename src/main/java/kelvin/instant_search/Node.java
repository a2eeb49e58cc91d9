/*
 * Tree node whose edge label is the substring start..end of a shared string; its children are kept
 * in a TreeMap keyed by character, ordered first to last.
 */
package kelvin.instant_search;

import java.util.TreeMap;

@SuppressWarnings("UnusedDeclaration")
class Node {

    int start;
    int end;

    final String strRef;
    final TreeMap<Character, Node> CHILDS;
    Node parent;
    Node link;

    Node(final String strRef, final int start, final int end) {
        CHILDS = new TreeMap<>();
        this.strRef = strRef;
        this.start = start;
        this.end = end;
    }

    Node(final Node node) {
        this(node.strRef, node.start, node.end);
    }

    /**
     * Index i is counted from the edge start, not from the beginning of the string.
     */
    char charAt(final int i) {
        return strRef.charAt(start + i);
    }

    String getLabel() {
        return strRef.substring(start, end);
    }

    /**
     * The root has no string, and its equal bounds give an edge length of 0.
     */
    static Node createRootNode() {
        return new Node(null, -1, -1);
    }
}
