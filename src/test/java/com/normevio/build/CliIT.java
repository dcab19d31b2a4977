/*
 * Runs dfbuild.jar in child JVMs and checks its console output and exit codes. java is the shared
 * launcher, also used by AgentIT: it removes JAVA_TOOL_OPTIONS and DFI_NOSANITY inherited from the
 * test JVM, sets SHELL, and then applies the caller's map, so every run starts from the same
 * environment. defFile writes a definition file whose functions each echo their name and the
 * JAVA_TOOL_OPTIONS they see. The tests read the order of the targets and the injection of the
 * agent straight off stdout.
 */
package com.normevio.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line jobs, run as a user runs them: java -jar target/dfbuild.jar.
 */
class CliIT {
	/**
	 * Absolute, so the agent path dfbuild writes can be compared whatever directory a run starts
	 * in.
	 */
	static final File JAR = new File("target/dfbuild.jar").getAbsoluteFile();

	@TempDir
	File _tmp;

	static class Run {
		int exit;
		String out;
	}

	/** runs java with args in dir, stdout and stderr together, with SHELL set and env added */
	static Run java(File dir, Map<String, String> env, String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
		// Removed before putAll, so a test can still set either variable through env.
		pb.environment().remove("JAVA_TOOL_OPTIONS");
		pb.environment().remove("DFI_NOSANITY");
		pb.environment().put("SHELL", "/bin/bash");
		pb.environment().putAll(env);
		Process p = pb.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		byte[] buf = new byte[8192];
		// The merged stream is drained to its end before waitFor, so a child that prints a lot
		// never stalls on a full pipe.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		Run run = new Run();
		run.exit = p.waitFor();
		run.out = out.toString("UTF-8");
		return run;
	}

	Run dfbuild(String... args) throws Exception {
		List<String> all = new ArrayList<>(Arrays.asList("-jar", JAR.getPath()));
		all.addAll(Arrays.asList(args));
		// Runs in _tmp with nothing added, so relative --deffile and --outdir paths resolve there.
		return java(_tmp, Collections.<String, String>emptyMap(), all.toArray(new String[0]));
	}

	/** each function prints its name and its JAVA_TOOL_OPTIONS */
	File defFile() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String f : new String[] {"scm_pre", "scm_execute", "scm_post", "build_pre", "build_execute", "build_post", "show"}) {
			// For show this writes proj_show() { echo "<show>$JAVA_TOOL_OPTIONS"; }, so a bare
			// <show> line means no agent was set.
			sb.append("proj_").append(f).append("() { echo \"<").append(f).append(">$JAVA_TOOL_OPTIONS\"; }\n");
		}
		File def = new File(_tmp, "project.dfb.sh");
		Files.write(def.toPath(), sb.toString().getBytes("UTF-8"));
		return def;
	}

	@Test
	void versionPrintsTitleVersionAndHash() throws Exception {
		Run run = dfbuild("--version");
		// A title, a version token, then a 40 hex digit hash in parentheses, followed by nothing
		// but whitespace.
		assertTrue(run.out.matches("dfbuild: dfbuild - \\S+ \\([0-9a-f]{40}\\)\\s*"), run.out);
	}

	@Test
	void missingOptionsPrintHelp() throws Exception {
		defFile();
		// No arguments, a missing --outdir, and -h all print the usage, where * marks outdir; no
		// target function runs.
		for (Run run : new Run[] {dfbuild(), dfbuild("--target", "show", "--deffile", "project.dfb.sh"), dfbuild("-h")}) {
			assertTrue(run.out.contains("* --outdir <String: directory>"), run.out);
			assertFalse(run.out.contains("<show>"), run.out);
		}
	}

	@Test
	void showenvDumpsEnvironmentThenRunsTargets() throws Exception {
		defFile();
		Run run = dfbuild("--showenv", "--target", "show", "--deffile", "project.dfb.sh", "--outdir", "out");
		// The dump comes first and contains the SHELL that java sets.
		assertTrue(run.out.indexOf("SHELL->/bin/bash") < run.out.indexOf("<show>"), run.out);
		assertTrue(run.out.startsWith("Dumping Environment Variables"), run.out);
	}

	@Test
	void targetsRunInFixedOrderWithAgentOnlyInBuildExecute() throws Exception {
		defFile();
		// Targets are case-insensitive and given as comma lists or repeated flags, and the show
		// named twice runs once; output always follows scm, build, show.
		Run run = dfbuild("--target", "Show, BUILD", "--target", "scm,show", "--deffile", "project.dfb.sh", "--outdir", "out");
		assertEquals(0, run.exit, run.out);
		// Only build_execute sees the agent; the trailing space matches what JavaAgentOptions.put
		// leaves when no other options exist.
		String agent = "-javaagent:" + JAR + "=OUTDIR=" + new File(_tmp, "out").getAbsolutePath();
		StringBuilder expected = new StringBuilder();
		for (String f : new String[] {"scm_pre", "scm_execute", "scm_post", "build_pre", "build_execute", "build_post", "show"}) {
			expected.append("<").append(f).append(">").append(f.equals("build_execute") ? agent + " " : "").append("\n");
		}
		// The first output line is skipped; the rest must match exactly, so no extra lines are
		// allowed.
		assertEquals(expected.toString(), run.out.substring(run.out.indexOf('\n') + 1));

		// A definition file inside a directory whose name has a space must still load.
		new File(_tmp, "def dir").mkdir();
		Files.copy(new File(_tmp, "project.dfb.sh").toPath(), new File(_tmp, "def dir/p.sh").toPath());
		run = dfbuild("--target", "show", "--deffile", "def dir/p.sh", "--outdir", "out");
		assertEquals(0, run.exit, run.out);
		assertTrue(run.out.endsWith("<show>\n"), run.out);
	}

	@Test
	void badDefFileOrOutDirOrFailingFunctionStopsDfbuild() throws Exception {
		defFile();
		Files.write(new File(_tmp, "empty.sh").toPath(), new byte[0]);
		new File(_tmp, "full").mkdirs();
		Files.write(new File(_tmp, "full/file").toPath(), new byte[1]);
		Files.write(new File(_tmp, "fails.sh").toPath(), "proj_scm_pre() { exit 3; }\nproj_show() { echo shown; }\n".getBytes("UTF-8"));
		// Each row gives the deffile, the outdir and the expected message; full already holds one
		// file.
		String[][] cases = {
			{"missing.sh", "out", "project definition file not found: missing.sh"},
			{"empty.sh", "out", "project definition file is empty: empty.sh"},
			{"project.dfb.sh", "full", "output directory exists and is not empty: full"},
			{"fails.sh", "out", "Error invoking target: SCM_PRE"},
		};
		for (String[] c : cases) {
			Run run = dfbuild("--target", "scm,show", "--deffile", c[0], "--outdir", c[1]);
			assertNotEquals(0, run.exit, run.out);
			assertTrue(run.out.contains(c[2]), run.out);
			// No target prints in any case: the first three fail before any function runs, and in
			// the last, the failing scm_pre stops show.
			assertFalse(run.out.contains("<scm_pre>") || run.out.contains("shown"), run.out);
		}
	}

	@Test
	void execRunsCommandWithAgentAndExitsWithItsCode() throws Exception {
		// exec runs a shell command with the agent set and exits with its code, 7 here; the
		// relative outdir shows up absolute, resolved against _tmp.
		Run run = dfbuild("--exec", "echo \"[$JAVA_TOOL_OPTIONS]\"; exit 7", "--outdir", "rel");
		assertEquals(7, run.exit, run.out);
		assertTrue(run.out.contains("[-javaagent:" + JAR + "=OUTDIR=" + new File(_tmp, "rel").getAbsolutePath() + " ]"), run.out);

		// A jar path containing a space must appear unbroken in the agent option.
		File spacedJar = new File(_tmp, "jar dir/dfbuild.jar");
		spacedJar.getParentFile().mkdir();
		Files.copy(JAR.toPath(), spacedJar.toPath());
		run = java(_tmp, Collections.<String, String>emptyMap(), "-jar", spacedJar.getPath(), "--exec", "echo \"[$JAVA_TOOL_OPTIONS]\"", "--outdir", "rel");
		assertTrue(run.out.contains("[-javaagent:" + spacedJar + "=OUTDIR="), run.out);
	}

	@Test
	void consolidateAborts() throws Exception {
		// The old flag is refused with a message and a non-zero exit.
		Run run = dfbuild("--consolidate", "--outdir", "out");
		assertNotEquals(0, run.exit);
		assertTrue(run.out.contains("the --consolidate flag is no longer required"), run.out);
	}
}
