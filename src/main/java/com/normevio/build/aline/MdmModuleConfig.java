/*
 * Holds one module's settings as a JSON object: default flags, language and version, a name, and
 * src, bin and lib paths. A config is either built from a directory and language spec or loaded
 * from that directory's module.json. relocate moves the module's directories to a new place,
 * merging into a module already there. write saves module.json with the paths made relative to the
 * base directory, the same form MdmConfig collects.
 */
package com.normevio.build.aline;

import com.normevio.build.common.LanguageSpec;
import com.normevio.build.util.FsUtils;
import com.normevio.build.util.Util;
import com.normevio.org.json.JSONObject;
import com.normevio.org.json.JSONTokener;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

class MdmModuleConfig {
  private static final String MODULE_JSON_FILENAME = "module.json";

  private static final String MODULE_NAME_KEY = "name";
  private static final String LANGUAGE_KEY = "languageCode";
  private static final String LANGUAGE_VERSION_KEY = "languageVersion";
  private static final String SRC_PATH_KEY = "svnSrcPath";
  private static final String LIB_PATH_KEY = "libPath";
  private static final String BIN_PATH_KEY = "binaryPath";

  // default entries: key alone maps to "", otherwise key and value
  private static final Object[] _boilerPlate = new Object[] {
    new Object[] {"intermediatePath"},
    new Object[] {"includeBinaries", true},
    new Object[] {"includeSources", true},
    new Object[] {"enableMetrics", true},
    new Object[] {"includeUnitTest", false},
    new Object[] {"includeLibs", true},
    new Object[] {"includeIntermediate", false},
    new Object[] {"solutionPath"},
    new Object[] {"preUnitTestsScript"},
    new Object[] {"postUnitTestsScript"},
    new Object[] {"unitTestsConfFileLoc"},
    new Object[] {"svnLocations", new Object[] {}}
  };

  private final JSONObject _json;
  private File _moduleDir;


  public MdmModuleConfig(File moduleDir, LanguageSpec langSpec) {
    _json = new JSONObject();
    addBoilerPlate(_json);
    // The language is stored lower-cased, so "Java" becomes "java"; mergeConfig compares this
    // value exactly.
    _json.put(LANGUAGE_KEY, langSpec.getLanguage().toLowerCase());
    _json.put(LANGUAGE_VERSION_KEY, langSpec.getSpec());
    initialize(moduleDir);
  }

  private MdmModuleConfig(Reader reader) {
    _json = new JSONObject(new JSONTokener(reader));
    // The module directory is the parent of the stored source path, so m/src gives m.
    _moduleDir = new File(_json.getString(SRC_PATH_KEY)).getParentFile();
  }

  public static MdmModuleConfig load(File moduleDir) throws IOException {
    // Throws Error rather than IOException when the path is missing or is a plain file.
    if (!moduleDir.isDirectory()) {
      throw new Error("moduleDir is not a directory, got: " + moduleDir);
    }

    File moduleJsonFile = new File(moduleDir, MODULE_JSON_FILENAME);
    FileReader reader = null;
    try {
      reader = new FileReader(moduleJsonFile);
      return new MdmModuleConfig(reader);
    } finally {
      if (reader != null) reader.close();
    }
  }

  private static void addBoilerPlate(JSONObject json) {
    for (Object bp : _boilerPlate) {
      Object[] ebp = (Object[])bp;
      String key = ebp[0].toString();
      Object value = ebp.length > 1 ? ebp[1] : "";
      json.put(key, value);
    }
  }

  /**
   * Only points the three paths at src, bin and lib children of location, without creating or
   * moving anything; for example, /out/m gives /out/m/src.
   */
  public void initialize(File location) {
    _moduleDir = location;
    _json.put(SRC_PATH_KEY, new File(_moduleDir, "src").toString());
    _json.put(BIN_PATH_KEY, new File(_moduleDir, "bin").toString());
    _json.put(LIB_PATH_KEY, new File(_moduleDir, "lib").toString());
  }

  public void relocate(File newLocation, boolean allowCombine) {
    // Without allowCombine, an existing target is refused. With allowCombine, the module.json at
    // the existing target must be readable.
    if (!allowCombine && newLocation.exists()) {
      throw new Error("will not relocate to existing location: " + newLocation);
    }

    if (allowCombine && newLocation.exists()) {
      try {
        MdmModuleConfig moduleConfig = MdmModuleConfig.load(newLocation);
        List<String> conflicts = mergeConfig(moduleConfig);
        // Each language or version mismatch adds a child segment of "-" plus the conflict, so
        // languageVersion_8 gives newLocation/-languageVersion_8. Relocation is then retried
        // there, again with allowCombine, so it may merge or recurse further.
        if (conflicts.size() > 0) {
          for (String conflict : conflicts) {
            newLocation = new File(newLocation, "-"+conflict);
          }

          relocate(newLocation, allowCombine);
          return;
        }
      } catch (IOException e) {
        throw new Error("could not read the module at existing location: " + newLocation, e);
      }
    } else {
      // Only a fresh target receives this module's lib directory; when merging, the existing
      // module's lib stays as it is.
      FsUtils.get().recursiveMove(getLibDir(), newLocation);
    }

    FsUtils.get().recursiveMove(getSrcDir(), newLocation);
    FsUtils.get().recursiveMove(getBinDir(), newLocation);
    // After initialize and write point module.json at the new location, the old directory is moved
    // under it by its own name. A failure of that move is only printed.
    File oldLocation = _moduleDir;
    initialize(newLocation);
    write();

    File archiveLocation = new File(newLocation, oldLocation.getName());
    try {
      System.gc();
      Files.move(oldLocation.toPath(), archiveLocation.toPath());
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Only language and version block a merge, and each mismatch is reported as key_value using this
   * module's value. Differing names are joined on this object, so a and b become a^b.
   */
  private List<String> mergeConfig(MdmModuleConfig other) {
    List<String> conflicts = new ArrayList<>();
    String[] criticalKeys = {LANGUAGE_KEY, LANGUAGE_VERSION_KEY};
    JSONObject otherJson = other._json;

    for (String key : criticalKeys) {
      String myValue = _json.getString(key);
      if (!myValue.equals(otherJson.getString(key))) {
        conflicts.add(key+"_"+myValue);
      }
    }

    if (!getModuleName().equals(other.getModuleName())) {
      setModuleName(getModuleName()+"^"+other.getModuleName());
    }

    return conflicts;
  }

  public void write() {
    // Saves the base-dir-relative copy rather than _json itself, so _json keeps the full paths.
    final JSONObject moduleRelativeToBaseDir = getBaseDirRelativeJsonObject();
    _moduleDir.mkdirs();
    File moduleJsonFile = new File(_moduleDir, MODULE_JSON_FILENAME);
    Util.wrappedWrite(moduleJsonFile, new Util.WriterProcessor() {
      @Override
      public void process(Writer writer) throws IOException {
        moduleRelativeToBaseDir.write(writer);
      }
    });
  }

  public JSONObject getBaseDirRelativeJsonObject() {
    // Builds a separate object from _json's keys, so replacing the three path entries leaves _json
    // unchanged. getString throws if a path key is missing.
    JSONObject relativeJson = new JSONObject(_json, JSONObject.getNames(_json));

    for (String key : new String[] {LIB_PATH_KEY, BIN_PATH_KEY, SRC_PATH_KEY}) {
      relativeJson.put(key, Util.getRelativeToBaseDir(new File(_json.getString(key))));
    }

    return relativeJson;
  }

  public void setModuleName(String moduleName) {
    _json.put(MODULE_NAME_KEY, moduleName);
  }

  public String getModuleName() {
    return _json.getString(MODULE_NAME_KEY);
  }

  public File getModuleDir() {
    return _moduleDir;
  }

  public File getLibDir() {
    return new File(_json.getString(LIB_PATH_KEY));
  }

  public File getSrcDir() {
    return new File(_json.getString(SRC_PATH_KEY));
  }

  public File getBinDir() {
    return new File(_json.getString(BIN_PATH_KEY));
  }

  @Override public String toString() {
    return _json.toString();
  }
}
