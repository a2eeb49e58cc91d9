/*
 * Builds a generalized suffix tree over the added strings for instant substring search. Each
 * string gets a terminator character, and every suffix is inserted, ending in a leaf that records
 * the string's id. Insertion follows suffix links and skips characters already known to match,
 * splitting an edge where a new suffix diverges. Each addStrings call after the first copies the
 * tree breadth-first and extends the copy. It then threads all leaves into a lexicographic doubly
 * linked list, so the ids under any node can be read by walking from its leftmost to its rightmost
 * leaf.
 */
package kelvin.instant_search;

import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.WeakHashMap;

import brabenia.wherami.common.request.ProgressListener;
import brabenia.wherami.dataapi.utils.Tag;

public class InstanceSearchM<D> implements InstantSearch<D> {
    private Node root;
    /**
     * Depth counter used only by the tree printer.
     */
    private int testDepth = -1;

    /**
     * Appended to every string so no suffix is a proper prefix of another, which makes each suffix
     * end at a leaf.
     */
    private static final char uniqueTail = (char) 3;

    private final boolean CASE_SENSITIVE;
    private final boolean ALLOW_CACHED;
    /**
     * Weak keys let entries vanish once their nodes are unreachable; this is null when caching is
     * off. It is replaced on each clone, so results cached for an old tree never serve the new
     * one.
     */
    private Map<Node, TreeDynamicResultSet> cachedResults;


    public InstanceSearchM(boolean allowCacheResults, boolean caseSensitive) {
        this.CASE_SENSITIVE = caseSensitive;
        this.ALLOW_CACHED = allowCacheResults;
        createCachedResultsContainer();
    }

    @Override
    public void removeIds(ArrayList<D> ids) {
    }

    /**
     * Where a suffix's match ended: partway along an edge, at an internal node, at the root, or at
     * an existing leaf, which means the suffix is already present.
     */
    private enum Location {
        ON_EDGE,
        INTERNAL_NODE,
        ROOT,
        LEAF_NODE
    }

    /**
     * 將散落的LeafNode連結在一起，順序按照字典順序
     */
    private void linkLeafNode(Node parent, Carrier<LeafNode<D>> sibling) {
        TreeMap<Character, Node> childs = parent.CHILDS;

        if (childs.size() > 0) {
            for (Node node : childs.values()) {
                linkLeafNode(node, sibling);
            }
        } else {
            LeafNode leafNode = (LeafNode) parent;

            leafNode.next = null;
            leafNode.prev = sibling.obj;

            if (sibling.obj != null) {
                sibling.obj.next = leafNode;
            }

            sibling.obj = leafNode;
        }
    }

    /**
     * 若允許快取，每次建樹時重新產生新容器
     */
    private void createCachedResultsContainer() {
        if (ALLOW_CACHED) {
            cachedResults = Collections.synchronizedMap(new WeakHashMap<Node, TreeDynamicResultSet>());
        }
    }

    /**
     * Copies the tree level by level: each pass clones the children of the current internal nodes
     * and queues the internal children for the next pass. Old-to-new pairs are recorded so parent
     * and link pointers can be rewired to the copies.
     */
    private Node cloneTree() {
        createCachedResultsContainer(); // 建立新的容器

        ArrayList<Node> nextNoLeafs = new ArrayList<>();
        ArrayList<Node> noLeafs = new ArrayList<>(); // 包含root

        noLeafs.add(root);

        Node cloneRoot = Node.createRootNode();
        Map<Node, Node> mappings = new HashMap<>(); // 上一層-clone
        mappings.put(root, cloneRoot);

        while (noLeafs.size() > 0) {
            for (Node oldNoLeaf : noLeafs) {
                Map<Character, Node> childs = oldNoLeaf.CHILDS;
                Node cloneNoLeaf = mappings.get(oldNoLeaf);

                // 第一次遍歷，建立架構
                for (Map.Entry<Character, Node> entry : childs.entrySet()) {
                    Node oldChild = entry.getValue();
                    Node newChild;

                    if (oldChild.CHILDS.size() > 0) { // 非葉節點
                        newChild = new Node(oldChild);
                        nextNoLeafs.add(oldChild);
                    } else {
                        newChild = new LeafNode((LeafNode) oldChild);
                    }

                    cloneNoLeaf.CHILDS.put(entry.getKey(), newChild);
                    newChild.parent = cloneNoLeaf;

                    mappings.put(oldChild, newChild);
                }

                // 第二次遍歷，連接
                for (Map.Entry<Character, Node> entry : childs.entrySet()) {
                    Node oldChild = entry.getValue();

                    if (oldChild.link != null) {
                        Node cloneChild = mappings.get(oldChild);
                        cloneChild.link = mappings.get(oldChild.link);
                    }
                }
            }

            noLeafs = nextNoLeafs;
            nextNoLeafs = new ArrayList<>();
        }

        // Links may point to nodes cloned later, so they are resolved once every node is cloned.
        for (Map.Entry<Node, Node> entry : mappings.entrySet()) {
            if (entry.getKey().link != null) {
                entry.getValue().link = mappings.get(entry.getKey().link);
            }
        }

        return cloneRoot;
    }

    /**
     * Inserts every suffix of every string, pairing ids with strings by index. Each round resumes
     * from where the previous suffix stopped, via traceNode's link, its parent's link, or the
     * root, then skips known characters before comparing. Example: after "abc" is in, adding "bc"
     * finds "bc" plus the terminator already present, so that leaf just gains the new id.
     */
    @Override
    public void addStrings(ArrayList<String> strings, ArrayList<D> idArray, @Nullable ProgressListener progressListener) {
        // Both lists must have the same size.
        if (strings.size() != idArray.size()) {
            throw new IllegalStateException();
        }

        // An empty batch leaves the current tree and cache untouched.
        if (idArray.size() == 0) {
            return;
        }

        // create/expand
        if (root == null) {
            root = Node.createRootNode();
        } else {
            // All structural edits below apply to the copy reached from the new root.
            root = cloneTree(); // !! expand and clone the current tree
        }

        for (int i = 0; i < strings.size(); i++) {
            // Lower-casing with Locale.US gives locale-independent results; with the terminator,
            // "Ab" becomes a three-character string.
            String curr = CASE_SENSITIVE ? strings.get(i) : strings.get(i).toLowerCase(Locale.US);
            final String nowString = curr + uniqueTail;

            final int strLen = nowString.length();
            final D id = idArray.get(i);

            /* initialization */
            Node traceNode = null, commonParent;
            // nodeStartPos counts characters of the current suffix already matched; nodeCharOffset
            // counts characters still to skip, or the position reached within the current edge;
            // nextStartPos is the matched count to resume with.
            int nodeStartPos = 0, nodeCharOffset, nextStartPos;
            /* initialization - end */

            for (int startPos = 0; startPos < strLen; startPos++) {
                if (traceNode == null) { // 從root開始
                    commonParent = root;
                    nodeCharOffset = 0;
                    nextStartPos = 0;
                } else { // 從上一次停留的節點開始
                    // Following a link keeps the matched count, since the linked node spells the
                    // same characters minus the first.
                    if (traceNode.link != null) { // 若已存在traceNode的link node，則直接用後者起始
                        commonParent = traceNode.link;
                        nextStartPos = nodeStartPos; // keep
                        nodeCharOffset = 0;
                    } else {
                        if (traceNode.parent == root) { // TODO: check the correctness of the algorithm
                            commonParent = root;
                            // With no link available, the whole matched prefix is walked again
                            // from the root by edge lengths.
                            nodeCharOffset = nodeStartPos;
                            nextStartPos = 0;
                        } else {
                            if (traceNode.parent.link != null) {
                                commonParent = traceNode.parent.link;
                                // The parent's link covers all but the traced node's own edge,
                                // whose length is skipped from there.
                                nodeCharOffset = traceNode.end - traceNode.start;
                                nextStartPos = nodeStartPos - nodeCharOffset; // keep prefix word
                            } else { // otherwise, start the search from root
                                commonParent = root;
                                nodeCharOffset = nodeStartPos;
                                nextStartPos = 0;
                            }
                        }
                    }
                }

                Location location = Location.ON_EDGE;
                boolean stoppedOnEdge = false;

                // Characters here are known to exist already, so only the first character of each
                // edge is checked. A stop inside an edge sets stoppedOnEdge, so the node created by
                // the split receives the pending link.
                if (nodeCharOffset > 0) { // 加速路由
                    int nodeWordLen;

                    // Skip/count descent: each edge is chosen by one character and jumped over
                    // whole while it is shorter than the remaining skip. Example: a skip of 5 over
                    // edges of length 2 then 4 passes the first, leaving 3, and stops 3 characters
                    // into the second.
                    while (true) { // 左 -> 右 (first must exists)
                        char firstChar = nowString.charAt(nodeStartPos - nodeCharOffset + startPos);
                        commonParent = commonParent.CHILDS.get(firstChar);

                        nodeWordLen = commonParent.end - commonParent.start;

                        if (nodeWordLen < nodeCharOffset) {
                            nodeCharOffset -= nodeWordLen;
                        } else {
                            if (nodeWordLen != nodeCharOffset) {
                                stoppedOnEdge = true; // 停在邊上，稍後補上連結
                            } else {
                                nodeCharOffset -= nodeWordLen;
                                // Landing exactly on a node supplies the suffix link for the
                                // previous round's node.
                                traceNode.link = commonParent; // 增加連結
                            }

                            break;
                        }
                    }
                } else {
                    // No skip is needed, so resume with the kept matched count.
                    nodeStartPos = nextStartPos;
                }

                // Position of the first character of the suffix not yet compared.
                int endPos = startPos + nodeStartPos;

                if (endPos == strLen) { // 相同字串
                    // Every character is already matched, so the suffix exists.
                    location = commonParent.CHILDS.size() == 0 ? Location.LEAF_NODE : Location.INTERNAL_NODE;
                } else {
                    for (; endPos < strLen; endPos++) {
                        if (nodeCharOffset == 0) {
                            Node childNode = commonParent.CHILDS.get(nowString.charAt(endPos));

                            if (childNode == null) { // without common child
                                // No child starts with this character, so the new leaf hangs off
                                // this node.
                                location = commonParent == root ? Location.ROOT : (commonParent.CHILDS.size() == 0 ? Location.LEAF_NODE : Location.INTERNAL_NODE);
                                break;
                            }

                            if (childNode.charAt(nodeCharOffset) != nowString.charAt(endPos)) {
                                location = commonParent == root ? Location.ROOT : Location.INTERNAL_NODE;
                                break;
                            }

                            // Enter the child; its first character matched through the map key, so
                            // the edge position becomes 1.
                            nodeStartPos++;
                            commonParent = childNode;
                            nodeCharOffset = 1;
                        } else {
                            if (commonParent.charAt(nodeCharOffset) != nowString.charAt(endPos)) {
                                // A mismatch inside an edge leaves location as ON_EDGE, so the
                                // edge is split below.
                                break; // 停在邊上
                            }

                            nodeCharOffset++;
                            nodeStartPos++;
                        }

                        // At the edge's end, either the suffix is complete or the next character
                        // picks a child.
                        if (commonParent.start + nodeCharOffset == commonParent.end) { // 到端點了
                            if (endPos == strLen - 1) { // 相同字串
                                location = commonParent.CHILDS.size() == 0 ? Location.LEAF_NODE : Location.INTERNAL_NODE;
                                break;
                            }

                            nodeCharOffset = 0; // switch to the next child
                        }
                    }
                }

                // An identical suffix already ends at this leaf, as when the same string is added
                // twice, so only the id is recorded.
                if (location == Location.LEAF_NODE) {
                    ((LeafNode) commonParent).REF_DATA.add(id); // 新增子字串
                } else {
                    // New leaf for the unmatched remainder, keyed under its first character.
                    LeafNode newLeaf = new LeafNode(startPos, nowString, endPos);

                    newLeaf.REF_DATA.add(id); // 新增屬性類別

                    char leafChar = nowString.charAt(endPos);

                    switch (location) {
                        case ROOT:
                        case INTERNAL_NODE:
                            commonParent.CHILDS.put(leafChar, newLeaf);
                            newLeaf.parent = commonParent;
                            break;
                        case ON_EDGE:
                            // Split example: an edge "abc" plus terminator, matched for two
                            // characters and then mismatched at x, gives a new node "ab". That
                            // node holds the old node, which now starts at "c", and the new leaf
                            // under 'x'.
                            int newNodeEndPos = commonParent.start + nodeCharOffset;

                            Node prev = commonParent.parent;
                            // Both the first character and the split character must be read before
                            // start moves at the position update.
                            char firstChar = commonParent.charAt(0); // must not be null

                            Node newNode = new Node(commonParent.strRef, commonParent.start, newNodeEndPos);

                            // 1. remove（只更新children list）/division
                            prev.CHILDS.remove(firstChar);
                            newNode.CHILDS.put(commonParent.charAt(nodeCharOffset), commonParent); // must not be null

                            // 2. update positions
                            commonParent.start = newNodeEndPos;
                            commonParent.parent = newNode;

                            // 3. update links
                            prev.CHILDS.put(firstChar, newNode);
                            newNode.parent = prev;

                            // 4. graft
                            newNode.CHILDS.put(leafChar, newLeaf);
                            newLeaf.parent = newNode;

                            // The node left unlinked by the skip/count descent now points at the
                            // split node.
                            if (stoppedOnEdge) { // 有尚未產生的連結
                                traceNode.link = newNode;
                            }

                            // The split node becomes the trace point for the next suffix.
                            commonParent = newNode;
                            break;
                        default:
                            throw new IllegalStateException();
                    }
                }

                // A leaf added at the root matched nothing, so the next suffix starts over from
                // the root.
                if (location == Location.ROOT) {
                    traceNode = null;
                    nodeStartPos = 0;
                } else {
                    // The next suffix is one character shorter at the front, so one fewer
                    // character counts as matched.
                    nodeStartPos = Math.max(0, nodeStartPos - 1); // 下次少一個字元開始遍歷
                    traceNode = commonParent;
                }
            }

            if (progressListener != null) {
                // Reports the share of strings handled before this one: with four strings, 0,
                // 0.25, 0.5, then 0.75.
                progressListener.onProgress((float) i / strings.size());
            }
        }

        // Leaves are threaded only after all insertions, since splits and new leaves change their
        // order.
        linkLeafNode(root, new Carrier<LeafNode<D>>());

        testCorrectnessAfterLinking("k");
    }

    // 驗證迭代的正確性！
    private int testCorrectnessAfterLinking(String str) {
        // Follows str down from the root, then counts distinct ids on the leaf chain from the
        // leftmost to the rightmost leaf under the reached point; returns -1 when str has no path.
        // A HashSet is needed because one string's id sits in a leaf for every suffix that
        // contains str.
        Set<D> collectedIds = new HashSet<>();

        Node curr = root;
        int offset = 0;
        char c;

        for (int i = 0; i < str.length(); i++) {
            c = str.charAt(i);

            // While still inside the current edge, compare its next character; otherwise step to
            // the child keyed by c, whose first character matches by key.
            if (offset < curr.end - curr.start) {
                if (curr.charAt(offset) != c) {
                    return -1;
                }

                offset++;
            } else {
                if ((curr = curr.CHILDS.get(c)) == null) {
                    return -1; // 沒結果
                }

                offset = 1;
            }
        }

        // The leftmost and rightmost leaves bound the contiguous run of leaves in this subtree.
        Node leafLeft = curr;

        while (leafLeft.CHILDS.size() > 0) {
            leafLeft = leafLeft.CHILDS.firstEntry().getValue();
        }

        Node leafRight = curr;

        while (leafRight.CHILDS.size() > 0) {
            leafRight = leafRight.CHILDS.lastEntry().getValue();
        }

        LeafNode leftBound = (LeafNode) leafLeft;
        LeafNode rightBound = (LeafNode) leafRight;

        while (leftBound != rightBound.next) {
            for (Object datum : leftBound.REF_DATA) {
                collectedIds.add((D) datum);
            }

            leftBound = leftBound.next;
        }

        return collectedIds.size();
    }

    /**
     * Logs every root-to-leaf path with the ids stored at its leaf.
     */
    private void displaySuffixWithIds() {
        final StringBuilder builder = new StringBuilder();

        builder.append(">>>>>>>>>>>>>>>>>\n");
        displaySuffixWithIdsInternal(root, new Stack<String>(), builder);
        builder.append(">>>>>>>>>>>>>>>>>");

        Log.e(Tag.INSTANT_SEARCH.getTag(), builder.toString());
    }

    private void displaySuffixWithIdsInternal(Node parent, Stack<String> parentConstraints, StringBuilder builder) {
        if (parent != root) {
            // Each edge label is pushed on entry and popped when its subtree is done.
            parentConstraints.push(parent.strRef.substring(parent.start, parent.end));
        }

        if (parent.CHILDS.size() == 0) {
            // leaf
            StringBuilder groupBuilder = new StringBuilder();
            Iterator<?> iterator;

            for (String item : parentConstraints) {
                groupBuilder.append(item);
            }

            parentConstraints.pop(); // delete itself

            groupBuilder.append(": ");

            iterator = ((LeafNode) parent).REF_DATA.iterator();

            boolean first = true;

            while (iterator.hasNext()) {
                if (first) {
                    first = false;
                } else {
                    groupBuilder.append(", ");
                }

                groupBuilder.append(iterator.next().toString());
            }

            builder.append(groupBuilder.toString());
            builder.append('\n');
        } else {
            Iterator<Node> iterator = parent.CHILDS.values().iterator();

            while (iterator.hasNext()) {
                displaySuffixWithIdsInternal(iterator.next(), parentConstraints, builder);
            }

            // The root pushes nothing, so it must not pop.
            if (parentConstraints.size() > 0) {
                parentConstraints.pop();
            }
        }
    }

    private void displayTree() {
        displayTreeOf(root);
    }

    private void displayTreeOf(Node parent) {
        final StringBuilder builder = new StringBuilder();

        builder.append("!------------\n");
        // Reset so children of the root print at depth 0.
        testDepth = -1; // init
        displayTreeByPreorderTraversal(parent, builder);
        builder.append("------------!");

        Log.e(Tag.INSTANT_SEARCH.getTag(), builder.toString());
    }

    /**
     * Prints each node indented by its depth, and each leaf with its start position and ids.
     */
    private void displayTreeByPreorderTraversal(Node node, StringBuilder builder) {
        if (node != root) {
            builder.append('|');

            testDepth++;
            for (int i = 0; i < testDepth; i++) {
                builder.append('|');
            }

            builder.append('-');
            builder.append(node.getLabel());
        }

        int childCount = node.CHILDS.size();

        if (childCount > 0) {
            if (node != root) {
                builder.append('\n');
            }

            Iterator<Node> iterator = node.CHILDS.values().iterator();

            while (iterator.hasNext()) {
                displayTreeByPreorderTraversal(iterator.next(), builder);
            }
        } else { // leaf
            if (node != root) {
                LeafNode leafNode = (LeafNode) node;

                builder.append(": ");

                builder.append(leafNode.getStartPos());
                builder.append('{');

                Iterator<?> iterator = leafNode.REF_DATA.iterator();
                boolean first = true;

                while (iterator.hasNext()) {
                    if (first) {
                        first = false;
                    } else {
                        builder.append(",");
                    }

                    builder.append(iterator.next().toString());
                }
                builder.append('}');
                builder.append('\n');
            }
        }

        // Undo this node's depth step on the way out.
        testDepth--;
    }

    @Override
    public TreeSearchHelper createSearchHelper(boolean allowFuzzy) {
        // Searching requires at least one added string.
        if (root.CHILDS.size() == 0) {
            throw new IllegalStateException();
        }

        // cachedResults is null when caching was disabled.
        return new TreeSearchHelper(root, cachedResults, CASE_SENSITIVE, allowFuzzy);
    }
}
