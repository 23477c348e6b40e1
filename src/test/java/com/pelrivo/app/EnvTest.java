package com.pelrivo.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EnvTest {

	@Test
	void dpStartupRunsEnvInitializeAndAnUnknownOsCountsAsWindows() {
		// DP's static block loads the native stand-in and calls Env.initialize; the OS property
		// name is a hidden string, so no prefix matches and the Windows default stands.
		assertEquals("mm1", DP.getString(1));
		assertTrue(Env.isWindows());
		assertFalse(Env.isMac());
		assertEquals(DP.getLabel(120), Env.profileFolderName);
		assertTrue(Env.usesControlKey());
		assertEquals(".omxmd", Env.EXTENSION_MAIL_DATA);
		assertEquals("_OMD", Env.SUFFIX_OMD);
	}
}
