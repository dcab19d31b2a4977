/*
 * Names a fixed set of JVM system properties; each constant looks its value up afresh on every
 * getValue call and passes it through Util.valueOf.
 */
package com.normevio.build.common;

import com.normevio.build.util.Util;

public enum JvmProp {
	JAVA_SPEC_VERSION("java.specification.version"),
	JAVA_HOME("java.home"),
	JAVA_VERSION("java.version"),
	OS_NAME("os.name"),
	OS_VERSION("os.version"),
	TMP_DIR("java.io.tmpdir"),
	USER_DIR("user.dir");
	
	private final String _key;
	JvmProp(String propKey) { _key = propKey;}
	public String getKey() { return _key; }
	public String getValue() { return Util.valueOf(System.getProperty(_key));}
	
}
