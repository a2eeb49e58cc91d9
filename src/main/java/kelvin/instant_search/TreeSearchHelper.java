/*
 * Keeps one query's cursor in the tree: the node reached, the number of matched characters and the
 * position inside that node's edge. search compares each new query with the previous one and then
 * appends, truncates or restarts from the root. A match returns the data under the cursor's node,
 * read from its left-most leaf to its right-most leaf and cached per node when a cache is given.
 * In strict mode an unmatched character returns the shared empty set; in fuzzy mode the results
 * for the matched prefix are returned.
 */
package kelvin.instant_search;

import android.util.Log;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class TreeSearchHelper<D> implements SearchHelper<D> {

    /**
     * Finished set with no data, shared by every helper for failed strict searches.
     */
    private static final DynamicResultSet EMPTY_RESULT_SET = new TreeDynamicResultSet(null, null);
    /**
     * Because this is static, cache look-ups are serialized across all helper instances.
     */
    private static final ReentrantLock GETTING_RESULT_LOCK = new ReentrantLock();

    /**
     * Null turns caching off.
     */
    private final Map<Node, TreeDynamicResultSet> CACHED_RESULTS;
    private Node root;
    private boolean caseSensitive;
    private boolean allowFuzzy;

    /**
     * Node whose edge holds the last matched character, or the root when nothing has matched.
     */
    private Node nearMatchingNode;
    /**
     * Never more than the length of currStr.
     */
    private int matchedLen;
    private int currEdgeIndex;
    private int currEdgeLen;
    private String currStr;

    public TreeSearchHelper(final Node rootNode, final Map<Node, TreeDynamicResultSet> cachedResults, final boolean caseSensitive, final boolean allowFuzzy) {
        CACHED_RESULTS = cachedResults;
        root = rootNode;
        this.caseSensitive = caseSensitive;
        this.allowFuzzy = allowFuzzy;
        clear();
    }

    @Override
    public void clear() {
        nearMatchingNode = root;
        currStr = "";
        matchedLen = 0;
        currEdgeIndex = 0;
        currEdgeLen = 0;

    }

    /**
     * Each step follows the smallest-character child, and a node with no children is cast to
     * LeafNode.
     */
    private LeafNode<D> getLeftMostLeafNode() {
        Node mostLeft = nearMatchingNode;
        while (mostLeft.CHILDS.size() > 0) {
            mostLeft = mostLeft.CHILDS.firstEntry().getValue();
        }
        return (LeafNode<D>) mostLeft;
    }

    private LeafNode<D> getRightMostLeafNode() {
        Node mostRight = nearMatchingNode;
        while (mostRight.CHILDS.size() > 0) {
            mostRight = mostRight.CHILDS.lastEntry().getValue();
        }
        return (LeafNode<D>) mostRight;
    }

    private TreeDynamicResultSet<D> createTreeResultSet() {
        final LeafNode<D> mostLeft = getLeftMostLeafNode();
        final LeafNode<D> mostRight = getRightMostLeafNode();
        return new TreeDynamicResultSet<>(mostLeft, mostRight);
    }

    private TreeDynamicResultSet<D> getTreeResultSet() {
        if (CACHED_RESULTS == null) {
            return createTreeResultSet();
        } else {
            // Look-up and insert run under one lock, so two searches at the same node share one
            // set instead of each starting a processor thread.
            synchronized (GETTING_RESULT_LOCK) {
                TreeDynamicResultSet<D> result = CACHED_RESULTS.get(nearMatchingNode);
                if (result == null) {
                    result = createTreeResultSet();
                    CACHED_RESULTS.put(nearMatchingNode, result);
                }
                return result;
            }
        }
    }

    @Override
    public DynamicResultSet<D> searchAll() {
        clear();
        return getTreeResultSet();
    }

    /**
     * Advances the cursor by c only while the whole query so far has matched; after a miss,
     * characters only extend currStr. The root's edge length is 0, so the first character always
     * goes through the child lookup.
     */
    private boolean next(final char c) {
        final int currStrLen = currStr.length();
        boolean isMatch = false;
        if (matchedLen == currStrLen) {
            if (currEdgeIndex == currEdgeLen) {
                final Node node = nearMatchingNode.CHILDS.get(c);
                if (node != null) {
                    matchedLen++;
                    // The child was found under c, so c counts as its first matched character.
                    currEdgeIndex = 1;
                    nearMatchingNode = node;
                    currEdgeLen = nearMatchingNode.end - nearMatchingNode.start;
                    isMatch = true;
                }
            } else if (currEdgeIndex < currEdgeLen) {
                if (nearMatchingNode.charAt(currEdgeIndex) == c) {
                    matchedLen++;
                    currEdgeIndex++;
                    isMatch = true;
                }
            } else {
                throw new IllegalStateException();
            }
        } else if (matchedLen > currStrLen) {
            throw new IllegalStateException();
        }
        currStr += c;
        return isMatch;
    }

    /**
     * For example, with currStr "cat": "cats" appends "s", "ca" truncates 1 character, "cat"
     * reuses the cursor, and "cart" differs at index 2 and restarts from the root.
     */
    public DynamicResultSet<D> search(String s) {
        Log.e("kelvin_t", "search " + s);
        if (!caseSensitive) {
            // US locale rules keep the lowercasing independent of the device locale.
            s = s.toLowerCase(Locale.US);
        }

        final int sLen = s.length();
        final int currStrLen = currStr.length();
        if (sLen > currStrLen) {
            for (int i = 0; i < currStrLen; i++) {
                if (s.charAt(i) != currStr.charAt(i)) {
                    return searchAppend(s, true);
                }
            }
            return searchAppend(s.substring(currStrLen));
        } else if (sLen < currStrLen) {
            for (int i = 0; i < sLen; i++) {
                if (s.charAt(i) != currStr.charAt(i)) {
                    return searchAppend(s, true);
                }
            }
            return truncate(currStrLen - sLen);
        } else {
            for (int i = 0; i < sLen; i++) {
                if (s.charAt(i) != currStr.charAt(i)) {
                    return searchAppend(s, true);
                }
            }
            // Same query, same position: the cached set is reused, or the empty set if part of
            // the query never matched.
            return matchedLen < sLen && !allowFuzzy ? EMPTY_RESULT_SET : getTreeResultSet();
        }
    }

    /**
     * At the first miss, the rest of s is added to currStr unmatched, so currStr stays equal to
     * the full query.
     */
    private DynamicResultSet<D> searchAppend(String s, boolean reset) {
        final int sLen = s.length();
        // search passes only non-empty text here: either an extra tail or a query that differs
        // somewhere.
        if (sLen == 0) {
            throw new IllegalStateException();
        }
        if (reset) {
            clear();
        }

        for (int i = 0; i < sLen; i++) {
            if (next(s.charAt(i))) {
                continue;
            }

            currStr += s.substring(i + 1);
            if (allowFuzzy) {
                break;
            } else {
                return EMPTY_RESULT_SET;
            }
        }

        return getTreeResultSet();
    }

    /**
     * removedLen is the number of characters removed and must be at least 1.
     */
    public DynamicResultSet<D> truncate(final int removedLen) {
        if (removedLen < 1) {
            throw new IllegalStateException();
        }

        DynamicResultSet<D> result;
        final int currStrLen = currStr.length();
        // For example, a 5-character query with 2 removed gives 3.
        final int currPossibleLen = currStrLen - removedLen;
        // An unmatched character still remains in the query, so there are no results unless
        // fuzzy mode returns the matched prefix.
        if (matchedLen < currPossibleLen) {
            result = allowFuzzy ? getTreeResultSet() : EMPTY_RESULT_SET;
        } else if (matchedLen == currPossibleLen) {
            result = getTreeResultSet();
        } else {
            // Unmatched characters cost no cursor moves; for example, "abcxy" with 3 matched and 3
            // removed gives unmatchedLen 2 and remainingBackLen 1.
            final int unmatchedLen = currStrLen - matchedLen;
            int remainingBackLen = removedLen - unmatchedLen;
            // Step back along the matched edges until enough characters are removed
            while (remainingBackLen > 0 && nearMatchingNode != root) {
                // Stay on this edge if it has more matched characters than remain; otherwise leave
                // it whole and resume at the end of the parent's edge. The loop stops at the root.
                if (currEdgeIndex > remainingBackLen) {
                    currEdgeIndex -= remainingBackLen;
                    remainingBackLen = 0;
                } else {
                    remainingBackLen -= currEdgeIndex;
                    nearMatchingNode = nearMatchingNode.parent;
                    currEdgeLen = nearMatchingNode.end - nearMatchingNode.start;
                    currEdgeIndex = currEdgeLen;
                }
            }
            matchedLen = currPossibleLen;
            result = getTreeResultSet();
        }

        currStr = currStr.substring(0, currPossibleLen);
        return result;
    }

    /**
     * Continues from the current cursor; unlike search, it does not lowercase s.
     */
    public DynamicResultSet<D> searchAppend(final String s) {
        return searchAppend(s, false);
    }
}
