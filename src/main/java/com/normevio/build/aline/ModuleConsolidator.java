/*
 * Merges the module directories under one output directory by library set. Each module is renamed
 * to a hash of its library file names and relocated, with combining allowed, into a directory of
 * that name. As a result, modules with the same libraries end up together, and mdm.json then lists
 * them.
 */
package com.normevio.build.aline;

import com.normevio.build.util.FsUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ModuleConsolidator {
  private final File _dfcDir;

  public ModuleConsolidator(File dfcOutputDir) {
    _dfcDir = dfcOutputDir;
  }

  public void consolidate() throws IOException {
    MdmConfig mdmConfig = new MdmConfig(_dfcDir);
    File[] moduleDirs = FsUtils.getDirectories(_dfcDir);

    for (File moduleDir : moduleDirs) {
      MdmModuleConfig moduleConfig = MdmModuleConfig.load(moduleDir);
      String lsh = computeLsh(FsUtils.getFiles(moduleConfig.getLibDir()));
      File computedModuleDir = new File(_dfcDir, lsh);
      moduleConfig.setModuleName(lsh);
      moduleConfig.relocate(computedModuleDir, true);
      mdmConfig.add(moduleConfig);
    }

    mdmConfig.write();
  }

  static String computeLsh(File[] files) {
    List<String> input = new ArrayList<>(files.length*2);
    for (File f : files) {
      String fname = f.getName();
      int underscore = fname.indexOf('_');
      // Drops a prefix ending at an underscore at index 0 to 3, so 2_foo.jar gives foo.jar.
      // Without an underscore, indexOf is -1 and the name stays whole.
      if (underscore < 4) {
        fname = fname.substring(underscore+1);
      }
      input.add(fname);
    }

    return computeLsh(input);
  }

  static String computeLsh(List<String> input) {
    // Sorting makes the result independent of file order; note that it reorders the caller's list.
    Collections.sort(input);
    long lsh = 7917L;
    for (String s : input) {
      long cs = 0;
      char[] c = s.toCharArray();
      for (int i=0; i<c.length; i++) {
        // signed byte is needed
        cs += (byte) c[i];
      }
      lsh += (lsh*31+cs) >> 2;
    }

    lsh = Math.abs(lsh);
    String n = String.valueOf(input.size());
    while (n.length() < 3) {
      n = "0"+n;
    }
    String h = Long.toHexString(lsh);
    while (h.length() < 8) {
      h = "0"+h;
    }
    // The result is the count padded to three digits, a dash, and the first eight hex digits. An
    // empty list keeps 7917, giving 000-00001eed.
    return n + "-" + h.substring(0, 8);
  }
}
