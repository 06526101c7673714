/*
 * Hooks into Equinox bundle-file wrapping to deploy files out of bundles as the framework loads
 * them, without ever wrapping anything. On every wrapBundleFile call, jars of a fixed set of
 * libraries are first extracted to build/lib. Then the bundle's hook.properties, if present,
 * drives copy, delete and bundle-extraction steps. Every bundle extraction passes through
 * doExtractBundle, which records the last extracted version per symbolic name in instance state so
 * that an older version cannot replace a newer one.
 */
package com.zenriza.osgihook;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.internal.hookregistry.BundleFileWrapperFactoryHook;
import org.eclipse.osgi.storage.BundleInfo;
import org.eclipse.osgi.storage.bundlefile.BundleEntry;
import org.eclipse.osgi.storage.bundlefile.BundleFile;
import org.eclipse.osgi.storage.bundlefile.BundleFileWrapper;
import org.eclipse.osgi.storage.bundlefile.DirBundleFile;
import org.eclipse.osgi.util.ManifestElement;
import org.osgi.framework.Constants;
import org.osgi.framework.Version;

/**
 * @see BundleFileWrapperFactoryHook
 */
public class RuntimeDeployer implements BundleFileWrapperFactoryHook {

	private final static String OSGI_BUNDLE_NAME = "org.eclipse.osgi";

	/**
	 * File-name prefixes of jars that are extracted to build/lib whether or not they carry a
	 * hook.properties entry.
	 */
	private final static Collection<String> GEN_LIBS_BUNDLE_NAME = Arrays.asList(OSGI_BUNDLE_NAME,
			"org.eclipse.emf.common",
			"org.eclipse.emf.ecore",
			"org.eclipse.emf.ecore.xmi");

	/**
	 * Holds the symbolic name and parsed Bundle-Version read from a bundle manifest.
	 */
	private static class ManifestInfo {
		String bundleName;
		Version version;

		static ManifestInfo of(String name, String version) {
			ManifestInfo m = new ManifestInfo();
			m.bundleName = name;
			m.version = Version.parseVersion(version);
			return m;
		}
	}

	/**
	 * Maps a bundle symbolic name to the version last passed to extractBundle by this instance; it
	 * is read and updated only in doExtractBundle.
	 */
	private Map<String, Version> versionByBundleNameToDeploy = new HashMap<>();
	private final Logger logger = Logger.getLogger(getClass().getName());

	// Some libs may be required during generation, it is not hot deploy
	private void handleBundlesRequiredForGeneration(BundleFile bundleFile) {
		// Directory bundles are ignored, and a name matches only when followed by '_' or '-', so
		// "org.eclipse.emf.ecore.xmi_2.1.jar" matches the xmi entry and not
		// "org.eclipse.emf.ecore".
		Optional<String> opt = GEN_LIBS_BUNDLE_NAME
				.stream()
				.filter(fName -> !(bundleFile instanceof DirBundleFile)
						&& (bundleFile.getBaseFile().getName().startsWith(String.format("%s_", fName))
								|| bundleFile.getBaseFile().getName().startsWith(String.format("%s-", fName)))
							)
				// select the first fName to perform the extraction only once
				.findFirst();
		if(!opt.isPresent()) return;
		String bundleName = bundleFile.getBaseFile().getName();
		ExternalJarHook.logln(String.format("	Line \"%s\" detected", bundleName));
		try {
			// Any failure, including a manifest that cannot be read, is logged and does not stop
			// the wrapping of the bundle.
			doExtractBundle(getManifestInfo(bundleFile), bundleName, bundleFile, "-todir build/lib -name " + opt.get(), true);
		} catch(Exception ex) {
			logger.log(Level.SEVERE, "Error while extracting bundle", ex);
		}
	}

	@Override
	public BundleFileWrapper wrapBundleFile(BundleFile bundleFile,
			BundleInfo.Generation generation, boolean base) {
		handleBundlesRequiredForGeneration(bundleFile);
		// Collects the "key=value" pairs handled during this call.
		Set keys = new HashSet();
		BundleEntry hookPropertiesEntry = bundleFile
				.getEntry("hook.properties");
		if (hookPropertiesEntry != null) {
			Properties hookProperties = new Properties();
			try {
				try (InputStream is = new BufferedInputStream(hookPropertiesEntry
						.getFileURL().openStream())) {
					hookProperties.load(is);
				}
				ExternalJarHook.logln(bundleFile.getBaseFile().getName()
						+ ": Hook file found");

				List hookPropertiesList = new ArrayList(
						hookProperties.keySet());

				// "remove" keys are handled first
				Collections.sort(hookPropertiesList, new Comparator() {

					@Override
					public int compare(Object o1, Object o2) {
						String s1 = o1.toString();
						String s2 = o2.toString();
						if (s1.startsWith("remove") && !s2.startsWith("remove")) {
							return -1;
						}
						if (s2.startsWith("remove") && !s1.startsWith("remove")) {
							return 1;
						}
						return s1.compareTo(s2);
					}
				});
				Iterator it = hookPropertiesList.iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					String params = hookProperties.getProperty(key);
					if (!keys.contains(key + "=" + params)) {
						// "extractBundle" does not start with "extract." and so falls through to
						// the third branch.
						if (key.startsWith("extract.")) {
							if (key.startsWith("extract./")
									|| key.startsWith("extract.lib")) { // starts with "lib" or '/'
								ExternalJarHook.logln("	STOP");
							}
							ExternalJarHook.logln("	Line \"" + key
									+ "\" detected");
							keys.add(key + "=" + params);
							// Text after the first dot is the source directory, e.g.
							// "extract.lib/ext" gives "lib/ext".
							String fromDir = key.substring(key.indexOf(".") + 1);
							// Each comma-separated target is copied in turn, synchronously on this
							// thread.
							String[] targets = params.split(",");
							for (int i = 0; i < targets.length; i++) {
								CopyFilesTask cft = new CopyFilesTask(
										bundleFile, fromDir, targets[i]);
								cft.run();
							}
						} else if (key.startsWith("remove")) {
							ExternalJarHook.logln("	Line \"" + key
									+ "\" detected");
							keys.add(key + "=" + params);
							// "remove.plugins/a.jar" deletes <stambiaRuntimeDir>/plugins/a.jar; a
							// missing file is only logged.
							String relativePath = key.substring(key.indexOf(".") + 1);
							File file = new File(
									ExternalJarHook.stambiaRuntimeDir
											+ File.separator + relativePath);
							ExternalJarHook.logln("	File to delete \""
									+ file.getAbsolutePath() + "\"");
							if (file.exists()) {
								ExternalJarHook.logln("	File existed \""
										+ file.getAbsolutePath() + "\"");
								if (ExternalJarHook.deleteFile(file)) {
									ExternalJarHook
											.logln("	File deleted \""
													+ file.getAbsolutePath()
													+ "\"");
								} else {
									ExternalJarHook
											.logln("	File not deleted \""
													+ file.getAbsolutePath()
													+ "\"");
								}
							}
						} else if (key.startsWith("extractBundle")) {
							// The whole property value is passed unchanged as the extraction
							// options.
							ExternalJarHook.logln("	Line \"" + key + "\" detected");
							String bundleName = bundleFile.getBaseFile().getName();
							try {
								doExtractBundle(getManifestInfo(bundleFile), bundleName, bundleFile, params, true);
							} catch(Exception ex) {
								logger.log(Level.WARNING, String.format("Failed to extractBundle %s"
										, bundleName), ex);
							}
						}
					}
				}

			} catch (Exception t) {
				logger.log(Level.WARNING, "Unexpected", t);
			}
		}
		// Always null; the method works only through its side effects.
		return null;
	}
	
	/**
	 * Returns null when the manifest is absent, has no Bundle-Version, or cannot be parsed; the
	 * symbolic name itself may be null.
	 */
	private ManifestInfo getManifestInfo(BundleFile file) {
		try {
			BundleEntry manifest = file.getEntry("META-INF/MANIFEST.MF");
			if (manifest==null) return null;
			Map<String, String> merged = new HashMap<>();
			merged = ManifestElement.parseBundleManifest(manifest.getInputStream(), merged);
			String version = merged.get(Constants.BUNDLE_VERSION);
			String name = merged.get(Constants.BUNDLE_SYMBOLICNAME);
			if (version == null) {
				return null; // no version
			}
			return ManifestInfo.of(name, version);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unexpected", e);
		}
		return null;
	}

	/**
	 * Extraction is skipped only when a strictly newer version was recorded: with 2.1.0 recorded,
	 * 2.0.0 is skipped, while a second 2.1.0 is extracted again.
	 */
	private void doExtractBundle(ManifestInfo manifestInfo, String bundleName
			, BundleFile bundleFile, String parameters, boolean useProtectionRules) throws Exception {
		Version currentVersion = versionByBundleNameToDeploy.get(manifestInfo.bundleName);
		if (currentVersion != null) {
			if (currentVersion.compareTo(manifestInfo.version)> 0) {
				ExternalJarHook.logln(String.format("skip extracting %s (%s) because "
						+ "version %s already extracted", bundleName, manifestInfo.version.toString(), currentVersion.toString()));
				return;
			}
		}
		// Recorded before extracting, so the version stays recorded even if extractBundle throws.
		versionByBundleNameToDeploy.put(manifestInfo.bundleName, manifestInfo.version);
		ExternalJarHook.extractBundle(bundleName, bundleFile
				, parameters, useProtectionRules);
	}

}
