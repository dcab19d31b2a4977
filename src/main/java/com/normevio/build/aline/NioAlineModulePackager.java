/*
 * Packages one compiled module into an output directory with src, bin and lib subdirectories.
 * packageModule reads a property map in which each .class key maps to its source file and
 * module.cp holds the classpath URIs. It copies sources relative to the base directory and classes
 * relative to the compiler output directory. It then links each readable library by file name and
 * writes module.json through MdmModuleConfig. Failures on single entries are logged and skipped.
 */
package com.normevio.build.aline;

import com.normevio.build.common.LanguageSpec;
import com.normevio.build.util.FsUtils;
import com.normevio.build.util.NioFsUtils;
import com.normevio.build.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NioAlineModulePackager extends AlineModulePackager {
  /**
   * Messages such as package.link.error are keys into the com.normevio.build.messages resource
   * bundle.
   */
  private final Logger _logger = Logger.getLogger(getClass().getName(), "com.normevio.build.messages");
  private final FsUtils _fsutils = new NioFsUtils();
  private final Path _outputDir;
  private final Path _compilerInputDir;
  private final Path _compilerOutputDir;
  private final Path _mdmSrcDir;
  private final Path _mdmBinDir;
  private final Path _mdmLibDir;
  private final MdmModuleConfig _mdmModuleConfig;
  private String _moduleName;

  /**
   * The module name is the output directory's own name, and the src, bin and lib directories are
   * created here, before any packaging.
   */
  public NioAlineModulePackager(File outputDir, File compilerOutputDir, LanguageSpec spec) throws IOException {
    _moduleName = outputDir.getName();
    _outputDir = outputDir.getCanonicalFile().toPath();
    _compilerOutputDir = compilerOutputDir.getCanonicalFile().toPath();
    _compilerInputDir = Util.getBaseDir().toPath();
    _mdmSrcDir = NioFsUtils.mkdir(_outputDir, "src");
    _mdmBinDir = NioFsUtils.mkdir(_outputDir, "bin");
    _mdmLibDir = NioFsUtils.mkdir(_outputDir, "lib");

    // Receives the output directory as passed, not canonicalized, so the paths in module.json keep
    // that form.
    _mdmModuleConfig = new MdmModuleConfig(outputDir, spec);

    _logger.log(Level.INFO, "Initialized [moduleDir: {0}, inputDir: {1}, outputDir: {2}, BASE_DIR: {3}]", new Object[] {_outputDir, _compilerInputDir, _compilerOutputDir, Util.getBaseDir()});
  }


  @Override public void packageModule(Properties moduleProperties) {
    // Expects a List of URIs under module.cp; the cast is unchecked.
    List<URI> libraries = (List<URI>)moduleProperties.get("module.cp");
    Set<URI> outputs = new HashSet<>(moduleProperties.size());
    Set<URI> inputs = new HashSet<>(moduleProperties.size());
    // entries map an output class file to its source file
    for (Map.Entry<Object, Object> entry : moduleProperties.entrySet()) {
      String key = entry.getKey().toString();
      if (isOutputFile(key)) {
        // Output and source URIs are parsed separately, so one malformed value does not drop the
        // other. The sets merge duplicates, such as two classes compiled from one source.
        try {
          outputs.add(new URI(key));
        } catch (Exception e) {
          _logger.log(Level.SEVERE, "package.create_uri_issue", e);
        }

        try {
          String src = entry.getValue().toString();
          if (!src.isEmpty()) {
            inputs.add(new URI(src));
          }
        } catch (Exception e) {
          _logger.log(Level.SEVERE, "package.create_uri_issue", e);
        }
      }
    }

    _mdmModuleConfig.setModuleName(_moduleName);

    packageInputs(inputs);
    packageOutputs(outputs);
    packageLibraries(libraries);

    _mdmModuleConfig.write();
  }

  protected List<URI> packageInputs(Set<URI> sources) {
    return _fsutils.relativeCp(sources, _mdmSrcDir, _compilerInputDir);
  }

  protected List<URI> packageOutputs(Set<URI> classes) {
    return _fsutils.relativeCp(classes, _mdmBinDir, _compilerOutputDir);
  }

  protected List<URI> packageLibraries(List<URI> libraries) {
    return basenameLink(libraries, _mdmLibDir);
  }

  protected List<URI> basenameLink(Iterable<URI> libraries, Path targetPath) {
    List<URI> toUris = new ArrayList<>();
    int counter = 0;

    for (URI library : libraries) {
      // The counter advances before any skip, so the prefix is the library's 1-based list
      // position: a second entry /x/a.jar becomes lib/2_a.jar even if the first entry was skipped.
      counter++;

      try {
        // A URI without a scheme makes getScheme return null, and the outer catch logs the
        // resulting exception.
        if (!library.getScheme().equals("file")) {
          _logger.log(Level.SEVERE, "package.link.notfile", library);
          continue;
        }

        if (!(new File(library)).canRead()) {
          _logger.log(Level.SEVERE, "package.link.noread", library);
          continue;
        }

        Path fromPath = Paths.get(library).toAbsolutePath();
        String libraryName = fromPath.getFileName().toFile().getName();
        // counter prefix keeps libraries with the same file name apart
        Path toPath = targetPath.resolve(counter + "_" + libraryName);

        try {
          // Fails, and is logged, if the link name already exists or the file system cannot create
          // symbolic links; only created links are returned.
          Files.createSymbolicLink(toPath, fromPath);
          toUris.add(toPath.toUri());
        } catch (Exception e) {
          _logger.log(Level.SEVERE, "package.link.error", e);
        }
      } catch (Exception e) {
        _logger.log(Level.SEVERE, "package.link.error", e);
      }
    }

    return toUris;
  }

  /**
   * Case-sensitive suffix test, so Foo.CLASS is not treated as an output.
   */
  boolean isOutputFile(String filename) {
    return filename.endsWith(".class");
  }
}
