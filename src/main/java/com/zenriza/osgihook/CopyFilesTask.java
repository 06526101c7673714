/*
 * Copies entries of an OSGi bundle file into the directory named by
 * ExternalJarHook.stambiaRuntimeDir. The constructor parses a space-separated option string into
 * the fields and logs them. run calls copyEntries once per include pattern. copyEntries lists
 * matching entries below fromDir and drops excluded, CVS and directory entries. It maps each
 * remaining entry under toDir and copies it, unless the target exists and may not be overwritten.
 * Without a -pattern option, nothing is copied.
 */
package com.zenriza.osgihook;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;

import org.eclipse.osgi.storage.Storage;
import org.eclipse.osgi.storage.bundlefile.BundleFile;
import org.osgi.framework.wiring.BundleWiring;

public class CopyFilesTask {
	String		fromDir;
	String		toDir				= null;
	/**
	 * Filled from -pattern by splitting on ';'. Each pattern is listed separately by
	 * Storage.listEntryPaths.
	 */
	String[]	filePattern;
	boolean		recursive			= false;
	boolean		force				= false;
	/**
	 * When true, the entry's bundle path is kept below toDir. -nodir clears it, so only the file
	 * name is kept.
	 */
	boolean		keepArbo			= true;
	String[]	excludePattern;
	private BundleFile	bundle;
	private String		strFilePattern;
	private String		strExcludePattern;
	private boolean		nocr			= false;
	private boolean		executable;
	private boolean		readable;
	private boolean		forcecr;

	/**
	 * Splitting on single spaces turns consecutive spaces into empty tokens, and processArgs
	 * ignores those like any unknown option. Parsing must run before the log lines, which print
	 * the parsed settings.
	 */
	public CopyFilesTask(BundleFile b, String base, String tab) {
		this.fromDir = base;
		bundle = b;
		String[] params = tab.split(" ");
		processArgs(params);

		ExternalJarHook.logln("\tCopy Files Task");
		ExternalJarHook.logln("\tFrom :" + base);
		ExternalJarHook.logln("\tTo :" + toDir);
		ExternalJarHook.logln("\tRecursive ?:" + recursive);
		ExternalJarHook.logln("\tKeepHierarchy ?:" + keepArbo);
		ExternalJarHook.logln("\tforce ?:" + force);
		ExternalJarHook.logln("\tInclude Pattern :" + strFilePattern);
		ExternalJarHook.logln("\tExclude Pattern ?:" + strExcludePattern);
		ExternalJarHook.logln("\tNo Carriage Return ?:" + nocr);
		ExternalJarHook.logln("\tReadable ?:" + readable);
		ExternalJarHook.logln("\tExecutable ?:" + executable);
	}

	public void run() {
		if (filePattern != null) {
			for (int i = 0; i < filePattern.length; i++) {
				copyEntries(filePattern[i]);
			}
		}

	}

	public void copyEntries(String filePattern) {
		ExternalJarHook.logln("\tCopy Entries Start for pattern :" + filePattern);
		// A null toDir or fromDir falls back to "/". The field is overwritten, so later patterns
		// reuse the same default.
		toDir = toDir == null ? "/" : toDir;
		fromDir = fromDir == null ? "/" : fromDir;
		// A failure listing entries, or opening an entry's input stream, reaches the outer catch
		// and ends this pattern's loop. A failure opening or writing the target only skips that
		// entry.
		try {
			// 0 lists the current directory only
			for (String entry : Storage.listEntryPaths(Collections.singletonList(bundle), fromDir, filePattern,
					recursive ? BundleWiring.LISTRESOURCES_RECURSE : 0)) {

				URL entryUrl = bundle.getEntry(entry).getFileURL();
				String file = entryUrl.getFile();
				// Exclusion is tested on the full entry path, before -nodir strips its folders.
				boolean isExcluded = isExcluded(entry, excludePattern);
				if (entry.contains("/CVS/") || entry.endsWith("/") || isExcluded) {
					if (isExcluded) {
						ExternalJarHook.logln("\t" + file + " is excluded");
					}
					continue;
				}
				// Without the hierarchy, same-named entries from different folders share one
				// target. The first creates it, and later ones count as existing, so they are
				// skipped unless force is set.
				if (!keepArbo && entry.contains("/")) {
					entry = entry.substring(entry.lastIndexOf("/") + 1);
				}
				String strTargetFile = "/" + toDir + "/" + entry;
				// Collapses repeated slashes: toDir "bin/" and entry "scripts/run.sh" give
				// "/bin//scripts/run.sh", which becomes "/bin/scripts/run.sh".
				strTargetFile = strTargetFile.replaceAll("/+", "/");
				boolean isProtected = ExternalJarHook.isProtected(strTargetFile);
				File targetFile = new File(ExternalJarHook.stambiaRuntimeDir + strTargetFile);
				boolean exists = targetFile.exists();
				// A missing target is written even when protected. An existing one is overwritten
				// only with force and when it is not protected.
				if (!exists || (exists && force && !isProtected)) {
					targetFile.getParentFile().mkdirs();
					try (InputStream input = new BufferedInputStream(entryUrl.openStream())) {
						try (OutputStream output = new BufferedOutputStream(new FileOutputStream(targetFile))) {

							// When both -nocr and -forcecr are given, nocr takes precedence.
							if (nocr) {
								ExternalJarHook.copyWithoutCarriageReturn(input, output);
							} else if (forcecr) {
								ExternalJarHook.copyAddCarriageReturn(input, output);
							} else {
								ExternalJarHook.copy(input, output);
							}
							if (executable) {
								// These calls change only the owner's permission, and their
								// boolean result is not checked.
								targetFile.setExecutable(true);
							}

							if (readable) {
								targetFile.setReadable(true);
							}
							if (exists) {
								ExternalJarHook.logln("\t" + file + " was replaced");
							} else {
								ExternalJarHook.logln("\t" + file + " was copied");
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} else {
					// Protection is reported first, so an existing protected target logs as
					// protected whether or not force is set.
					if (isProtected) {
						ExternalJarHook.logln("\t" + file + " is protected");
					} else if (exists) {
						ExternalJarHook.logln("\t" + file + " was preserved");
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		ExternalJarHook.logln("\tCopyEntries End");
	}

	/**
	 * Null or empty patterns are skipped. Returns true on the first pattern that
	 * ExternalJarHook.comparePattern matches against the path, and false otherwise.
	 */
	public static boolean isExcluded(String file, String[] excludePatterns) {
		if (excludePatterns != null) {
			for (int i = 0; i < excludePatterns.length; i++) {
				String excludePattern = excludePatterns[i];
				if ((excludePattern != null) && (!excludePattern.equals(""))) {
					if (ExternalJarHook.comparePattern(file, excludePattern)) {
						return true;
					}
				}
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Option names match case-insensitively, and unknown tokens are ignored. Each handler returns
	 * the index of the last token it consumed, so options that take a value skip that value. A
	 * handler's exception is printed and ends parsing.
	 */
	private void processArgs(String[] args) {

		try {
			for (int i = 0; i < args.length; i++) {
				String arg = args[i];
				if (arg.toLowerCase().equals("-todir")) {
					i = handleToDirArg(args, i);
				} else if (arg.toLowerCase().equals("-recursive")) {
					i = handleRecursiveArg(args, i);
				} else if (arg.toLowerCase().equals("-replace")) {
					i = handleReplaceArg(args, i);
				} else if (arg.toLowerCase().equals("-nodir")) {
					i = handleKeepHierarchy(args, i);
				} else if (arg.toLowerCase().equals("-pattern")) {
					i = handleIncludePattern(args, i);
				} else if (arg.toLowerCase().equals("-exclude")) {
					i = handleExcludePattern(args, i);
				} else if (arg.toLowerCase().equals("-force") || arg.toLowerCase().equals("-override")) {
					i = handleforceArg(args, i);
				} else if (arg.toLowerCase().equals("-nocr")) {
					i = handleNoCr(args, i);
				} else if (arg.toLowerCase().equals("-forcecr")) {
					i = handleAddCr(args, i);
				} else if (arg.toLowerCase().equals("-readable")) {
					i = handleReadable(args, i);
				} else if (arg.toLowerCase().equals("-executable")) {
					i = handleExecutable(args, i);
				}
			}
		} catch (Exception bce) {
			bce.printStackTrace();
		}

	}

	private int handleExecutable(String[] args, int i) {
		executable = true;
		return i;
	}


	private int handleReadable(String[] args, int i) {
		readable = true;
		return i;
	}

	private int handleforceArg(String[] args, int i) {
		force = true;
		return i;
	}

	private int handleNoCr(String[] args, int i) throws Exception {
		nocr = true;
		return i;
	}
	private int handleAddCr(String[] args, int i) throws Exception {
		forcecr = true;
		return i;
	}

	/**
	 * The raw value is kept for logging and split on ';'. For example, "*.xml;*.properties" gives
	 * two patterns, each with its own copyEntries pass.
	 */
	private int handleIncludePattern(String[] args, int i) throws Exception {
		try {
			String value = args[++i];
			strFilePattern = value;
			filePattern = value.split(";");
			return i;
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			throw new Exception("You must specify a include pattern " + "when using the -pattern argument");
		}
	}

	/**
	 * The value is split on ';' into separate patterns, each checked against the full entry path.
	 */
	private int handleExcludePattern(String[] args, int i) throws Exception {
		try {
			String value = args[++i];
			strExcludePattern = value;
			excludePattern = value.split(";");
			return i;
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			throw new Exception("You must specify an exlude pattern " + "when using the -exclude argument");
		}
	}

	private int handleKeepHierarchy(String[] args, int i) throws Exception {
		keepArbo = false;
		return i;
	}

	/**
	 * Has the same effect as -force and -override.
	 */
	private int handleReplaceArg(String[] args, int i) throws Exception {
		force = true;
		return i;
	}

	private int handleRecursiveArg(String[] args, int i) throws Exception {
		recursive = true;
		return i;
	}

	/**
	 * The value is resolved below the runtime directory, not the working directory.
	 */
	private int handleToDirArg(String[] args, int i) throws Exception {
		try {
			toDir = args[++i];
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			throw new Exception("You must specify a target Dir when using the -toDir argument");
		}
		return i;
	}

}
