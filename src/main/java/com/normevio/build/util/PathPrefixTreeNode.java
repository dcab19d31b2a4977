/*
 * Node of a segment trie that counts how many inserted paths run through each node. Insertion
 * walks the segment list and creates children on demand. Parent links let a node rebuild its
 * dotted name up to the root, or up to a given ancestor. findFirstBranch walks down a chain of
 * only children, and describeBranch and printTree render nodes for display.
 */
package com.normevio.build.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link PathPrefixTree} helper class
 *
 */
public class PathPrefixTreeNode
{
    /**
     * The path segment for this node; the root is created with an empty value, and getPath stops
     * at it.
     */
    private String _value;
    /**
     * Number of inserted paths that reach this node, whether they end here or go deeper.
     */
    private int _count;
    private PathPrefixTreeNode _parent;
    private Map<String, PathPrefixTreeNode> _children = new HashMap<>();

    protected PathPrefixTreeNode(PathPrefixTreeNode parent, String value)
    {
        this._parent = parent;
        this._value = value;
        this._count = 0;
    }

    protected PathPrefixTreeNode insert(List<String> path)
    {
        // Counted before recursing, so every node along the path goes up, e.g. inserting a/b and
        // a/c leaves root 2, a 2, b 1, c 1.
        ++_count;

        if (path.size() == 0)
        {
            return this;
        }

        String s = path.get(0);
        int n = path.size();

        // An existing child for the segment is reused; otherwise a new one is linked to this node
        // as its parent.
        if (_children.containsKey(s))
        {
            PathPrefixTreeNode child = _children.get(s);
            return child.insert(path.subList(1, n));
        }
        else
        {
            PathPrefixTreeNode node = new PathPrefixTreeNode(this, s);
            _children.put(s, node);

            return node.insert(path.subList(1, n));
        }
    }

    public Map<String, PathPrefixTreeNode> getChildren()
    {
        return _children;
    }

    public String getPath()
    {
        return getPath(null);
    }

    /**
     * Walks up from this node and stops before the terminal node or the root, e.g. for a/b/c with
     * terminal a the result is "b.c".
     */
    public String getPath(PathPrefixTreeNode terminal)
    {
        StringBuilder retval = new StringBuilder();
        PathPrefixTreeNode p = this;

        do
        {
            // Segments are collected from the leaf up to the root, each put in front, e.g. a/b/c
            // gives "a.b.c".
            retval.insert(0, p._value);

            // don't include terminal node
            //
            p = p._parent;

            if ((p == terminal) || p._value.isEmpty())
            {
                break;
            }

            retval.insert(0, ".");
        } while (true);

        return retval.toString();
    }

    /**
     * Follows the single child while there is exactly one and stops at a node with zero or several
     * children, e.g. after inserting a/b/c and a/b/d it returns b.
     */
    public PathPrefixTreeNode findFirstBranch()
    {
        PathPrefixTreeNode pptn = this;

        while (pptn.getChildren().size() == 1)
        {
            pptn = pptn.getChildren().values().iterator().next();
        }

        return pptn;
    }

    /**
     * Renders the value followed by the child names, e.g. "b^[c|d]"; the child order is that of
     * the HashMap key set.
     */
    public String describeBranch()
    {
        StringBuilder retval = new StringBuilder();

        retval.append(_value);
        String delim = "^[";

        for (String child : _children.keySet())
        {
            retval.append(delim);
            delim = "|";
            retval.append(child);
        }

        // The bracket is closed only when at least one child was appended; a leaf gives just its
        // value.
        if (delim.equals("|"))
        {
            retval.append("]");
        }

        return retval.toString();
    }

    public void printTree(StringBuffer retval)
    {
        // An empty root prints nothing; otherwise nodes print pre-order as "path: count; ", with
        // the root shown as ": 2; " in the example above.
        if (_value.isEmpty() && _children.isEmpty())
        {
            return;
        }

        retval.append(toString()).append("; ");

        for (PathPrefixTreeNode node : _children.values())
        {
            node.printTree(retval);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder retval = new StringBuilder();
        retval.append(getPath()).append(": ").append(_count);
        return retval.toString();
    }
}
