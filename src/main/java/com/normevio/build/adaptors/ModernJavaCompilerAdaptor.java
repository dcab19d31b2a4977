/*
 * Wraps a javac compiler object and reads its private fileManager and options fields reflectively.
 * It accepts only a VM whose name contains "Java HotSpot(TM)"; on any other VM, construction fails
 * through checkCompatibility.
 */
package com.normevio.build.adaptors;

import com.normevio.build.common.LanguageSpec;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.tools.FileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;

public class ModernJavaCompilerAdaptor extends AbstractJavaCompilerAdaptor{

	private final Object _javaCompiler;
	
	public ModernJavaCompilerAdaptor(Object javaCompiler) { 
		_javaCompiler = javaCompiler;	
	}
	
	
	@Override
	public void checkCompatibility() {
		String vmname = getJvmName();
		if(vmname.indexOf("Java HotSpot(TM)") >= 0) { 
			return;
		}
		throw new Error("Unsupported Java VM detected [" + vmname + "]");		
	}

	@Override
	public StandardJavaFileManager getJavaFileManager() throws Exception { 
		// The file manager is read from a private field, so this depends on the compiler class
		// declaring "fileManager" itself.
		Field fileManagerField = _javaCompiler.getClass().getDeclaredField("fileManager");
		fileManagerField.setAccessible(true);
		return (StandardJavaFileManager)fileManagerField.get(_javaCompiler);
	}
	
	@Override
	public List<URI> getCompilerClassPath() throws Exception { 
		
		StandardJavaFileManager sjfm = getJavaFileManager();
		Iterable<? extends File> locations = sjfm.getLocation(StandardLocation.CLASS_PATH);  
	
		List<URI> locationList = new ArrayList<URI>();
		for(File location: locations) { 
			locationList.add(location.getCanonicalFile().toURI());
		}
		return locationList;		
	}
	
	@Override
	public LanguageSpec getTargetLanguage() { 
		// If reading -target fails or yields empty, the running JVM's specification version (e.g.
		// "1.8") is used instead.
		String targetJvmSpec = null;
		try {
			targetJvmSpec = getOptionValue("-target");
		}
		catch(Exception e) {
			// ignore
		}
		if(targetJvmSpec == null || targetJvmSpec.length() == 0) {
			targetJvmSpec = System.getProperty("java.specification.version");// not as good, but better than nothing
		}
		return LanguageSpec.valueOf("Java", targetJvmSpec);				
	}
	
	@Override
	public File getClassOutputDirectory() throws Exception {
		StandardJavaFileManager sjfm = getJavaFileManager();
		// Asks for an output file named "empty.properties" in the unnamed package only to find its
		// location; the parent of that path is the class output directory.
		FileObject compileOutputFileObject = sjfm.getFileForOutput(StandardLocation.CLASS_OUTPUT, "", "empty.properties", null);
		URI uri = compileOutputFileObject.toUri();
		return new File(uri).getAbsoluteFile().getParentFile();
	}
	
	/**
	 * Looks up optionName via the options object's get(String); an absent option becomes "", never
	 * null.
	 */
	private String getOptionValue(String optionName) throws Exception {
		Field optionsField = _javaCompiler.getClass().getDeclaredField("options");
		optionsField.setAccessible(true);
		Object options = optionsField.get(_javaCompiler);
		Method optionsGetMethod = options.getClass().getMethod("get", String.class);
		Object optionGetValue = optionsGetMethod.invoke(options, optionName);
		if(optionGetValue == null) {
			return "";
		}
		return optionGetValue.toString();		
	}
	
	/**
	 * Reflection failures surface as an Error rather than a false result.
	 */
	public boolean isProcOnly() {
		try {
			String procValue = getOptionValue("-proc:");	
			return "only".equals(procValue);
		}
		catch(Exception e) {
			throw new Error(e);
		}
	}
}
