/*
 * Hooks javac's ClassWriter.writeClass to record, for each class file written, which source file
 * produced it. Each output URI is stored against its source URI in the Javac instrumentor's
 * per-thread properties.
 */
package com.normevio.build.instrumentation;

import com.normevio.build.agent.MethodInterceptorTransformer;

import java.lang.reflect.Field;
import java.util.Properties;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;

import javax.tools.JavaFileObject;

public class ClassWriterInstrumentor extends AbstractMethodInstrumentor {
    private final static ClassWriterInstrumentor _instance = new ClassWriterInstrumentor();

    public static synchronized void create(MethodInterceptorTransformer transformer) {
        transformer.addInterceptor(_instance);
    }

    public static synchronized ClassWriterInstrumentor instance() {
        if (_instance == null) {
            throw new Error("No instance has been created");
        }
        return _instance;
    }

    public String getInterceptedClassName() { return "com.sun.tools.javac.jvm.ClassWriter"; }
    public String getInterceptedMethodName() { return "writeClass"; }
    /**
     * Registers the compiler loader's ClassSymbol with the default pool so the one-parameter
     * writeClass overload can be matched.
     */
    public CtClass[] getInterceptedMethodArgs(ClassLoader loader){
        final ClassPool pool = ClassPool.getDefault();
        try {
            Class<?> classSymbolClass = loader.loadClass("com.sun.tools.javac.code.Symbol$ClassSymbol");
            pool.insertClassPath(new ClassClassPath(classSymbolClass));
            return new CtClass[] { pool.getCtClass("com.sun.tools.javac.code.Symbol$ClassSymbol") };
        } catch(Exception e) { throw new Error(e); }
    }

    @Override()
    public Object dointercept(Object retval, Object ... args) {
        try {
            // retval is the written JavaFileObject, and args[1] is the ClassSymbol argument, whose
            // sourcefile field is read reflectively. The properties exist only on this thread,
            // while JavacInstrumentor's intercepted compile runs between its preintercept and
            // postintercept.
            final JavaFileObject outputJfo = (JavaFileObject)retval;
            final Object symbolObject = args[1];
            final Field sourcefileField =
                symbolObject.getClass().getDeclaredField("sourcefile");
            final JavaFileObject sourceJfo = (JavaFileObject) sourcefileField.get(symbolObject);
            final Properties outputProperties = JavacInstrumentor.instance().getModuleProperties();
            final String outputUri = outputJfo.toUri().toString();
            final String sourceUri = sourceJfo.toUri().toString();
            outputProperties.put(outputUri, sourceUri);
        } catch(Exception e) {
            // Failures are printed, then rethrown from writeClass as an Error.
            e.printStackTrace();
            throw new Error(getInterceptedClassName() + "." +
                            getInterceptedMethodName() + " build error", e);
        }
        return retval;
    }

}
