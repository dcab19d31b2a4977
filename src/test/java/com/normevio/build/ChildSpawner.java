package com.normevio.build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Run under the agent by AgentIT: starts a child JVM without JAVA_TOOL_OPTIONS and relays what the
 * child prints, each line marked with the stream it came on.
 */
public class ChildSpawner {
	public static void main(String[] args) throws Exception {
		// Any argument marks the child run, which only prints the JAVA_TOOL_OPTIONS it got, or
		// "null" when it has none.
		if (args.length > 0) {
			System.out.println(System.getenv("JAVA_TOOL_OPTIONS"));
			return;
		}
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), ChildSpawner.class.getName(), "child");
		// Removed so that any agent option the child reports must have been added back when the
		// process was started.
		pb.environment().remove("JAVA_TOOL_OPTIONS");
		Process p = pb.start();
		System.out.println("process: " + p.getClass().getName());
		// Every stdout line is relayed before any stderr line, so the order between the two
		// streams is not kept.
		relay("child out: ", p.getInputStream());
		relay("child err: ", p.getErrorStream());
		// The child's exit code becomes this JVM's exit code.
		System.exit(p.waitFor());
	}

	static void relay(String prefix, InputStream in) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		for (String line; (line = reader.readLine()) != null;) {
			System.out.println(prefix + line);
		}
	}
}
