/*
 * Checks JavaAgentOptions both ways: parsing an agent argument string and writing the agent option
 * into an environment map.
 */
package com.normevio.build.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.normevio.build.common.DfBuildError;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JavaAgentOptionsTest {
	@Test
	void parsesKeyValuePairsAndRefusesOthers() {
		assertEquals("/x", new JavaAgentOptions("K=v,OUTDIR=/x").getOutDir());
		assertEquals("", new JavaAgentOptions("K=v").getOutDir());
		// Input must be a comma list of key=value pairs; a bare key, a trailing bare key, a second
		// = and an empty string are refused.
		for (String bad : new String[] {"OUTDIR", "OUTDIR=/x,K", "OUTDIR=a=b", ""}) {
			assertThrows(DfBuildError.class, () -> new JavaAgentOptions(bad), bad);
		}
		// null must throw an Error as well.
		assertThrows(Error.class, () -> new JavaAgentOptions(null));
	}

	@Test
	void putPlacesAgentFirstKeepsOtherOptionsAndDropsOldCopy() {
		JavaAgentOptions options = new JavaAgentOptions();
		options.setOutDir("/new");
		String agent = options.makeJavaAgentString();
		assertTrue(agent.startsWith("-javaagent:/") && agent.endsWith("=OUTDIR=/new"), agent);
		Map<String, String> env = new HashMap<>();
		env.put("JAVA_TOOL_OPTIONS", "-Xmx64m " + agent.replace("/new", "/old") + " -Dk=v");
		options.put(env);
		// The new agent goes first, the old agent entry is dropped, and the other options keep
		// their order.
		assertEquals(agent + " -Xmx64m -Dk=v", env.get("JAVA_TOOL_OPTIONS"));

		Map<String, String> empty = new HashMap<>();
		options.put(empty);
		// With no earlier value, the result is the agent followed by one space.
		assertEquals(agent + " ", empty.get("JAVA_TOOL_OPTIONS"));
	}
}
