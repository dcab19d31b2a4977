/*
 * Checks parts of the packagers one at a time: library linking and class copying in
 * NioAlineModulePackager, the module name that AlineModulePackager derives from input paths, and
 * the string form of PathPrefixTree.
 */
package com.normevio.build.aline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.normevio.build.common.LanguageSpec;
import com.normevio.build.util.PathPrefixTree;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NioAlineModulePackagerTest {
  @TempDir
  File _tmp;

  @Test
  void librariesAreLinkedByListPositionAndNameAndOthersLeftOut() throws Exception {
    File jar = new File(_tmp, "dep.jar");
    Files.write(jar.toPath(), new byte[1]);
    NioAlineModulePackager packager = new NioAlineModulePackager(new File(_tmp, "module-0"), _tmp, LanguageSpec.JAVA_18);
    Path lib = new File(_tmp, "module-0/lib").toPath();
    // Of a URN, a relative URI, a missing file and a real jar, only the jar is linked; its prefix
    // 4 is its position in the list, not its count among the links.
    List<URI> linked = packager.basenameLink(Arrays.asList(URI.create("urn:dep.jar"), URI.create("dep.jar"),
        new File(_tmp, "missing.jar").toURI(), jar.toURI()), lib);
    assertEquals(Collections.singletonList(lib.resolve("4_dep.jar").toUri()), linked);
    // The link points at the jar itself rather than at a copy.
    assertEquals(jar.toPath(), Files.readSymbolicLink(lib.resolve("4_dep.jar")));
    assertEquals(1, lib.toFile().list().length);
  }

  @Test
  void classesAreCopiedAtTheirPackagePathsAndMissingOnesLeftOut() throws Exception {
    File classFile = new File(_tmp, "classes/com/acme/A.class");
    classFile.getParentFile().mkdirs();
    Files.write(classFile.toPath(), new byte[1]);
    Properties props = new Properties();
    props.put(classFile.toURI().toString(), "");
    // A listed class file that does not exist is skipped and leaves nothing in bin.
    props.put(new File(_tmp, "classes/com/acme/Missing.class").toURI().toString(), "");
    props.put("module.cp", Collections.emptyList());
    File module = new File(_tmp, "module-0");
    new NioAlineModulePackager(module, new File(_tmp, "classes"), LanguageSpec.JAVA_18).packageModule(props);
    assertTrue(new File(module, "bin/com/acme/A.class").isFile());
    assertEquals(Arrays.asList("A.class"), Arrays.asList(new File(module, "bin/com/acme").list()));
  }

  @Test
  void moduleNameIsFirstBranchOfInputPaths() {
    // A no-op packageModule is enough to call calculateModuleName.
    AlineModulePackager packager = new AlineModulePackager() {
      @Override public void packageModule(Properties props) { }
    };
    String name = packager.calculateModuleName(Arrays.asList(URI.create("src/com/acme/A.java"), URI.create("src/com/acme/B.java")));
    // Both paths share src/com/acme, so the name is the last shared segment, a ^, and the file
    // names in brackets joined by |, in either order.
    assertTrue(name.equals("acme^[A.java|B.java]") || name.equals("acme^[B.java|A.java]"), name);
    // A single path yields just its file name.
    assertEquals("A.java", packager.calculateModuleName(Collections.singletonList(URI.create("file:/src/A.java"))));

    PathPrefixTree tree = new PathPrefixTree();
    tree.insert(URI.create("file:/a/b/c"));
    // Each node prints as dotted path, colon and count, the root first as an empty path; one
    // inserted path counts 1 at every level.
    assertEquals(": 1; a: 1; a.b: 1; a.b.c: 1; ", tree.toString());
  }
}
