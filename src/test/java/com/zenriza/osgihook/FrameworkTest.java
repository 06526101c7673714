package com.zenriza.osgihook;

import java.nio.file.Path;
import java.util.Map;

import org.eclipse.osgi.launch.EquinoxFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.launch.Framework;

/**
 * Runs a real framework from the test class path, which finds the hook through
 * hookconfigurators.properties: one a test class, each in a JVM of its own.
 */
abstract class FrameworkTest {

	@TempDir
	static Path tmp;
	static Framework framework;

	static void startFramework(Map<String, String> config) throws Exception {
		config.put("org.osgi.framework.storage", tmp.resolve("storage").toString());
		framework = new EquinoxFactory().newFramework(config);
		framework.start();
	}

	@AfterAll
	static void stopFramework() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}
}
