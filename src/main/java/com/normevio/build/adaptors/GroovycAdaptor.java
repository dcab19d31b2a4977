/*
 * Reads a Groovy compilation unit through reflection, since it is held only as an Object. Each
 * query calls getConfiguration and then a named method on the result. getSources walks the AST's
 * private modules and classes fields to map compiled class paths to their source files.
 */
package com.normevio.build.adaptors;

import com.normevio.build.common.LanguageSpec;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.StandardJavaFileManager;

public class GroovycAdaptor extends AbstractJavaCompilerAdaptor{

	private final Object _compilationUnit;
	
	public GroovycAdaptor(Object compilationUnit) {
		_compilationUnit = compilationUnit;
	}
	
	/**
	 * Groovy compilation exposes no javac file manager here, so callers receive null.
	 */
	@Override
	public StandardJavaFileManager getJavaFileManager() throws Exception {
		return null;
	}

	@Override
	public LanguageSpec getTargetLanguage() {
		return LanguageSpec.GROOVY_2;
	}

	/**
	 * getDeclaredMethod finds only methods declared on the configuration's own runtime class, not
	 * inherited ones.
	 */
	private Object invokeConfigurationMethod(String methodName) throws Exception { 
		Class<?> compilationUnitClass = _compilationUnit.getClass();
		Method getConfiguration = compilationUnitClass.getMethod("getConfiguration");
		Object configuration = getConfiguration.invoke(_compilationUnit);
		
		Class<?> configurationClass = configuration.getClass();
		Method method = configurationClass.getDeclaredMethod(methodName);  
		return method.invoke(configuration);
	}
	@Override
	public List<URI> getCompilerClassPath() throws Exception {
		@SuppressWarnings("unchecked")
		List<String> classpath = (List<String>)invokeConfigurationMethod("getClasspath");
		List<URI> uris = new ArrayList<URI>(classpath.size());
		// An empty classpath returns a fixed empty list rather than the presized one.
		if(classpath.size() == 0) {
			return Arrays.asList();
		}
		for(String path: classpath) {
			uris.add(new File(path).toURI());
		}
		return uris;
	}

	@Override
	public File getClassOutputDirectory() throws Exception {
		File targetDirectory = (File)invokeConfigurationMethod("getTargetDirectory");
		// With no target directory set, class files are taken to go to the current directory.
		if(targetDirectory == null) { 
			return new File(".").getAbsoluteFile();
		}
		return targetDirectory.getAbsoluteFile();			
	}

	public Map<String, String> getSources() throws Exception {
		@SuppressWarnings("rawtypes")
		Class compilationUnitClass = _compilationUnit.getClass();
		Object ast = compilationUnitClass.getMethod("getAST").invoke(_compilationUnit);
		
		@SuppressWarnings("rawtypes")
		Class astClass = ast.getClass();
		Field modulesField = astClass.getDeclaredField("modules");
		modulesField.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<Object> modules = (List<Object>)modulesField.get(ast);
		
		Map<String, String>retval = new HashMap<String, String>();
		Path inputDir = getCompilerInputDir().toPath();
		String outputDir = getClassOutputDirectory().getAbsolutePath();
		for(Object mn: modules) { 
			@SuppressWarnings("rawtypes")
			Class moduleNodeClass = mn.getClass();
			Field descriptionField = moduleNodeClass.getDeclaredField("description");
			descriptionField.setAccessible(true);
			String sourceFileName = (String)descriptionField.get(mn);
			
			Field classesField = moduleNodeClass.getDeclaredField("classes");
			classesField.setAccessible(true);
			@SuppressWarnings("unchecked")
			List<Object> classNodesList = (List<Object>)classesField.get(mn);
			for(Object cn: classNodesList) { 
				@SuppressWarnings("rawtypes")
				Class classNodeClass = cn.getClass();
				String name = (String)classNodeClass.getMethod("getName").invoke(cn);
				// A later module with the same class name overwrites the earlier entry.
				retval.put("file://" + outputDir + "/" + name.replace('.', '/') + ".class", "file://" + inputDir.resolve(sourceFileName));
			}
		}
		return retval;
	}
}
