/*
 * Collects module configs by name and writes them as the modules array of mdm.json in a base
 * directory.
 */
package com.normevio.build.aline;

import com.normevio.org.json.JSONArray;
import com.normevio.org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MdmConfig extends HashMap<String, MdmModuleConfig> {
  private static final String MDM_JSON_FILENAME = "mdm.json";
  private static final String MODULES_KEY = "modules";

  private final JSONObject _mdm;
  private final Map<String, MdmModuleConfig> _modules = new HashMap<>();
  private File _baseDir;

  public MdmConfig(File mdmBaseDir) {
    // an existing mdm.json is not loaded
    _mdm = new JSONObject();
    _baseDir = mdmBaseDir;
  }

  /**
   * The first config added under a name wins, and later ones with the same name are ignored.
   */
  public void add(MdmModuleConfig module) {
    if (!_modules.containsKey(module.getModuleName())) {
      _modules.put(module.getModuleName(), module);
    }
  }

  public void write() throws IOException {
    FileWriter writer = null;

    try {
      writer = new FileWriter(new File(_baseDir, MDM_JSON_FILENAME));
      JSONArray modules = new JSONArray();
      // Order follows the HashMap, not the order of adding, and each entry carries paths relative
      // to the base directory.
      for (MdmModuleConfig module : _modules.values()) {
        modules.put(module.getBaseDirRelativeJsonObject());
      }
      _mdm.put(MODULES_KEY, modules);
      _mdm.write(writer);
    } finally {
      if (writer != null) writer.close();
    }
  }
}
