/*
 * Common view over a running compiler: its file manager, classpath, target language, and the
 * directories classes are read from and written to.
 */
package com.normevio.build.adaptors;

import com.normevio.build.common.LanguageSpec;

import java.io.File;
import java.net.URI;
import java.util.List;

import javax.tools.StandardJavaFileManager;

public interface JavaCompilerAdaptor {
	public StandardJavaFileManager getJavaFileManager() throws Exception;
	public List<URI> getCompilerClassPath() throws Exception; 

	public LanguageSpec getTargetLanguage();
	public File getClassOutputDirectory() throws Exception;	
	public File getCompilerInputDir() throws Exception;
	
}
