/*
 * Fixed set of source language and version pairs, which can be looked up from a language name and
 * a version string.
 */
package com.normevio.build.common;

public enum LanguageSpec {
	JAVA_11("Java", "1.1"),
	JAVA_12("Java", "1.2"),
	JAVA_13("Java", "1.3"),
	JAVA_14("Java", "1.4"),
	JAVA_15("Java", "1.5"),
	JAVA_16("Java", "1.6"),
	JAVA_17("Java", "1.7"),
	JAVA_18("Java", "1.8"),
	JAVA_19("Java", "1.9"),
	
	GROOVY_1("Groovy", "1"),
	GROOVY_2("Groovy", "2");

	private final String _lang;
	private final String _spec;

	LanguageSpec(String lang, String spec) {
		_lang = lang;
		_spec = spec;
	}
	
	public String getLanguage() {
		return _lang;
	}
	
	public String getSpec()    {
	    return _spec;
	}
	
	/**
	 * Builds the constant name, e.g. ("Java", "1.8") gives "JAVA_18" and ("groovy", "2") gives
	 * "GROOVY_2"; a pair with no matching constant makes Enum.valueOf throw
	 * IllegalArgumentException.
	 */
	public static LanguageSpec valueOf(String lang, String spec) {
		return valueOf(lang.toUpperCase() + "_" + spec.replace(".", ""));
	}
}
