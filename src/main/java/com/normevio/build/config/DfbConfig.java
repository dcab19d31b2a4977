/*
 * Runs one target of a project definition as a child process. The shell turns the definition file
 * and the target's function name into a command line. Agent options go into the child's
 * environment only for instrumented targets, and the child's output goes straight to this
 * process's own output.
 */
package com.normevio.build.config;

import com.normevio.build.util.Shell;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.util.List;
import java.util.logging.Logger;

public class DfbConfig {
	private final Logger _logger = Logger.getLogger(getClass().getName(),
			"com.normevio.build.messages");
	private final File _projectDefFile;
	private final Shell _shell;
	private JavaAgentOptions _options;

	public DfbConfig(File defFile, JavaAgentOptions options) {
		_projectDefFile = defFile;
		_shell = Shell.fromEnvironment();
		_options = options;
	}

	public void invoke(DfbConfigTarget target) throws Exception {
		final List<String> cmdLine = _shell.callFunction(_projectDefFile, target.functionName());
		final ProcessBuilder pb = _shell.makeProcessBuilder(cmdLine);
		if (target.shouldInstrument()) {
			_options.put(pb.environment());
		}
		pb.redirectErrorStream(true).redirectOutput(Redirect.INHERIT).redirectError(Redirect.INHERIT);
		Process process = pb.start();
		// Blocks until the child ends; any nonzero exit is raised as an Error naming the target.
		int exitCode = process.waitFor();
		if (exitCode != 0) {
			throw new Error("Error invoking target: " + target);
		}
	}

	public File getOutDir() {
		return new File(_options.getOutDir());
	}
}
