/*
 * Hooks ProcessBuilder.start so that each child process inherits this JVM's JAVA_TOOL_OPTIONS, and
 * the returned Process is wrapped in a ScrubbedProcess.
 */
package com.normevio.build.instrumentation;

import com.normevio.build.agent.MethodInterceptorTransformer;
import com.normevio.build.common.Constants;

import java.util.logging.Level;
import java.util.logging.Logger;

import javassist.CtClass;
import javassist.CtMethod;

public class ProcessBuilderInterceptor extends AbstractMethodInstrumentor {
    private final static Logger _log =
        Logger.getLogger(ProcessBuilderInterceptor.class.getName(),
                         "com.normevio.build.messages");
    /**
     * Created when the class loads; create only registers it with the transformer.
     */
    private final static ProcessBuilderInterceptor _instance = new ProcessBuilderInterceptor();
    public static synchronized void create(MethodInterceptorTransformer transformer) {
        transformer.addInterceptor(_instance);
    }
    public static synchronized ProcessBuilderInterceptor instance() {
        if (_instance == null) {
            throw new Error("No instance has been created, class reloaded?");
        }
        return _instance;
    }
    public String getInterceptedClassName() { return "java.lang.ProcessBuilder"; }
    public String getInterceptedMethodName() { return "start"; }
    public CtClass[] getInterceptedMethodArgs(ClassLoader loader) { return new CtClass[] {}; }
    /**
     * A result that is not a Process is logged and returned unchanged.
     */
    public Object dointercept(Object processObj, Object ... args) {
        if (processObj instanceof Process) {
            Process process = (Process)processObj;
            return new ScrubbedProcess(process);
        } else {
            _log.log(Level.SEVERE,
                     "processbuilder.notprocess", processObj.getClass());
            return processObj;
        }
    }
    /**
     * The inserted lines copy JAVA_TOOL_OPTIONS from this JVM's environment into the builder's, or
     * an empty string when it is unset, overwriting any value the caller chose. They are inserted
     * before the standard rewrite, so they end up in start$impl and run after preintercept.
     */
    public boolean instrument(final ClassLoader loader, final CtMethod method) {
        try {
            String str = "{" + Constants.lineSeparator;
            str += "final String jtok = \"JAVA_TOOL_OPTIONS\";" +
                    Constants.lineSeparator;
            str += "final String jto = " +
                         "System.getenv().containsKey(jtok) ? System.getenv(jtok) : \"\";" +
                    Constants.lineSeparator;
            str += "this.environment().put(jtok, jto);" + Constants.lineSeparator;
            str += "}";
            method.insertBefore(str);
        } catch(Exception e) { throw new Error(e); }
        return super.instrument(loader, method);
    }

}
