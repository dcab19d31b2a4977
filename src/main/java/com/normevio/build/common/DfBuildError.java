/*
 * Unchecked Error with a message, so throwers declare nothing.
 */
package com.normevio.build.common;

public class DfBuildError extends Error {
	public DfBuildError(String msg) {
		super(msg);
	}
}
