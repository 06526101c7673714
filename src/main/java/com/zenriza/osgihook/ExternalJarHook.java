/*
 * Sets up a runtime folder for the OSGi framework and extracts bundles into it as jars. The
 * constructor resolves the runtime and modules folders from the configuration into static fields
 * and loads protection rules, so it has to run before extractBundle and the log methods depend on
 * those fields. extractBundle parses its parameter string with ParamsParser and builds the target
 * jar path. It returns an existing target untouched when a protection rule matches it, and
 * otherwise hands the copy to FilteredBundleCopier. Static helpers cover rule matching, a lazily
 * opened log file, directory lookup, recursive deletion and stream copies that drop or add
 * carriage returns.
 */
package com.zenriza.osgihook;

import com.zenriza.osgihook.utils.JavaProps;
import com.zenriza.osgihook.utils.StambiaEnvironmentPropertyReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.internal.framework.EquinoxConfiguration;
import org.eclipse.osgi.storage.bundlefile.BundleFile;
import org.eclipse.osgi.storage.bundlefile.DirBundleFile;

public class ExternalJarHook {
	public static final String KEY = ExternalJarHook.class.getName();
	public static final int HASHCODE = KEY.hashCode();

	final private Logger logger;

	/**
	 * Returns the runtime home property unchanged when it is absolute. A relative value is
	 * resolved against a folder derived from the eclipse.launcher property or, when that is
	 * absent, from the osgi.framework URL, and the result ends with a separator.
	 */
	private String getStambiaRuntimeHome() {
		String runtimeHome = StambiaEnvironmentPropertyReader.readProperty(JavaProps.RUNTIME_HOME, configuration);

		logger.info("runtime.home=" + runtimeHome);
		File fileRuntimeHome = new File(runtimeHome);
		if (fileRuntimeHome.isAbsolute()) {
			logger.info("RuntimeHome is absolute");
			return runtimeHome;
		} else {
			logger.info("RuntimeHome is relative");
		}
		File fileRuntimeHomeFull = null;
		String osgiFramework = configuration.getProperty("eclipse.launcher");

		logger.info("eclipse.launcher=" + osgiFramework);
		if (osgiFramework == null) {

			try {
				// Spaces and ampersands are escaped first because URL.toURI rejects a raw space.
				URL url = new URL(configuration.getProperty("osgi.framework").replace(" ", "%20").replace("&", "%26"));
				fileRuntimeHomeFull = new File(url.toURI());

				logger.info("initialized RuntimeHome from osgi.framework property");
				logger.info("osgi.framework=" + url.toURI());

				// The path steps up once here and once more at the return, so
				// file:/opt/app/plugins/fw.jar with home runtime resolves to /opt/app/runtime/.
				fileRuntimeHomeFull = fileRuntimeHomeFull.getParentFile();
			} catch (Throwable e) {
				java.util.logging.Logger.getLogger(ExternalJarHook.class.getName()).log(Level.WARNING, "Unexpected", e);
			}
		} else {
			logger.info("initialized RuntimeHome from eclipse.launcher property");
			logger.info("eclipse.launcher=" + osgiFramework);

			// The launcher file itself is kept, so /opt/app/launcher with home runtime resolves to
			// /opt/app/runtime/ after the single getParentFile at the return.
			fileRuntimeHomeFull = new File(osgiFramework);
		}

		return fileRuntimeHomeFull.getParentFile().getAbsolutePath() + File.separator + runtimeHome + File.separator;

	}

	/**
	 * Framework configuration given to the constructor; the path helpers read their properties
	 * from it.
	 */
	private EquinoxConfiguration configuration;

	/**
	 * Static so the static extractBundle and log can use the folders resolved by the last
	 * constructed hook; null until a hook is constructed.
	 */
	static String stambiaRuntimeDir;
	static String stambiaModuleFolder;

	/**
	 * Constructor of the ExternalJarHook. It initializes the runtime and module folders and reads the protection rules.
	 *
	 * @param configuration the hooked configuration
	 */
	public ExternalJarHook(EquinoxConfiguration configuration) {
		this.logger = Logger.getLogger(this.getClass().getName());
		this.configuration = configuration;

		logger.info("Hook creating");

		// Any non-null value, even an empty one, turns off loading of protection rules below.
		String stambiaInitRuntime = configuration.getProperty("stambia.init.runtime");

		stambiaRuntimeDir = getStambiaRuntimeHome();
		// When the property is absent this is the working-directory based modules path, which the
		// block below replaces.
		stambiaModuleFolder = initModuleFolder();
		logger.info("RuntimeDir=" + stambiaRuntimeDir);
		logger.info("ModuleDir=" + stambiaModuleFolder);

		String moduleFolder = StambiaEnvironmentPropertyReader.readProperty(JavaProps.MODULES_FOLDER, configuration);
		
		// For an absent or blank property, the default is modules under the runtime folder, and it
		// is published as a system property under the property's label so later lookups of that
		// label see it.
		if(moduleFolder==null  || moduleFolder.trim().isEmpty()) {
			String moduleFieldLabel = JavaProps.MODULES_FOLDER.label();
			String defaultModulePath = stambiaRuntimeDir + File.separator + "modules";
			moduleFolder = defaultModulePath;
			stambiaModuleFolder = defaultModulePath;
			System.setProperty(moduleFieldLabel, defaultModulePath);
		}
		logger.info("module.path=" + moduleFolder);

		File fToDir = new File(stambiaRuntimeDir);
		if (!fToDir.exists()) {
			// mkdir creates only the last path level; a failure is only logged and construction
			// goes on.
			if (fToDir.mkdir()) {
				logger.info("created Folder " + fToDir);
			} else {
				logger.info("WARNING --> NOT created Folder " + fToDir);
			}
		} else {
			logger.info("RuntimeDir=" + stambiaRuntimeDir + " already exists");
		}

		File protectionRulesFile = new File(stambiaRuntimeDir + "/properties/protection.rules");
		// stambiaRuntimeDir is set by now, so this first write opens the log file under log/.
		logln("Start");
		logger.info("Start should be logged by hook logger");

		logger.info("Is 'stambia.init.runtime' property setted ? " + stambiaInitRuntime);
		logger.info("Is the protection.rules file exists ? " + protectionRulesFile.exists());

		// Rules are read only when the init property is unset and the file exists; lines that are
		// empty or start with # after trimming are skipped, and the rest are stored untrimmed in
		// file order.
		if (stambiaInitRuntime == null && protectionRulesFile.exists()) {
			try (BufferedReader in = new BufferedReader(new FileReader(protectionRulesFile))) {
				String line = "";
				while (line != null ) {

				  line = in.readLine();

					if ( line != null && !line.equals("") && !line.trim().startsWith("#")) {
						logln("Add protection rule: " + line);
						protectionRules.add(line);
					}
				}

			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error during reading the protection.rules file: " + protectionRulesFile, e);
			}
		}
		logger.info("Hook created");

	}

	private String initModuleFolder() {
		String modulePath = StambiaEnvironmentPropertyReader.readProperty(JavaProps.MODULES_FOLDER, configuration);
		if(modulePath == null) {	
			modulePath = "modules";
		}
		File f = new File(modulePath);
		return f.getAbsolutePath();
	}

	/**
	 * Static and only appended to, so each constructed hook adds its rules to those already
	 * loaded; the entries are wildcard patterns for comparePattern.
	 */
	public static List protectionRules = new ArrayList();

	/**
	 * Opened by log once the runtime folder is known, then kept open and reused for later writes.
	 */
	static FileWriter fw = null;

	/*
	 * Writes a line to the hook log file
	 */
	public static void logln(String message) {
		log(message + "\n");
	}

	/*
	 * Writes a timestamped message to the hook log file
	 */
	public static void log(String message) {
		// Messages logged before stambiaRuntimeDir is set are dropped. The first write after that
		// creates log/ and truncates any earlier log file, since FileWriter is opened without
		// append. Each write is flushed at once.
		Date maintenant = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		String dateDuJour = formatter.format(maintenant);
		if (fw == null && stambiaRuntimeDir != null) {

			try {
				File logDir = new File(stambiaRuntimeDir + "/log");
				if (!logDir.exists()) {
					logDir.mkdir();
				}
				fw = new FileWriter(stambiaRuntimeDir + "/log/com.zenriza.osgihook.log");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (fw != null) {
			try {
				fw.write(dateDuJour + " " + message);
				fw.flush();
			} catch (IOException e) {
				java.util.logging.Logger.getLogger(ExternalJarHook.class.getName()).log(Level.WARNING, "Unexpected", e);
			}
		}
	}

	public static boolean comparePattern(String file, String pattern) {
		file = file != null ? file.trim() : file;
		boolean match = false;
		if (file != null && pattern != null && !pattern.equals("")) {
			// Escaping lets new URI accept paths such as /my dir/a.jar; getPath below decodes them
			// back.
			file = file.replace(" ", "%20").replace("&", "%26");
			String regexpPattern = pattern.replaceAll("\\?", ".");
			regexpPattern = regexpPattern.replaceAll("\\*", ".*");

			if (regexpPattern.startsWith("/")) {
				try {
					String normalize = new URI(file).normalize().getPath();
					if (!normalize.startsWith("/")) {
						normalize = "/" + normalize;
					}
					String fileName = normalize.substring(normalize.lastIndexOf("/") + 1);
					String parentPath = normalize.substring(0, normalize.lastIndexOf("/"));
					String parentExcludePath = regexpPattern.substring(0, regexpPattern.lastIndexOf("/"));
					String regexpPattern2 = regexpPattern.substring(regexpPattern.lastIndexOf("/") + 1);
					if (parentExcludePath.equals(parentPath) && fileName.matches(regexpPattern2)) {
						match = true;
					}

				} catch (URISyntaxException e) {
					java.util.logging.Logger.getLogger(ExternalJarHook.class.getName()).log(Level.WARNING, "Unexpected",
							e);

				}

			} else {
				if (file.matches(regexpPattern)) {
					match = true;
				}
			}
		}
		return match;
	}

	/**
	 * @param file path relative to the runtime folder
	 * @return true if the path matches one of the protection rules
	 */
	public static boolean isProtected(String file) {
		// Returns at the first matching rule; with no rules loaded, no path is protected.
		for (int i = 0; i < ExternalJarHook.protectionRules.size(); i++) {
			String protectionPattern = ExternalJarHook.protectionRules.get(i).toString();
			if (ExternalJarHook.comparePattern(file, protectionPattern)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Simple file parameters line parser
	 */
	private static class ParamsParser {

		private static final String DASH = "-";
		private static final String SPACE = " ";
		private static final String QUOTE = "\"";

		private String params;
		/**
		 * Each option name maps to the text after it, or to null when the next token starts with a
		 * dash.
		 */
		Map<String, String> parsedParams = new HashMap<String, String>();

		ParamsParser(String params) {
			this.params = params;
		}

		private void parse() {
			parse(new StringBuffer(this.params));
		}

		/**
		 * Consumes the buffer one option at a time and recurses on the rest. For -todir lib -name
		 * "a b" -toModuleCoreFolder it yields todir=lib, name=a b, and toModuleCoreFolder mapped
		 * to the empty string, because after the last name the empty buffer has no dash at index 0
		 * and is read as an empty value. Text before the first dash is skipped. A repeated name
		 * given with a value overwrites the earlier one.
		 */
		private void parse(StringBuffer params) {
			int index = params.indexOf(DASH);
			if (index > -1) {
				params.delete(0, index + 1);
				index = params.indexOf(SPACE);
				if (index == -1) {
					index = params.length();
				}
				String paramName = params.substring(0, index);
				this.parsedParams.putIfAbsent(paramName, null);
				params.delete(0, index + 1);
				// A dash right after the name means no value, so the name stays mapped to null.
				if (params.indexOf(DASH) != 0) {
					String indexDelim = SPACE;
					if (params.indexOf(QUOTE) == 0) {
						indexDelim = QUOTE;
						params.delete(0, 1);
					}
					index = params.indexOf(indexDelim);
					if (index == -1) {
						index = params.length();
					}
					String paramValue = params.substring(0, index);
					this.parsedParams.replace(paramName, paramValue);
					params.delete(0, index + 1);
				}
				parse(params);
			}
		}

		private boolean contains(String paramName) {
			return this.parsedParams.containsKey(paramName);
		}

		private String get(String paramName) {
			// Gives null both for an absent name and for a flag without a value, so callers test
			// flags with contains.
			return this.parsedParams.getOrDefault(paramName, null);
		}

	}

	/**
	 * Returns the URI of the target jar. The name is the name option or jarFileName, with .jar
	 * appended when missing. The folder is core under the modules folder when toModuleCoreFolder
	 * is given, otherwise the todir option. Example: todir lib, name foo and runtime /opt/rt give
	 * /opt/rt/lib/foo.jar.
	 */
	public static URI extractBundle(String jarFileName, BundleFile bundleFile, String params, boolean useProtectionRules) throws Exception {

		ParamsParser paramsParser = new ParamsParser(params);
		paramsParser.parse();

		String destinationFolder = paramsParser.get("todir");
		String fName = paramsParser.get("name");
		boolean toModuleFolder = paramsParser.contains("toModuleCoreFolder");

		if (fName == null) {
			fName = jarFileName;
		}

		if (!fName.endsWith(".jar")) {
			fName = fName + ".jar";
		}

		File runtimeFolder = new File(ExternalJarHook.stambiaRuntimeDir);
		File _destFolder = null;
		if(toModuleFolder) {
			_destFolder = new File(stambiaModuleFolder + "/core");
			_destFolder.mkdirs();
		}else {
			_destFolder = new File(destinationFolder);
		}
		File outF = null;

		if (!_destFolder.isAbsolute()) {
			// A relative target is built from the todir text joined to the runtime folder.
			outF = new File(ExternalJarHook.stambiaRuntimeDir + File.separator + destinationFolder + File.separator + fName);
		} else {
			outF = new File(_destFolder, fName);
		}

		// Only an existing target is checked. Rules see its path relative to the runtime folder,
		// with a leading / and forward slashes, e.g. /lib/foo.jar. A protected target is returned
		// as is and not overwritten.
		if (useProtectionRules && outF.exists()) {
			try {
				Path pathRelativeToRuntime = runtimeFolder.toPath().relativize(outF.toPath());
				if (ExternalJarHook.isProtected("/" + pathRelativeToRuntime.toString().replace("\\", "/"))) {
					return outF.toURI();
				}
			} catch (IllegalArgumentException ex) {
				// relativize throws this when the two paths cannot be related, such as one
				// absolute and one relative; the error is logged and extraction goes on.
				StringWriter w = new StringWriter();
				ex.printStackTrace(new PrintWriter(w));
				ExternalJarHook.logln(w.toString());
			}

		}

		Path bundlePath = null;
		// For a directory bundle its bin subfolder is copied; any other bundle file is copied from
		// its base file.
		if (bundleFile instanceof DirBundleFile) {
			bundlePath = Paths.get(bundleFile.getBaseFile().toPath().toString(), "bin");
		} else {
			bundlePath = bundleFile.getBaseFile().toPath();
		}
		FilteredBundleCopier copier = new FilteredBundleCopier(bundlePath, outF.toPath());

		try {
			// Parent folders must exist before the copier creates the jar; any failure is rethrown
			// naming both source and target.
			outF.getParentFile().mkdirs();
			copier.copy();
			return outF.toURI();
		} catch (Exception ex) {
			throw new Exception(String.format("Failed to extract bundlefile %s into %s", bundleFile.getBaseFile(), outF), ex);
		}
	}

	/*
	 * Delete a file or folder
	 *
	 * @param path : File to be deleted
	 */
	public static boolean deleteFile(File path) {
		// Children are deleted depth first so the directory is empty when its own delete runs. The
		// result reflects only the top path, and a missing path gives false.
		if (path.exists()) {
			if (path.isDirectory()) {
				File[] files = path.listFiles();
				for (int i = 0; i < files.length; i++) {
					ExternalJarHook.deleteFile(files[i]);
				}
			}
			return path.delete();
		}
		return false;
	}

	/**
	 *
	 * Get the directory that contain the path file
	 *
	 * @param parent : the parent directory to start the research with
	 * @param path : The archive already extracted path withe respect to runtime folder
	 *
	 * @return the directory that include path
	 */
	public static File getDirectory(final File parent, String path) {
		// Follows path one slash-separated segment at a time and needs exactly one child directory
		// with that name at each step; a null path returns parent. Example: a/b from /rt finds
		// /rt/a, then /rt/a/b. A trailing slash, as in a/, leaves an empty segment that matches
		// nothing, giving null.
		if (path != null) {
			final String firstSegment = path.contains("/") ? path.substring(0, path.indexOf("/")) : path;
			final String remainingPath = path.contains("/") ? path.substring(path.indexOf("/") + 1) : null;
			File[] files = parent.listFiles(new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					if (pathname.isDirectory() && pathname.getName().equals(firstSegment)) {
						return true;
					}
					return false;
				}
			});
			if (files.length == 1) {
				if (remainingPath != null) {
					return ExternalJarHook.getDirectory(files[0], remainingPath);
				} else {
					return files[0];
				}
			} else {
				return null;
			}
		} else {
			return parent;
		}
	}

	public static void copy(
	  InputStream in,
	  OutputStream out) throws IOException {

		// Read bytes from the input stream, write them to the output stream
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}

		// Close the streams

		in.close();
		out.close();

	}

	public static void copyWithoutCarriageReturn(
	  InputStream in,
	  OutputStream out) throws IOException {

		// Read bytes from the input stream, write them to the output stream without carriage returns

		int current
		  = -1;
		// Reads a byte at a time and drops every byte 13, so CR LF becomes LF and a lone CR
		// disappears.
		while ((current = in.read()) != -1) {
			if (current != 13) {
				out.write(current);
			}
		}

		// Close the streams

		in.close();
		out.close();

	}

	public static void copyAddCarriageReturn(
	  InputStream in,
	  OutputStream out) throws IOException {

		// Read bytes from the input stream, write them to the output stream adding a carriage return before bare line feeds

		int current
		  = -1;
		int previous
		  = -1;
		while ((current = in.read()) != -1) {
			// Example: a LF b CR LF becomes a CR LF b CR LF; an LF already preceded by CR is left
			// alone, and a leading LF gets one because previous starts at -1.
			if (current == 10 && previous != 13) {
				out.write(13);
			}
			out.write(current);
			previous = current;
		}

		// Close the streams

		in.close();
		out.close();

	}

}
