/*
 * Reads the private int pid field of a process object through reflection; Field.get boxes it, so
 * the Integer cast holds.
 */
package com.normevio.build.adaptors;

import java.lang.reflect.Field;

@SuppressWarnings("rawtypes")
public class ProcessAdaptor {
	private final Object _process;
	
	public ProcessAdaptor(Object process) { 
		_process = process;
	}
	/*
	 * only works for nix processes.
	 */
	public Integer getUnixProcessId() throws Exception {
		// Throws NoSuchFieldException when the process's runtime class declares no pid field
		// itself.
		Class clazz = _process.getClass();
		Field pidField = clazz.getDeclaredField("pid");
		pidField.setAccessible(true);
		Integer pid = (Integer)pidField.get(_process);
		return pid;
	}

}
