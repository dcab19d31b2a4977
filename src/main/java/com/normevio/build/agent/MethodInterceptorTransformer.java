/*
 * Rewrites the bytecode of selected classes as the JVM loads them. Interceptors are keyed by
 * dotted class name, and a later registration for the same class replaces the earlier one. For a
 * registered class, instrumentClass parses the incoming bytes with Javassist and finds the one
 * intercepted method by name and argument types. It lets the interceptor modify that method and
 * then re-serializes the class.
 */
package com.normevio.build.agent;

import com.normevio.build.instrumentation.AbstractMethodInstrumentor;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javassist.ByteArrayClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

public class MethodInterceptorTransformer extends Thread implements ClassFileTransformer {
  private static final Logger _log = Logger.getLogger(MethodInterceptorTransformer.class.getName());
  Map<String, AbstractMethodInstrumentor> _interceptors = new HashMap<>();

  public void addInterceptor(AbstractMethodInstrumentor interceptor) {
    _interceptors.put(interceptor.getInterceptedClassName(), interceptor);
    _log.log(Level.FINE, "will build calls to [{0}]", interceptor.toString());
  }

  @Override
  public byte[] transform(ClassLoader loader,  String className,  Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
    // The JVM passes internal names such as java/lang/ProcessBuilder; the dotted form
    // java.lang.ProcessBuilder matches the map keys.
    String dottedClassName = className.replaceAll("/", ".");

    if (_interceptors.containsKey(dottedClassName)) {
      return instrumentClass(loader, dottedClassName, classfileBuffer);
    } else {
      return classfileBuffer;
    }
  }

  byte[] instrumentClass(ClassLoader loader, String fqClassName, byte[] classFileBuffer) {
    try {
      ClassPool pool = ClassPool.getDefault();
      // Puts the bytes being loaded first on the shared default pool's class path, so Javassist
      // parses exactly this version of the class.
      pool.insertClassPath(new ByteArrayClassPath(fqClassName, classFileBuffer));
      CtClass ctClass = pool.get(fqClassName);

      AbstractMethodInstrumentor interceptor = _interceptors.get(fqClassName);
      if (interceptor == null) {
        // not an intercepted class, leave it unchanged
        return classFileBuffer;
      }

      String methodName = interceptor.getInterceptedMethodName();
      CtClass[] methodArgs = interceptor.getInterceptedMethodArgs(loader);
      CtMethod m = ctClass.getDeclaredMethod(methodName, methodArgs);
      interceptor.instrument(loader, m);

      return ctClass.toBytecode();
    } catch (Exception e) {
      // Any failure, including getDeclaredMethod not finding the method, ends here. Returning null
      // tells the instrumentation API that no transformation was made, so the class loads
      // unchanged.
      e.printStackTrace();
      return null;
    }
  }
}
