/*
 * Stand-in for Java-ML's k-d tree (net.sf.javaml.core.kdtree.KDTree), which no registry here serves.
 * A small working k-d tree with the members the app calls (PathFinder's KDTreeNode, demo.FileUtils):
 * insert, nearest and the n nearest, nearest first. A key equal to one already held is kept as its
 * own entry, so every value inserted can be found.
 */
package net.sf.javaml.core.kdtree;

import java.util.Arrays;
import java.util.Comparator;
import java.util.PriorityQueue;

public class KDTree {

    private static final class Node {
        final double[] key;
        final Object value;
        final int order;
        Node left, right;

        Node(double[] key, Object value, int order) {
            this.key = key;
            this.value = value;
            this.order = order;
        }
    }

    private final int k;
    private Node root;
    private int count;

    public KDTree(int k) {
        this.k = k;
    }

    public void insert(double[] key, Object value) {
        Node node = new Node(key.clone(), value, count++);
        if (root == null) {
            root = node;
            return;
        }
        Node parent = root;
        for (int depth = 0; ; depth++) {
            int d = depth % k;
            if (key[d] < parent.key[d]) {
                if (parent.left == null) {
                    parent.left = node;
                    return;
                }
                parent = parent.left;
            } else {
                if (parent.right == null) {
                    parent.right = node;
                    return;
                }
                parent = parent.right;
            }
        }
    }

    /** The value whose key is nearest, or null when the tree is empty. */
    public Object nearest(double[] key) {
        Object[] found = nearest(key, 1);
        return found == null ? null : found[0];
    }

    /**
     * The values of the n keys nearest to key, nearest first (equal distances in insertion order);
     * all of them when the tree holds fewer than n, and null when it holds none.
     */
    public Object[] nearest(final double[] key, int n) {
        if (root == null) {
            return null;
        }
        if (n <= 0) {
            return new Object[0];
        }
        final Comparator<Node> closer = new Comparator<Node>() {
            @Override
            public int compare(Node a, Node b) {
                int c = Double.compare(distance(a.key, key), distance(b.key, key));
                return c != 0 ? c : a.order - b.order;
            }
        };
        // The n best so far, farthest at the head.
        PriorityQueue<Node> best = new PriorityQueue<Node>(Math.max(1, n), new Comparator<Node>() {
            @Override
            public int compare(Node a, Node b) {
                return closer.compare(b, a);
            }
        });
        search(root, key, 0, n, best, closer);
        Node[] nodes = best.toArray(new Node[best.size()]);
        Arrays.sort(nodes, closer);
        Object[] values = new Object[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            values[i] = nodes[i].value;
        }
        return values;
    }

    private void search(Node node, double[] key, int depth, int n, PriorityQueue<Node> best,
                        Comparator<Node> closer) {
        if (node == null) {
            return;
        }
        if (best.size() < n) {
            best.add(node);
        } else if (closer.compare(node, best.peek()) < 0) {
            best.poll();
            best.add(node);
        }
        int d = depth % k;
        double diff = key[d] - node.key[d];
        search(diff < 0 ? node.left : node.right, key, depth + 1, n, best, closer);
        // The other side can hold a nearer key only if the splitting plane is within reach.
        if (best.size() < n || diff * diff <= distance(best.peek().key, key)) {
            search(diff < 0 ? node.right : node.left, key, depth + 1, n, best, closer);
        }
    }

    /** Squared Euclidean distance. */
    private static double distance(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += (a[i] - b[i]) * (a[i] - b[i]);
        }
        return sum;
    }
}
