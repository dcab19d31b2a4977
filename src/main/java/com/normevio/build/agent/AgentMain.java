/*
 * Installs the agent the same way whether it is loaded at JVM startup or attached later. It reads
 * the agent options, validates the output directory and creates the four instrumentors against one
 * shared MethodInterceptorTransformer. Before registering that transformer, it fails with
 * DfBuildError if any intercepted class is already loaded.
 */
package com.normevio.build.agent;

import com.normevio.build.common.DfBuildError;
import com.normevio.build.config.JavaAgentOptions;
import com.normevio.build.instrumentation.ClassWriterInstrumentor;
import com.normevio.build.instrumentation.GroovycInstrumentor;
import com.normevio.build.instrumentation.JavacInstrumentor;
import com.normevio.build.instrumentation.ProcessBuilderInterceptor;
import com.normevio.build.util.SanityChecker;

import java.io.File;
import java.lang.instrument.Instrumentation;

public class AgentMain {
  private static void install(String agentArgs, Instrumentation inst) {
    JavaAgentOptions options = new JavaAgentOptions(agentArgs);
    File packagingBaseDir = new File(options.getOutDir());
    SanityChecker sanityChecker = new SanityChecker();

    sanityChecker.validate(packagingBaseDir.getAbsolutePath());

    MethodInterceptorTransformer transformer = new MethodInterceptorTransformer();

    JavacInstrumentor.create(transformer, packagingBaseDir);
    GroovycInstrumentor.create(transformer, packagingBaseDir);
    ClassWriterInstrumentor.create(transformer);
    ProcessBuilderInterceptor.create(transformer);

    // intercepted classes must not be loaded yet, otherwise they can't be transformed
    for (Class<?> c : inst.getAllLoadedClasses()) {
      String canonicalName = c.getCanonicalName();

      // Keys are dotted class names. An anonymous or local class has no canonical name, so it
      // yields null here and never matches.
      if (transformer._interceptors.containsKey(canonicalName)) {
        throw new DfBuildError("class already loaded, can not instrument: "+canonicalName);
      }
    }

    // The transformer is registered only after the check passes, so every class loaded from here
    // on goes through transform.
    inst.addTransformer(transformer);
  }

  public static void premain(String agentArgs, Instrumentation inst) throws Exception {
    install(agentArgs, inst);
  }

  public static void agentmain(String agentArgs, Instrumentation inst) throws Exception {
    install(agentArgs, inst);
  }
}
