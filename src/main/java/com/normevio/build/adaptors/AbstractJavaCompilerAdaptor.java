/*
 * Base for compiler adaptors. Its constructor calls the overridable checkCompatibility before any
 * subclass constructor body runs, so overrides must not use subclass fields. The input directory
 * is the canonical working directory.
 */
package com.normevio.build.adaptors;

import java.io.File;
import java.util.Map;
import java.util.Properties;

public abstract class AbstractJavaCompilerAdaptor implements JavaCompilerAdaptor{

	AbstractJavaCompilerAdaptor() { 
		checkCompatibility();
	}
	
	@SuppressWarnings("rawtypes")
	protected String getJvmName() {
		Properties props = System.getProperties();
		Map propsMap = props;
		return propsMap.get("java.vm.name").toString();
	}	
	protected void checkCompatibility() { 
		return;
	}

	@Override
	public File getCompilerInputDir() throws Exception {
		return new File(".").getCanonicalFile();
	}

}
