/*
 * Runs the packaged agent jar in child JVMs through CliIT.java and checks the files it writes and
 * the output it prints. noSanity builds the environment map that each run adds. That map always
 * sets DFI_NOSANITY=true, and it adds a JAVA_TOOL_OPTIONS that loads the agent with an OUTDIR when
 * given one. The tests cover a build from the example definition file, direct groovyc compiles, a
 * child process started under the agent, and the sanity checker refusing this JVM.
 */
package com.normevio.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.normevio.build.CliIT.Run;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent's jobs, run from the packaged jar the way dfbuild's build step and users load it.
 */
class AgentIT {
	/**
	 * The test JVM's working directory, against which the example definition file and target/lib
	 * are found.
	 */
	static final File BASE = new File("").getAbsoluteFile();

	@TempDir
	File _tmp;

	/**
	 * When agentOutDir is null only the sanity switch is set, leaving dfbuild to add the agent
	 * itself; the option has the same -javaagent:<jar>=OUTDIR=<dir> form that dfbuild writes.
	 */
	static Map<String, String> noSanity(String agentOutDir) {
		Map<String, String> env = new HashMap<>();
		env.put("DFI_NOSANITY", "true");
		if (agentOutDir != null) {
			env.put("JAVA_TOOL_OPTIONS", "-javaagent:" + CliIT.JAR + "=OUTDIR=" + agentOutDir);
		}
		return env;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	void readmeExampleCapturesGroovycCompileAsModule() throws Exception {
		File out = new File(_tmp, "out");
		Run run = CliIT.java(BASE, noSanity(null), "-jar", CliIT.JAR.getPath(), "--target", "build", "--deffile", "example/project.dfb.sh", "--outdir", out.getPath());
		assertEquals(0, run.exit, run.out);
		File module = new File(out, "module-0");
		assertTrue(new File(module, "src/src/com/acme/Greeter.groovy").isFile(), run.out);
		assertTrue(new File(module, "src/src/Hello.groovy").isFile());
		assertTrue(new File(module, "bin/com/acme/Greeter.class").isFile());
		assertTrue(new File(module, "bin/Hello.class").isFile());
		// Libraries are linked, not copied, and take a position prefix, 1_ for the first classpath
		// entry.
		assertTrue(Files.isSymbolicLink(new File(module, "lib/1_groovy.jar").toPath()));
		String json = read(new File(module, "module.json"));
		assertTrue(json.contains("\"languageCode\":\"groovy\"") && json.contains("\"languageVersion\":\"2\""), json);
		assertTrue(json.contains("\"name\":\"module-0\"") && json.contains("out/module-0/lib\""), json);
		// The example should yield exactly one captured compile.
		assertFalse(new File(out, "module-1").exists());
	}

	@Test
	void groovycCapturesNestedClassJointCompileAndAbsoluteSourcePath() throws Exception {
		String[] sources = {"s/org/q/K.groovy", "t/org/r/L.groovy", "u/org/v/M.groovy"};
		String[] texts = {"package org.q; class K { static class In { } }", "package org.r; class L { }", "package org.v; class M { }"};
		// A plain compile, a joint compile with -j, and a source given by absolute path; the
		// relative paths resolve against _tmp, the working directory of each run.
		String[][] options = {{"-d", "o1", sources[0]}, {"-j", "-d", "o2", sources[1]}, {"-d", "o3", new File(_tmp, sources[2]).getPath()}};
		String[] classes = {"org/q/K$In.class", "org/r/L.class", "org/v/M.class"};
		String outDir = new File(_tmp, "out").getPath();
		for (int i = 0; i < 3; i++) {
			File source = new File(_tmp, sources[i]);
			source.getParentFile().mkdirs();
			Files.write(source.toPath(), texts[i].getBytes("UTF-8"));
			String[] args = {"-cp", new File(BASE, "target/lib/groovy.jar").getPath(), "org.codehaus.groovy.tools.FileSystemCompiler"};
			// Each run is its own JVM writing into the shared outDir, so the module numbers follow
			// the run order: 0, 1, 2.
			Run run = CliIT.java(_tmp, noSanity(outDir), concat(args, options[i]));
			assertEquals(0, run.exit, run.out);
			File module = new File(outDir, "module-" + i);
			assertTrue(new File(module, "src/" + sources[i]).isFile(), run.out);
			assertTrue(new File(module, "bin/" + classes[i]).isFile(), run.out);
			assertTrue(new File(module, "module.json").isFile(), run.out);
		}
		// Besides K$In, the outer class of the nested-class compile must be captured as well.
		assertTrue(new File(outDir, "module-0/bin/org/q/K.class").isFile());
	}

	static String[] concat(String[] a, String[] b) {
		String[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	@Test
	void childProcessGetsAgentAndNoticeIsScrubbed() throws Exception {
		String outDir = new File(_tmp, "out").getPath();
		// ChildSpawner, running under the agent, starts a child JVM with JAVA_TOOL_OPTIONS removed
		// from its environment.
		Run run = CliIT.java(BASE, noSanity(outDir), "-cp", "target/test-classes", ChildSpawner.class.getName());
		assertEquals(0, run.exit, run.out);
		// ProcessBuilder.start must hand back the agent's own Process class.
		assertTrue(run.out.contains("process: com.normevio.build.instrumentation.ScrubbedProcess"), run.out);
		// The child sees the agent option again even though ChildSpawner removed it.
		assertTrue(run.out.contains("child out: -javaagent:" + CliIT.JAR + "=OUTDIR=" + outDir + "\n"), run.out);
		assertTrue(run.out.contains("child err: SEVERE: unsupported JVM specification version"), run.out);
		// The JVM's JAVA_TOOL_OPTIONS notice is filtered from the child's stderr, while its other
		// error lines still come through.
		assertFalse(run.out.contains("child err: Picked up JAVA_TOOL_OPTIONS"), run.out);
	}

	@Test
	void sanityChecksRefuseThisJvmUnlessDisabled() throws Exception {
		String outDir = new File(_tmp, "out").getPath();
		String[] checker = {"-cp", CliIT.JAR.getPath(), "com.normevio.build.util.SanityChecker", outDir};
		// An empty map leaves the environment that CliIT.java produces, with both variables
		// cleared.
		Run refused = CliIT.java(_tmp, Collections.<String, String>emptyMap(), checker);
		assertNotEquals(0, refused.exit);
		assertTrue(refused.out.contains("java.specification.version => ") && refused.out.contains("java.lang.Error: unsupported JVM specification version"), refused.out);

		Run reported = CliIT.java(_tmp, noSanity(null), checker);
		assertEquals(0, reported.exit, reported.out);
		assertTrue(reported.out.contains("This might be fatal, but continuing because DFI_NOSANITY=true"), reported.out);
		// With the switch on, the checker keeps going but does not report success.
		assertFalse(reported.out.contains("All checks pass!"));

		Map<String, String> agentOnly = noSanity(outDir);
		// The agent alone, without the switch: even -version must fail with the sanity error.
		agentOnly.remove("DFI_NOSANITY");
		Run agent = CliIT.java(_tmp, agentOnly, "-version");
		assertNotEquals(0, agent.exit, agent.out);
		assertTrue(agent.out.contains("unsupported JVM specification version"), agent.out);
	}
}
