/*
 * Starts one framework with an absolute runtime home in a temporary folder that is prepared first
 * with properties/protection.rules and with files holding "old". Each test builds small bundle
 * jars, installs them, and checks what the hook wrote into the runtime folder. The work is driven
 * by hook.properties in the bundle: "extract.<folder>" keys take comma-separated option sets,
 * "remove.<path>" keys delete, and "extractBundle" copies the bundle itself. All tests share the
 * running framework and the runtime folder, so each test uses its own symbolic names and target
 * folders.
 */
package com.zenriza.osgihook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenriza.osgihook.utils.HookHelper;
import com.zenriza.osgihook.utils.JavaProps;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipFile;

import org.eclipse.osgi.container.ModuleRevision;
import org.eclipse.osgi.storage.BundleInfo;
import org.eclipse.osgi.storage.bundlefile.BundleFile;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleRevision;

/**
 * Installs bundles that the test builds into a real framework, whose hook acts on their
 * hook.properties in a runtime folder prepared with protection rules and existing files.
 */
class RuntimeDeployerTest extends FrameworkTest {

	/**
	 * Mixes CRLF and LF so that -nocr and -forcecr both give output that differs from the input;
	 * with -nocr, "a\r\nb\n" becomes "a\nb\n".
	 */
	static final String TEXT = "a\r\nb\n";

	static Path runtime;

	@BeforeAll
	static void start() throws Exception {
		runtime = tmp.resolve("runtime");
		write("properties/protection.rules", "# protected files\n\n/protected/conf/*.txt\n/plugins/kept.jar\n*%20dir/*\n");
		// Each of these holds "old", so a test can tell whether the hook left it alone, overwrote
		// it or removed it.
		for (String existing : new String[] { "keep/conf/a.txt", "forced/conf/a.txt", "protected/conf/a.txt",
				"plugins/kept.jar", "protected dir/h.jar", "old/file.txt", "olddir/x/y.txt" }) {
			write(existing, "old");
		}

		Map<String, String> config = new HashMap<>();
		// An absolute path, in contrast to the relative home used in HookStartTest.
		config.put(JavaProps.RUNTIME_HOME.label(), runtime.toString());
		startFramework(config);
	}

	static void write(String path, String content) throws IOException {
		Path file = runtime.resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, content.getBytes(StandardCharsets.UTF_8));
	}

	static String read(String path) throws IOException {
		return new String(Files.readAllBytes(runtime.resolve(path)), StandardCharsets.UTF_8);
	}

	/**
	 * Builds a bundle jar from name and content pairs, without folder entries as some zip tools write
	 * it, and installs it the way an install does.
	 */
	static Bundle install(String jarName, String symbolicName, String version, String... entries) throws Exception {
		// Built outside the runtime folder, so the jar itself never counts as hook output.
		Path jar = tmp.resolve("bundles").resolve(jarName);
		Files.createDirectories(jar.getParent());
		// Closing the streams writes the jar's central directory, which has to happen before
		// installBundle reads the file.
		try (OutputStream out = Files.newOutputStream(jar); JarOutputStream zip = new JarOutputStream(out)) {
			// The manifest is written as an ordinary first entry; Bundle-ManifestVersion 2 is what
			// makes the framework honour Bundle-SymbolicName.
			zip.putNextEntry(new JarEntry("META-INF/MANIFEST.MF"));
			zip.write(("Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: " + symbolicName
					+ "\nBundle-Version: " + version + "\n").getBytes(StandardCharsets.UTF_8));
			// Entries come in name and content pairs, and an odd count fails with an index error.
			// Names such as "conf/a.txt" get no separate folder entry.
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new JarEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		// A "reference:" location makes the framework use the jar where it lies instead of copying
		// it into its storage.
		return framework.getBundleContext().installBundle("reference:" + jar.toUri());
	}

	static boolean hasEntry(String jar, String entry) throws IOException {
		try (ZipFile zip = new ZipFile(runtime.resolve(jar).toFile())) {
			return zip.getEntry(entry) != null;
		}
	}

	@Test
	void extractCopiesBundleFilesByTheirOptions() throws Exception {
		// Key "extract.conf" selects the bundle's conf folder, which keeps its name under each
		// -todir. The first set finds *.txt down into subfolders but leaves out /conf/skip.txt, so
		// etc gets conf/a.txt and conf/sub/b.txt but neither skip.txt nor run.sh.
		install("extract.jar", "test.extract", "1.0.0",
				"hook.properties", "extract.conf=-todir etc -pattern *.txt -recursive -exclude /conf/skip.txt"
						+ ",-todir unix -pattern a.txt -nocr,-todir dos -pattern run.sh -forcecr -executable"
						+ ",-todir keep -pattern a.txt,-todir forced -pattern a.txt -force\n"
						+ "extract.conf/sub=-todir flat -pattern *.txt -nodir\n",
				"conf/a.txt", TEXT, "conf/skip.txt", "s", "conf/sub/b.txt", "b", "conf/run.sh", "x\ny\n");

		// No line ending option is given, so the CRLF is kept.
		assertEquals(TEXT, read("etc/conf/a.txt"));
		assertEquals("b", read("etc/conf/sub/b.txt"));
		assertFalse(Files.exists(runtime.resolve("etc/conf/skip.txt")));
		assertFalse(Files.exists(runtime.resolve("etc/conf/run.sh")));

		assertEquals("a\nb\n", read("unix/conf/a.txt"));
		assertFalse(Files.exists(runtime.resolve("unix/conf/sub")));
		// With -forcecr each LF becomes CRLF, and -executable sets the executable flag.
		assertEquals("x\r\ny\r\n", read("dos/conf/run.sh"));
		assertTrue(Files.isExecutable(runtime.resolve("dos/conf/run.sh")));
		assertEquals("b", read("flat/b.txt"));

		// This file existed and the set has no -force, so it keeps "old"; the forced copy below is
		// replaced.
		assertEquals("old", read("keep/conf/a.txt"));
		assertEquals(TEXT, read("forced/conf/a.txt"));
	}

	@Test
	void removeDeletesBeforeTheExtractsOfTheSameBundle() throws Exception {
		// The remove keys come after the extract key in the file, yet olddir still receives
		// conf/a.txt, which shows that removal runs first.
		install("remove.jar", "test.remove", "1.0.0",
				"hook.properties", "extract.conf=-todir olddir -pattern a.txt\nremove.old/file.txt=\nremove.olddir=\n",
				"conf/a.txt", TEXT);

		assertFalse(Files.exists(runtime.resolve("old/file.txt")));
		// Removing old/file.txt deletes only that file, not its folder.
		assertTrue(Files.isDirectory(runtime.resolve("old")));
		assertFalse(Files.exists(runtime.resolve("olddir/x")));
		assertEquals(TEXT, read("olddir/conf/a.txt"));
	}

	@Test
	void protectionRulesKeepExistingTargets() throws Exception {
		// Even with -force, protected targets that already exist are kept, and so is a bundle copy
		// named kept.jar in plugins.
		install("protected.jar", "test.protected", "1.0.0",
				"hook.properties", "extract.conf=-todir protected -pattern *.txt -force\nextractBundle=-todir plugins -name kept\n",
				"conf/a.txt", TEXT, "conf/new.txt", "n");

		assertEquals("old", read("protected/conf/a.txt"));
		// a protected target that is missing is still written
		assertEquals("n", read("protected/conf/new.txt"));
		assertEquals("old", read("plugins/kept.jar"));
	}

	@Test
	void extractBundleCopiesTheBundleWithoutNestedJars() throws Exception {
		// The bundle carries a nested jar, which the copy is expected to leave out.
		install("a.jar", "test.a", "1.0.0",
				"hook.properties", "extractBundle=-todir plugins -name copied\n", "lib/inner.jar", "jar", "conf/a.txt", TEXT);
		assertTrue(hasEntry("plugins/copied.jar", "conf/a.txt"));
		assertTrue(hasEntry("plugins/copied.jar", "META-INF/MANIFEST.MF"));
		assertFalse(hasEntry("plugins/copied.jar", "lib/inner.jar"));

		// Without -todir or -name, the copy is expected in modules/core as core.jar.
		install("core.jar", "test.core", "1.0.0", "hook.properties", "extractBundle=-toModuleCoreFolder\n");
		assertTrue(hasEntry("modules/core/core.jar", "hook.properties"));

		// The empty entries "two" and "one" mark each version. Version 2.0.0 is installed first,
		// and finding "two" afterwards shows that the older 1.0.0 does not overwrite the copy.
		install("v2.jar", "test.v", "2.0.0", "hook.properties", "extractBundle=-todir versions -name v\n", "two", "");
		install("v1.jar", "test.v", "1.0.0", "hook.properties", "extractBundle=-todir versions -name v\n", "one", "");
		assertTrue(hasEntry("versions/v.jar", "two"));
		assertFalse(hasEntry("versions/v.jar", "one"));
	}

	@Test
	void generationLibrariesLandInBuildLibUnderTheirPlainName() throws Exception {
		// A bundle without hook.properties is still copied to build/lib, under its symbolic name
		// and without the version suffix.
		install("org.eclipse.emf.ecore_2.1.0.jar", "org.eclipse.emf.ecore", "2.1.0", "model.txt", "m");
		assertTrue(hasEntry("build/lib/org.eclipse.emf.ecore.jar", "model.txt"));
	}

	@Test
	void hookHelperExtractsToAFolderWithASpaceWithoutProtectionRules() throws Exception {
		Bundle bundle = install("h.jar", "test.helper", "1.0.0", "conf/a.txt", TEXT);
		// In this framework the revision is a ModuleRevision whose revision info is the storage
		// Generation, and that gives access to the raw BundleFile.
		ModuleRevision revision = (ModuleRevision) bundle.adapt(BundleRevision.class);
		BundleFile bundleFile = ((BundleInfo.Generation) revision.getRevisionInfo()).getBundleFile();
		// The rules cover this target, so the copy written below shows that
		// HookHelper.extractBundle ignores them and replaces the existing "old" file.
		assertTrue(ExternalJarHook.isProtected("/protected dir/h.jar"));

		HookHelper.extractBundle("h.jar", bundleFile, runtime.resolve("protected dir").toFile());
		assertTrue(hasEntry("protected dir/h.jar", "conf/a.txt"));
	}
}
