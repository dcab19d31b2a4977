package com.normevio.build.util;

import java.net.URI;
import java.util.Arrays;

public class PathPrefixTree
{
    private PathPrefixTreeNode _root;

    public PathPrefixTree()
    {
        _root = new PathPrefixTreeNode(null, "");
    }

    public PathPrefixTreeNode insert(URI packagePath)
    {
        String path = packagePath.getPath();
        String[] split = path.split("/");
        int i = 0;

        // Leading empty segments from the leading slash are skipped; a path of only slashes or an
        // empty path leaves no segment and ends at the root.
        while (i < split.length && "".equals(split[i]))
        {
            ++i;
        }

        // Each inserted path increments the counts of the root and of every node along it.
        return _root.insert(Arrays.asList(split).subList(i, split.length));
    }

    public PathPrefixTreeNode findFirstBranch()
    {
        return _root.findFirstBranch();
    }

    @Override
    public String toString()
    {
        StringBuffer retval = new StringBuffer();
        _root.printTree(retval);
        return retval.toString();
    }
}
