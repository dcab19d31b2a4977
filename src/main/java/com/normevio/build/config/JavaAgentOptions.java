/*
 * Holds the agent's key=value options, either parsed from the agent argument string or set
 * directly. It renders them back into a -javaagent option for this agent's own jar, as a plain
 * string or merged into a child's JAVA_TOOL_OPTIONS.
 */
package com.normevio.build.config;

import com.normevio.build.common.Constants;
import com.normevio.build.common.DfBuildError;
import com.normevio.build.util.Util;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class JavaAgentOptions {
    private final Map<String, String> _args;
    static final private String ALINE_DFB_OUTDIR = "OUTDIR";
    static final private String ARG_SEP = ",";
    public JavaAgentOptions() { _args = new HashMap<>(); }
    /**
     * Parses comma-separated pairs, e.g. "OUTDIR=/o,x=1" gives two entries; a pair with no '=' or
     * with several, such as "a=" or "a=b=c", throws DfBuildError, and a repeated key keeps its
     * last value.
     */
    public JavaAgentOptions(String agentMainArgs) {
        _args = new HashMap<>();
        if (agentMainArgs == null) {
            throw new Error("Invalid dfbuild-agent args: " +
                agentMainArgs + ", " +
                "JAVA_TOOL_OPTIONS" + "=" +
                Constants.JAVA_TOOL_OPTIONS_VALUE);
        }
        for (final String pair : agentMainArgs.split(ARG_SEP)) {
            final String[] kv = pair.split("=");
            if (kv.length != 2) {
                throw new DfBuildError("Invalid argument, expecting key=value pair: " + pair);
            }
            _args.put(kv[0], kv[1]);
        }
    }

    /** Used to put the javaagent into environment */
    public void put(final Map<String, String> environment) {
        final String javaToolOptionsValue = Util.valueOf(environment.get("JAVA_TOOL_OPTIONS"));
        // Splits existing options on single spaces and puts this agent's option first. Every other
        // option is kept in order, but earlier -javaagent entries for this same jar are dropped so
        // repeated calls don't stack them.
        final String[] currentJavaToolOptions = javaToolOptionsValue.split(" ");
        final StringBuilder newJavaToolOptions = new StringBuilder(makeJavaAgentString());
        for(final String option : currentJavaToolOptions) {
            // ignore any previous -javaagent pointing at this agent's jar
            if (!option.startsWith("-javaagent:" + getDfbJarFile())) {
                newJavaToolOptions.append(" ").append(option);
            }
        }
        environment.put("JAVA_TOOL_OPTIONS", newJavaToolOptions.toString());
    }

    /** Used to get the javaagent into format to be added to any java command line */
    public String makeJavaAgentString() {
        // With args {OUTDIR=/o} this yields "-javaagent:/path/agent.jar=OUTDIR=/o"; with no args
        // the trim removes the "=" instead, leaving only the jar path. Entry order follows HashMap
        // iteration.
        final StringBuilder javaAgentBuilder =
            new StringBuilder("-javaagent:" + getDfbJarFile() + "=");
        for(final Map.Entry<String, String> arg : _args.entrySet()) {
            javaAgentBuilder.append(arg.getKey() + "=" + arg.getValue() + ARG_SEP);
        }
        // remove trailing ARG_SEP
        return javaAgentBuilder.substring(0, javaAgentBuilder.length() - 1);
    }
    public void setOutDir(File outDir) { setOutDir(outDir.getAbsolutePath()); }
    public void setOutDir(String outDir) {
        _args.put(ALINE_DFB_OUTDIR, outDir);
    }
    public String getOutDir() { return Util.valueOf(_args.get(ALINE_DFB_OUTDIR)); }

    private String getDfbJarFile() {
        Class clazz = getClass();
        // The jar or directory this class was loaded from, made absolute.
        File f = new File(URI.create(clazz.getProtectionDomain().getCodeSource().getLocation().toString()));
        return f.getAbsolutePath();
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        for(Map.Entry<String, String> arg : _args.entrySet()) {
            sb.append(arg.getKey() + ": " + arg.getValue() + ", ");
        }
        // Cuts the trailing ", "; with no args only the "{" is kept.
        return sb.substring(0, Math.max(1, sb.length() - 2)) +
                  "} -> " + makeJavaAgentString();
    }
}
