package com.normevio.build.instrumentation;

import com.normevio.build.adaptors.JavaCompilerAdaptor;
import com.normevio.build.aline.AlineModulePackager;
import com.normevio.build.aline.NioAlineModulePackager;
import com.normevio.build.common.LanguageSpec;
import com.normevio.build.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Encapsulates Compile intercept logic common to the various Compilation unit interceptors.
 */
abstract class CompilerInstrumentor extends AbstractMethodInstrumentor {
    /**
     * Base class for compiler hooks: one properties object per thread per compile, and one
     * numbered module directory per package.
     */
    private Logger _logger = Logger.getLogger(CompilerInstrumentor.class.getName());
    private final File _interceptOutputBasePath;
    private JavaCompilerAdaptor _javaCompilerAdaptor;
    private ThreadLocal<Properties> _moduleProperties = new ThreadLocal<Properties>();
    private FileHandler _moduleLogHandler;
    protected CompilerInstrumentor(File packageBaseDir) {
        _interceptOutputBasePath = packageBaseDir;
    }
    /**
     * Tries module-0 to module-999 and takes the first directory mkdirs creates, e.g. if module-0
     * and module-1 exist it returns module-2.
     */
    protected File createModuleDir() throws IOException {
        File outputDir = null;
        boolean created;
        int idx = 0;
        do {
             outputDir = new File(_interceptOutputBasePath,
                                  "module-" + Util.valueOf(idx++));
        } while(!(created = outputDir.mkdirs()) && idx < 1000);
        // TODO: be smarter about this check for this and related usages of mkdirs
        if (!created) {
            throw new Error("could not create modules at path: " +
                            _interceptOutputBasePath);
        }
        return outputDir;
    }
    /**
     * Creates an AlineModulePackager with compiler parameters set.
     *
     * @todo: this basedir -> moduledir pattern is
     *        clunky and should rather be a callback set. Improve later.
     */
    AlineModulePackager createModule(JavaCompilerAdaptor javaCompilerAdaptor,
                                 Properties threadLocalProperties)
        throws Exception {
        // The return value is unused.
        javaCompilerAdaptor.getCompilerInputDir();
        final File compilerOutputDir = javaCompilerAdaptor.getClassOutputDirectory();
        final LanguageSpec languageSpec = javaCompilerAdaptor.getTargetLanguage();
        final File moduleOutputDir = createModuleDir();
        String logFileName = new File(moduleOutputDir, "dfbuild-agent.log").toString();
        FileHandler handler = new FileHandler(logFileName);
        handler.setLevel(Level.ALL);
        handler.setFormatter(new SimpleFormatter());
        // Each module's handler replaces the previous module's, which is closed.
        if (_moduleLogHandler != null) {
            Logger.getLogger("").removeHandler(_moduleLogHandler);
            _moduleLogHandler.close();
        }
        _moduleLogHandler = handler;
        Logger.getLogger("").addHandler(handler);
        Logger parent = Logger.getLogger("").getParent();
        if (parent != null) { parent.addHandler(handler);}
        return new NioAlineModulePackager(moduleOutputDir,
                                          compilerOutputDir,
                                          languageSpec);
    }

    public Properties getModuleProperties() {
        return _moduleProperties.get();
    }

    @Override
    public void preintercept(Object javaCompiler) {
        // New empty properties for each compile call, filled by ClassWriterInstrumentor.
        _moduleProperties.set(new Properties());
    }

    /**
     * Simply used to ensure that the thread local is properly removed at end of intercept
     */
    @Override
    public void postintercept(Object javaCompiler) {
        // Runs in the generated finally block, so the thread local is cleared even when compile
        // throws.
        _moduleProperties.remove();
    }
}
