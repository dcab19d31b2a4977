/*
 * Writes module directories with NioAlineModulePackager, as the agent leaves them under out, and
 * checks how ModuleConsolidator regroups them. computeLsh names a group after its library file
 * names. Modules with the same libraries merge into one directory, while a module in another
 * language nests inside it under -key_value directories. mdm.json lists the groups. The last test
 * checks that MdmModuleConfig.relocate stops before moving anything when the target holds no
 * module.json.
 */
package com.normevio.build.aline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.normevio.build.common.LanguageSpec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModuleConsolidatorTest {
  @TempDir
  File _tmp;

  /** writes a compile of one class against one library into outDir/module-N, as the agent does */
  File module(int n, LanguageSpec spec, String className, String libName) throws Exception {
    // Each module has its own classes, src and libs directories numbered by n, so the modules
    // share only the out directory.
    File classes = new File(_tmp, "classes-" + n);
    File srcFile = new File(_tmp, "src-" + n + "/" + className + ".src");
    File classFile = new File(classes, className + ".class");
    File lib = new File(_tmp, "libs-" + n + "/" + libName);
    for (File f : new File[] {srcFile, classFile, lib}) {
      f.getParentFile().mkdirs();
      Files.write(f.toPath(), f.getName().getBytes("UTF-8"));
    }
    Properties props = new Properties();
    // The key is a class file URI and the value its source URI; module.cp holds the classpath as a
    // list of URIs.
    props.put(classFile.toURI().toString(), srcFile.toURI().toString());
    props.put("module.cp", Arrays.asList(lib.toURI()));
    new NioAlineModulePackager(new File(_tmp, "out/module-" + n), classes, spec).packageModule(props);
    return new File(_tmp, "out");
  }

  static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }

  @Test
  void lshIgnoresCounterPrefixesAndOrder() {
    // The counter prefixes 2_ and 10_ and the order must not matter: the result equals the one for
    // a.jar, b.jar.
    String lsh = ModuleConsolidator.computeLsh(new File[] {new File("2_b.jar"), new File("10_a.jar")});
    assertEquals(ModuleConsolidator.computeLsh(Arrays.asList("a.jar", "b.jar")), lsh);
    // A three-digit library count, a dash and eight hex digits, e.g. 002- for two jars.
    assertTrue(lsh.matches("002-[0-9a-f]{8}"), lsh);
    // A name with an underscore but no counter gives the same result in string and File form.
    assertEquals(ModuleConsolidator.computeLsh(Arrays.asList("long_a.jar")), ModuleConsolidator.computeLsh(new File[] {new File("long_a.jar")}));
    assertNotEquals(ModuleConsolidator.computeLsh(Arrays.asList("a.jar")), ModuleConsolidator.computeLsh(Arrays.asList("b.jar")));
  }

  @Test
  void modulesAreRenamedByLibrariesAndListedInMdmJson() throws Exception {
    module(0, LanguageSpec.JAVA_18, "A", "a.jar");
    File out = module(1, LanguageSpec.JAVA_18, "B", "b.jar");
    new ModuleConsolidator(out).consolidate();
    for (String[] m : new String[][] {{"a.jar", "A", "module-0"}, {"b.jar", "B", "module-1"}}) {
      String lsh = ModuleConsolidator.computeLsh(Arrays.asList(m[0]));
      File dir = new File(out, lsh);
      // The renamed directory keeps the library link and classes, and holds the old module
      // directory under its old name.
      assertTrue(Files.isSymbolicLink(new File(dir, "lib/1_" + m[0]).toPath()));
      assertTrue(new File(dir, "bin/" + m[1] + ".class").isFile());
      assertTrue(new File(dir, m[2] + "/module.json").isFile());
      assertTrue(read(new File(dir, "module.json")).contains("\"name\":\"" + lsh + "\""));
      String mdm = read(new File(out, "mdm.json"));
      // Entries end in /<lsh>/src, and no quoted value starts with the temp dir path.
      assertTrue(mdm.contains("/" + lsh + "/src\"") && !mdm.contains("\"" + _tmp.getPath()), mdm);
    }
    // Two group directories plus mdm.json.
    assertEquals(3, out.list().length);
  }

  @Test
  void sameLibrariesMergeAndOtherLanguageGoesOneLevelPerConflict() throws Exception {
    module(0, LanguageSpec.JAVA_18, "A", "x.jar");
    module(1, LanguageSpec.JAVA_18, "B", "x.jar");
    File out = module(2, LanguageSpec.GROOVY_2, "G", "x.jar");
    PrintStream err = System.err;
    ByteArrayOutputStream errors = new ByteArrayOutputStream();
    // stderr is captured so the test can assert the merge prints nothing to it.
    System.setErr(new PrintStream(errors, true));
    try {
      new ModuleConsolidator(out).consolidate();
    } finally {
      System.setErr(err);
    }
    assertEquals("", errors.toString());
    File merged = new File(out, ModuleConsolidator.computeLsh(Arrays.asList("x.jar")));
    assertTrue(new File(merged, "bin/A.class").isFile() && new File(merged, "bin/B.class").isFile());
    // Both java modules linked x.jar, yet the merged lib keeps a single link.
    assertEquals(Arrays.asList("1_x.jar"), Arrays.asList(new File(merged, "lib").list()));
    assertTrue(read(new File(merged, "module.json")).contains("\"languageCode\":\"java\""));
    // The groovy module differs in two keys and goes one level deeper per key: languageCode first,
    // then languageVersion.
    File groovy = new File(merged, "-languageCode_groovy/-languageVersion_2");
    assertTrue(new File(groovy, "bin/G.class").isFile() && new File(groovy, "lib/1_x.jar").exists());
    assertTrue(read(new File(groovy, "module.json")).contains("\"languageCode\":\"groovy\""));
    assertTrue(new File(groovy, "module-2").isDirectory());
    // No nesting beyond the two conflicting keys.
    assertFalse(new File(groovy, "-languageVersion_2").exists());
    assertEquals(2, out.list().length);
  }

  @Test
  void relocatingOntoLocationWithoutModuleJsonStopsBeforeMoving() throws Exception {
    File out = module(0, LanguageSpec.JAVA_18, "A", "x.jar");
    File existing = new File(out, "existing");
    existing.mkdirs();
    MdmModuleConfig config = MdmModuleConfig.load(new File(out, "module-0"));
    // existing holds no module.json, so relocate throws an Error and must leave existing empty.
    assertThrows(Error.class, () -> config.relocate(existing, true));
    assertEquals(0, existing.list().length);
  }
}
