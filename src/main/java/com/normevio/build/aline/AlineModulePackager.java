/*
 * Base for module packagers; calculateModuleName names a module from the first branch of a prefix
 * tree of its input URIs.
 */
package com.normevio.build.aline;

import com.normevio.build.util.PathPrefixTree;

import java.net.URI;
import java.util.Properties;

public abstract class AlineModulePackager {
  public abstract void packageModule(Properties props);

  public String calculateModuleName(Iterable<URI> inputUris) {
    PathPrefixTree ppt = new PathPrefixTree();
    for (URI uri : inputUris) {
      ppt.insert(uri);
    }

    return ppt.findFirstBranch().describeBranch();
  }
}
