/*
 * Rewrites one method of a loaded class so that each call runs through this object's hooks. The
 * original body is renamed to name$impl. A new method under the old name calls preintercept, then
 * the original, then dointercept, and calls postintercept in a finally. The generated code reaches
 * the hooks through the subclass's static instance(), so each subclass must supply one. Logging is
 * set up once, on the first instrument call.
 */
package com.normevio.build.instrumentation;

import com.normevio.build.common.DfBuildError;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;

/**
 * Base for instrumentors that wrap an intercepted method with pre/do/post intercept hooks.
 */
public abstract class AbstractMethodInstrumentor {
    private static Logger _log = Logger.getLogger(AbstractMethodInstrumentor.class.getName(),
                                                  "com.normevio.build.messages");
    private static boolean _configured = false;
    private static final String LOGGING_CONFIG_JVM_PROPERTY = "java.util.logging.config.file";
    private static final String LOGGING_CONFIG_CLASSPATH_PATH =
        "com/normevio/build/logging.properties";
    private static final String LOGGING_DEFAULT_FILENAME = "dfbuild-agent.log";
    /**
     * Runs once per JVM; a null loader returns without marking it done, so a later call tries
     * again. When java.util.logging.config.file is set, that configuration is left alone;
     * otherwise the classpath properties are read and a log file is added in the working
     * directory.
     */
    private static synchronized void initializeLogging(ClassLoader cl) {
        if (_configured) { return; }
        if (cl == null) { return; }

        if (System.getProperty(LOGGING_CONFIG_JVM_PROPERTY) == null) {
            try (final InputStream props =
                    cl.getResourceAsStream(LOGGING_CONFIG_CLASSPATH_PATH)) {
                LogManager.getLogManager().readConfiguration(props);
                final FileHandler fh = new FileHandler(LOGGING_DEFAULT_FILENAME);
                fh.setFormatter(new SimpleFormatter());
                fh.setLevel(Level.INFO);
                _log.addHandler(fh);
                _log.log(Level.INFO,
                         "instrumentor.logging.initialized", LOGGING_CONFIG_CLASSPATH_PATH);
            } catch (IOException e) {
                throw new DfBuildError(String.format("Could not initialize logging from '%s'",
                                                    LOGGING_CONFIG_CLASSPATH_PATH));
            }
        }
        _configured = true;
    }

    public abstract String getInterceptedClassName();
    public abstract String getInterceptedMethodName();
    public abstract CtClass[] getInterceptedMethodArgs(ClassLoader loader);

    public void preintercept(Object self) { }
    public Object dointercept(Object result, Object ... args) { return result; }
    public void postintercept(Object self) { }

    protected String getFqcn() { return this.getClass().getCanonicalName(); }
    public boolean instrument(final ClassLoader loader, final CtMethod method) {
        initializeLogging(loader);
        final CtClass ctClass = method.getDeclaringClass();
        final String methodName = method.getName();
        final String renamedMethodName = method.getName() + "$impl";
        try {
            try {
                // A method already named $impl means this class was rewritten before; in the
                // normal case getDeclaredMethod throws NotFoundException.
                if (ctClass.getDeclaredMethod(renamedMethodName) != null) {
                    throw new Error(getInterceptedClassName() +
                                    " already instrumented, should be impossible");
                }
            } catch (NotFoundException e) {
                // not instrumented yet
            }

            method.setName(renamedMethodName);

            // Create method template that is used to rewrite intercepted method
            final CtMethod interceptMethod = CtNewMethod.copy(method, methodName, ctClass, null);
            final String returnType = method.getReturnType().getName();
            final String instance =  getFqcn() + ".instance()";
            final StringBuffer body = new StringBuffer("{ try { ");
            body.append(instance + ".preintercept(this);");
            if (!"void".equals(returnType)) {
                body.append(returnType + " result = ");
            } else {
                body.append("Object result = null;");
            }
            body.append(renamedMethodName + "($$);"); // Execute original method
            // dointercept receives the receiver as args[0] and the original parameters from
            // args[1] on.
            body.append("result = ")
                .append(instance)
                .append(".dointercept(result, new Object[] { this ");
            int numArgs = method.getParameterTypes().length;
            for(int i = 1; i <= numArgs; i++) {
                body.append(", $" + i);
            }
            body.append(" });\n");
            if (!"void".equals(returnType)) {
                body.append("return result;\n");
            }
            body.append("} finally { " + instance + ".postintercept(this); }");
            body.append("}");
            interceptMethod.setBody(body.toString());
            ctClass.addMethod(interceptMethod);
        } catch(final Exception e) {
            _log.log(Level.SEVERE, "instrumentation.failure", e);
            throw new Error(e);
        }
        return true;
    }

    public String toString() {
        return getInterceptedClassName() + "." + getInterceptedMethodName();
    }
}
