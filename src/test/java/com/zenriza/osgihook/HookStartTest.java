/*
 * Starts one framework for the whole class from a temporary install whose plugins folder holds a
 * copy of the framework jar, with the runtime home given as the relative "rt". The tests then
 * check what the hook leaves behind: the static runtime and module folder fields of
 * ExternalJarHook, a log file, a copied generation library, and property lookups through
 * StambiaEnvironmentPropertyReader. The framework keeps running until FrameworkTest stops it after
 * all tests, so properties set on EnvironmentInfo in one test stay visible to the others.
 */
package com.zenriza.osgihook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenriza.osgihook.utils.JavaProps;
import com.zenriza.osgihook.utils.StambiaEnvironmentPropertyReader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * Starts the framework with a relative runtime home and the framework jar in an install's plugins
 * folder.
 */
class HookStartTest extends FrameworkTest {

	/**
	 * Where "rt" is expected to end up: inside "my install", next to plugins, rather than under
	 * the working directory.
	 */
	static Path runtime;

	@BeforeAll
	static void start() throws Exception {
		// Location of the jar on the test class path that holds Framework; Path.of turns the code
		// source URI into a file path.
		Path frameworkJar = Path.of(Framework.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// The space in "my install" makes the hook deal with a space in both the path and the URI.
		Path plugins = Files.createDirectories(tmp.resolve("my install/plugins"));
		// Keeps the original file name so the copy in plugins can be matched to the framework jar
		// by name.
		Path installedJar = Files.copy(frameworkJar, plugins.resolve(frameworkJar.getFileName()));
		runtime = tmp.resolve("my install/rt");

		Map<String, String> config = new HashMap<>();
		config.put("osgi.framework", installedJar.toUri().toString());
		// Relative on purpose; the check on the runtime directory shows it is resolved against the
		// install folder.
		config.put(JavaProps.RUNTIME_HOME.label(), "rt");
		startFramework(config);
	}

	@Test
	void startCreatesTheRuntimeFolderBesideThePluginsFolderAndLogs() throws Exception {
		// The stored runtime directory ends with a separator.
		assertEquals(runtime.toString() + File.separator, ExternalJarHook.stambiaRuntimeDir);
		String log = new String(Files.readAllBytes(runtime.resolve("log/com.zenriza.osgihook.log")));
		assertTrue(log.contains(" Start\n"), log);
		// Doubled because the module folder is expected to be the runtime directory, which already
		// has a trailing separator, followed by another separator and "modules".
		String modules = runtime + File.separator + File.separator + "modules";
		assertEquals(modules, ExternalJarHook.stambiaModuleFolder);
		assertEquals(modules, System.getProperty(JavaProps.MODULES_FOLDER.label()));
	}

	@Test
	void theFrameworkJarIsCopiedAsAGenerationLibrary() {
		// The copy gets the plain name org.eclipse.osgi.jar, whatever the file name of the
		// framework jar.
		assertTrue(Files.isRegularFile(runtime.resolve("build/lib/org.eclipse.osgi.jar")));
	}

	@Test
	void propertiesAreReadByNameThenAliasThenDefaultWithLeadingPlaceholders() {
		BundleContext context = framework.getBundleContext();
		EnvironmentInfo info = context.getService(context.getServiceReference(EnvironmentInfo.class));

		// Read by its name, this returns the configured value unchanged.
		assertEquals("rt", StambiaEnvironmentPropertyReader.readProperty(JavaProps.RUNTIME_HOME, info));
		// Only the alias gets a value, so a result of "false" shows that the lookup falls back to
		// the alias.
		info.setProperty(JavaProps.MODULES_AUTOMATIC_CREATION.getAlias(), "false");
		assertEquals("false", StambiaEnvironmentPropertyReader.readProperty(JavaProps.MODULES_AUTOMATIC_CREATION, info));
		// Neither the name nor the alias has a value here, so the default is returned.
		assertEquals("temp/deliveries", StambiaEnvironmentPropertyReader.readProperty(JavaProps.BUILD_DELIVERY_FOLDER, info));

		// The leading "@user.home" becomes the system property and the rest, "/a", is appended
		// unchanged.
		info.setProperty("stambia.runtime.home", "@user.home/a");
		assertEquals(System.getProperty("user.home") + "/a", StambiaEnvironmentPropertyReader.readProperty("stambia.runtime.home", info));
		info.setProperty("stambia.runtime.home", "@user.dir/b");
		assertEquals(System.getProperty("user.dir") + "/b", StambiaEnvironmentPropertyReader.readProperty("stambia.runtime.home", info));
		// only the listed settings get their placeholder replaced
		info.setProperty("other.setting", "@user.dir/b");
		assertEquals("@user.dir/b", StambiaEnvironmentPropertyReader.readProperty("other.setting", info));
	}
}
