/*
 * Command-line entry point that parses options with joptsimple and then does one of two things. It
 * can run named targets from a project definition file through a DfbConfig, or run a shell command
 * whose environment carries agent settings. Control goes from main to processArgs, which sends
 * work to processTargets (validation, then scm, build and show) or to processExec. The required
 * output directory is stored in the shared _agentOptions before any target runs, and that object
 * is handed to DfbConfig.
 */
package com.normevio.build;

import com.normevio.build.config.DfbConfig;
import com.normevio.build.config.DfbConfigTarget;
import com.normevio.build.config.JavaAgentOptions;
import com.normevio.build.util.Shell;
import com.normevio.build.util.Util;
import com.normevio.joptsimple.OptionParser;
import com.normevio.joptsimple.OptionSet;
import com.normevio.joptsimple.OptionSpec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class Main {
	
	private final OptionParser _parser = new OptionParser();
	private final OptionSpec<String> _outDirOptionSpec;
	private final OptionSpec<String> _defFileOptionSpec;
	private final OptionSpec<String> _targetOptionSpec;
	private final OptionSpec<String> _execOptionSpec;
	private final OptionSpec<String> _relativizeOptionSpec;
	/**
	 * Receives the File output directory in processArgs; processExec builds its own separate
	 * instance instead of using this one.
	 */
	private final JavaAgentOptions _agentOptions = new JavaAgentOptions();

	
	/**
	 * Parse-time rules: outdir is always required, target is required unless consolidate or exec
	 * is given, deffile is required only with target, and a bare --exec yields "commands".
	 */
	private Main() {
		_parser.accepts("showenv", "display all environment variables");
		_parser.accepts("consolidate", "consolidate modules into directories designed to be stable across build.");	
		_parser.accepts("version", "display the version and git hash");
		_relativizeOptionSpec = _parser.accepts("relativize", "ignored, src files will always be relative to: " + Util.getBaseDir()).withRequiredArg().describedAs("directory");
		_execOptionSpec = _parser.accepts("exec", "execute the given command in a dfbuild agent instrumented shell").withOptionalArg().defaultsTo("commands");
		_outDirOptionSpec = _parser.accepts("outdir", "output directory for aline modules").withRequiredArg().describedAs("directory").required();
		_targetOptionSpec = _parser.accepts("target", "target(s) to execute [show, scm, build]").requiredUnless("consolidate", "exec").withRequiredArg().describedAs("target name or exec");
		_defFileOptionSpec = _parser.accepts("deffile", "dfb project def file").requiredIf("target").withRequiredArg().describedAs("project.dfb." + (Util.isWindows() ? "bat":"sh"));

		_parser.acceptsAll(Arrays.asList("h", "?"), "show help").forHelp();
	}

	private void processArgs(String[] args) throws IOException {
		List<String> argsList = Arrays.asList(args);
		// Checked on the raw arguments because parse would reject a command line lacking the
		// required --outdir.
		if(argsList.contains("--version")) {
			showVersion();
			return;
		}
		// Unlike --version, this does not return, so normal parsing and dispatch still follow.
		if(argsList.contains("--showenv")) {
			showEnv();
		}
		try {
			OptionSet parsed = _parser.parse(args);
			File outDir = new File(_outDirOptionSpec.value(parsed));
			_agentOptions.setOutDir(outDir);
			if(parsed.has("relativize")) {
			}
			// Returning here means --exec is ignored when --target is present; --consolidate is
			// only passed on to build.
			if(parsed.has("target")) {
				processTargets(parsed, outDir);
				return;
			}
			if(parsed.has("exec")) {
				processExec(_execOptionSpec.value(parsed), outDir);
			}
			if(parsed.has("consolidate")) {
				consolidate(outDir);
			}
		}
		catch(Exception e) {
			// Any Exception from parsing or from the dispatched work ends with the usage text; an
			// Error, such as the one consolidate throws, is not caught.
			_parser.printHelpOn(System.out);		
		}
	}
	/**
	 * Repeated and comma-separated values become one lowercase set, e.g. --target "Build, scm"
	 * --target show gives {build, scm, show}.
	 */
	private void processTargets(OptionSet parsed, File outDir) throws Exception {
		Set<String> targets = new HashSet<String>();
		List<String> targetList = _targetOptionSpec.values(parsed);
		for(String t: targetList) {
			for(String u: t.split(",")) {
				targets.add(u.trim().toLowerCase());
			}
		}
		if(targetList.size() > 0) {
			File defFile = new File(_defFileOptionSpec.value(parsed));
			if (!defFile.exists()) {
				Util.fatal("deffile.notfound", defFile);				
			}
			if (defFile.length() == 0) { 
				Util.fatal("deffile.empty", defFile);
			}
			if (!defFile.canRead()) { 
				Util.fatal("deffile.cantopen", defFile);
			}
			// The output directory must be missing or empty; mkdirs then creates it along with any
			// parents.
			if (outDir.exists() && (outDir.list().length > 0)) {
				Util.fatal("outdir.exists", outDir);
			}
			outDir.mkdirs();
			processTargets(targets, defFile, outDir, parsed.has("consolidate"));
		}
	}
	/**
	 * Targets always run in scm, build, show order whatever order was given; a failure inside one
	 * is printed and the next still runs.
	 */
	private void processTargets(Set<String> targets, File defFile, File outDir, boolean consolidate) throws Exception {
		System.out.println("Executing targets: " + targets);
		DfbConfig dfbConfig = new DfbConfig(defFile, _agentOptions);
		if(targets.contains("scm")) {
			scm(dfbConfig);
		}
		if (targets.contains("build")) { 
			build(dfbConfig, consolidate);
		}
		if (targets.contains("show")) { 
			show(dfbConfig);
		}
	}
	/**
	 * An exception in any phase skips the remaining phases of this target only.
	 */
	private void scm(DfbConfig config) {
		try { 
			config.invoke(DfbConfigTarget.SCM_PRE);
			config.invoke(DfbConfigTarget.SCM_EXECUTE);
			config.invoke(DfbConfigTarget.SCM_POST);
		}
		catch(Exception e) { 
			e.printStackTrace();
		}
	}
	/**
	 * Consolidation sits between execute and post; its Error escapes this catch block.
	 */
	private void build(DfbConfig config, boolean consolidate) {
		try { 
			config.invoke(DfbConfigTarget.BUILD_PRE);
			config.invoke(DfbConfigTarget.BUILD_EXECUTE);
			if(consolidate) {
				consolidate(config.getOutDir());
			}
			config.invoke(DfbConfigTarget.BUILD_POST);
		}
		catch(Exception e) { 
			e.printStackTrace();
		}
	}
	private void show(DfbConfig config) {
		try { 
			config.invoke(DfbConfigTarget.SHOW);
		}
		catch(Exception e) { 
			e.printStackTrace();
		}
	}

	/**
	 * Always throws, so a build given --consolidate stops here with this message.
	 */
	private void consolidate(File outputDir) throws IOException { 
		throw new Error("the --consolidate flag is no longer required, please remove it. Leaving it in the command line might lead someone to believe that is has some sort of effect or " +
			"that they too should replicate the practice.");
		
	}
	
	/**
	 * Runs cmdLine in the environment's shell with stderr merged into stdout on this console. The
	 * absolute output directory is put into the child's environment before it starts. A nonzero
	 * exit code becomes this process's exit code; zero just returns.
	 */
	private void processExec(String cmdLine, File outDir) {
		Shell shell = Shell.fromEnvironment();
		ProcessBuilder pb = shell.makeProcessBuilder();
		pb.redirectErrorStream(true)
		.redirectOutput(ProcessBuilder.Redirect.INHERIT)
		.redirectError(ProcessBuilder.Redirect.INHERIT);
		JavaAgentOptions config = new JavaAgentOptions();
		config.setOutDir(outDir.getAbsolutePath());
		config.put(pb.environment());
		try {
			Process p = shell.executeShellCommand(pb, cmdLine);
			int exitCode =  p.waitFor();
			if(exitCode != 0) {
				System.err.println("abnormal termination, exit code: " + exitCode);
				System.exit(exitCode);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showEnv() { 
		System.out.println("Dumping Environment Variables");
		for(Map.Entry<String, String> env: System.getenv().entrySet()) {
			System.out.println(env.getKey() + "->" + env.getValue());
		}
		System.out.println("");
	}
	/**
	 * Prints title, version and Scm-Hash from the manifest of the jar this class was loaded from;
	 * if that location cannot be opened as a jar, the stack trace is printed instead.
	 */
	private void showVersion() { 
		try {
			File selfJar = Paths.get(this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).toFile();
			JarFile selfJarFile = new JarFile(selfJar);
			Manifest m = selfJarFile.getManifest();
			selfJarFile.close();
			Attributes attribs = m.getMainAttributes();
			String name = attribs.getValue("Implementation-Title");
			String version = attribs.getValue("Implementation-Version");
			String hash = Util.valueOf(attribs.getValue("Scm-Hash"));
			System.out.println(String.format("dfbuild: %s - %s (%s)", name, version, hash));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	
	public static void main(String args[]) throws Exception {
		Main m = new Main();
		m.processArgs(args);
	}
}
