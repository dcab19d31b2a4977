/*
 * Lists the shell functions a project definition provides, each flagged for whether its run gets
 * the agent; only BUILD_EXECUTE is flagged.
 */
package com.normevio.build.config;

public enum DfbConfigTarget {
	SCM_PRE("proj_scm_pre"),
	SCM_EXECUTE("proj_scm_execute"),
	SCM_POST("proj_scm_post"),
	BUILD_PRE("proj_build_pre", false /* intercept */),
	BUILD_EXECUTE("proj_build_execute",true /* intercept */),
	BUILD_POST("proj_build_post", false /* intercept */),
	SHOW("proj_show", false /* intercept */);

	private final String _functionName;
	private final boolean _enableInstrumentation;

	/**
	 * Targets built with only a function name run without instrumentation.
	 */
	DfbConfigTarget(String functionName) {
		this(functionName, false);
	}

	DfbConfigTarget(String functionName, boolean instrument) {
		_functionName = functionName;
		_enableInstrumentation = instrument;
	}

	public String functionName() {
		return _functionName;
	}

	public boolean shouldInstrument() {
		return _enableInstrumentation;
	}
}
