/*
 * Hooks javac's JavaCompiler.compile so that each compilation that is not processing-only is
 * packaged as a module once it finishes. preintercept sets up per-thread properties, which
 * ClassWriterInstrumentor fills with output-to-source entries during the compile. dointercept then
 * adds the classpath and passes the properties to a packager for a fresh module directory.
 */
package com.normevio.build.instrumentation;

import com.normevio.build.adaptors.ModernJavaCompilerAdaptor;
import com.normevio.build.agent.MethodInterceptorTransformer;
import com.normevio.build.aline.AlineModulePackager;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Properties;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;

public class JavacInstrumentor extends CompilerInstrumentor {
    private static JavacInstrumentor _instance = null;
    /**
     * Must run once before any instrumented compile; instance() fails until then, and a second
     * create throws.
     */
    public static void create(MethodInterceptorTransformer transformer, File baseDir) {
        if (_instance != null) {
            throw new Error("Can not be safely recreated, create called multiple times");
        }
        _instance = new JavacInstrumentor(baseDir);
        transformer.addInterceptor(_instance);
    }

    public static synchronized JavacInstrumentor instance() {
        if (_instance == null) {
            throw new Error("No instance created, no call to create");
        }
        return _instance;
    }
    public JavacInstrumentor(File packageBaseDir) {
        super(packageBaseDir);
    }

    /**
     * Parameter types of the three-argument compile overload: two javac List parameters and an
     * Iterable.
     */
    public CtClass[] getInterceptedMethodArgs(ClassLoader loader) {
        final ClassPool pool = ClassPool.getDefault();
        try {
            Class<?> listClass = loader.loadClass("com.sun.tools.javac.util.List");
            pool.appendClassPath(new ClassClassPath(listClass));
            return  new CtClass[] {
                pool.getCtClass("com.sun.tools.javac.util.List"),
                pool.getCtClass("com.sun.tools.javac.util.List"),
                pool.getCtClass("java.lang.Iterable")
            };
        } catch(Exception e) { throw new Error(e); }
    }

    public String getInterceptedClassName() { return "com.sun.tools.javac.main.JavaCompiler"; }
    public String getInterceptedMethodName() { return "compile"; }

    @Override
    public Object dointercept(Object retval, Object ... args) {
        super.dointercept(retval, args);
        try {
            final Object javaCompiler = args[0];
            final ModernJavaCompilerAdaptor javaCompilerAdaptor =
                new ModernJavaCompilerAdaptor(javaCompiler);
            // A proc-only run writes no classes, so nothing is packaged and the result passes
            // through.
            if (javaCompilerAdaptor.isProcOnly()) {
                return retval;
            }
            final Properties threadLocalProperties =
                getModuleProperties();
            final List<URI> classpath = javaCompilerAdaptor.getCompilerClassPath();
            threadLocalProperties.put("module.cp", classpath);
            // createModule also makes a new module directory and swaps the root logger's module
            // log handler for a file inside it.
            AlineModulePackager packager = createModule(javaCompilerAdaptor, threadLocalProperties);
            packager.packageModule(threadLocalProperties);
        } catch(Exception e) {
          // Any failure is rethrown from compile as an Error naming the hooked method.
          throw new Error(getInterceptedClassName() + "." +
                  getInterceptedMethodName() + " build error", e);
        }
        return retval;
    }
}
