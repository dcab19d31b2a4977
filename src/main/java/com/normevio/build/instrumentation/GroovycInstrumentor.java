/*
 * Hooks Groovy's CompilationUnit.compile() so that, after the original compile returns, the
 * compiled unit is packaged as a module. A fresh numbered module directory, the compiler's class
 * output directory and the target language feed a packager, together with the unit's sources and
 * classpath. Unlike the javac path, it fills a local Properties rather than the per-thread one.
 */
package com.normevio.build.instrumentation;

import com.normevio.build.adaptors.GroovycAdaptor;
import com.normevio.build.agent.MethodInterceptorTransformer;
import com.normevio.build.aline.AlineModulePackager;
import com.normevio.build.aline.NioAlineModulePackager;
import com.normevio.build.common.LanguageSpec;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;

public class GroovycInstrumentor extends CompilerInstrumentor {
    private static GroovycInstrumentor _instance = null;

    protected GroovycInstrumentor(File packageBaseDir) {
        super(packageBaseDir);
    }

    /**
     * Must be called exactly once, before any instrumented compile calls instance(); a second call
     * throws.
     */
    public static void create(MethodInterceptorTransformer transformer, File baseDir) {
        if (_instance != null) {
            throw new Error("Can not be safely recreated, create called multiple times");
        }
        _instance = new GroovycInstrumentor(baseDir);
        transformer.addInterceptor(_instance);
    }

    public static synchronized GroovycInstrumentor instance() {
        if (_instance == null) {
            throw new Error("No instance created, no call to create");
        }
        return _instance;
    }

    public String getInterceptedClassName() { return "org.codehaus.groovy.control.CompilationUnit"; }
    public String getInterceptedMethodName() { return "compile"; }

    /**
     * Matches the no-argument compile(), so the array is empty. ProcessingUnit is registered with
     * the default pool through the compiler's loader; if loading it fails, the trace is printed
     * and null is returned.
     */
    public CtClass[] getInterceptedMethodArgs(ClassLoader loader) {
        final ClassPool pool = ClassPool.getDefault();
        try {
            Class<?> processingUnitClass = loader.loadClass("org.codehaus.groovy.control.ProcessingUnit");
            pool.insertClassPath(new ClassClassPath(processingUnitClass));
        }
        catch(Exception e) {
            e.printStackTrace(); return null;
        }

        return new CtClass[] {};
    }
    @Override()
    public Object dointercept(Object retval, Object ... args) {
        // only handle CompilationUnit instances, checked by class name
        if (!args[0].getClass().getName().endsWith("CompilationUnit")) { return retval; }
        // args[0] is the CompilationUnit receiver. Each compile gets its own directory, trying
        // module-0, module-1 and so on until mkdirs succeeds.
        final GroovycAdaptor ga = new GroovycAdaptor(args[0]);
        try {
            final File moduleOutputDir = createModuleDir();
            ga.getCompilerInputDir();
            final File compilerOutputDir = ga.getClassOutputDirectory();
            final LanguageSpec languageSpec = ga.getTargetLanguage();
            final AlineModulePackager packager = new NioAlineModulePackager(moduleOutputDir,
                                                                     compilerOutputDir,
                                                                     languageSpec);
            final Map<String, String> sources = ga.getSources();
            final Properties props = new Properties();
            props.putAll(sources);
            // The sources and module.cp go into one Properties, which is handed to packageModule.
            props.put("module.cp", ga.getCompilerClassPath());
            packager.packageModule(props);
        } catch(Exception e) {
            throw new Error(getInterceptedClassName() + "." + getInterceptedMethodName() + " build error", e);
        }
        return retval;
    }
}
