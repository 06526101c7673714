/*
 * Writes a new jar at the output path from either a bundle folder or a zip or jar file, leaving
 * out files whose names end with .jar. The constructor picks the mode by whether the input is a
 * directory. copy deletes any old output, opens a zip file system that creates the archive, and
 * dispatches to the folder or zip reader, which copy entries one by one. An I/O error on one entry
 * is logged and that entry is skipped, so the jar can still be written with entries missing.
 */
package com.zenriza.osgihook;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Copy a bundle into a jar, skipping nested jar files
 **/
public class FilteredBundleCopier {

	/**
	 * Compared case-sensitively with the end of the name, so lib/x.JAR is still copied.
	 */
	private static final String FILTERED = ".jar";
	private Path inputLocation;
	private Path outputLocation;

	enum Mode {
		FOLDER, ZIP
	}

	private Mode mode = Mode.ZIP;
	private final Logger logger;

	/**
	 *
	 * @param inputLocation  : zipped bundle or bundle folder
	 * @param outputLocation : location where files will be copied
	 */
	public FilteredBundleCopier(Path inputLocation, Path outputLocation) {
		this.logger = Logger.getLogger(this.getClass().getName());
		this.inputLocation = inputLocation;
		this.outputLocation = outputLocation;
		// An input that is not an existing directory is treated as a zip file.
		if (this.inputLocation.toFile().isDirectory()) {
			this.mode = Mode.FOLDER;
		} else {
			this.mode = Mode.ZIP;
		}
	}

	public void copy() throws IOException {
		// The jar: scheme makes FileSystems choose the zip file system provider for the output
		// file.
		URI uri = URI.create("jar:" + this.outputLocation.toUri());

		Map<String, Object> env = new HashMap<>();
		env.put("create", "true");
		// let the zip file system work on a temporary file
		env.put("useTempFile", Boolean.TRUE);

		// Deleting first makes the create option build a fresh archive instead of adding to an old
		// one.
		Files.deleteIfExists(this.outputLocation);
		// Closing the file system at the end of the try writes the archive to disk.
		try (FileSystem zipfs = FileSystems.newFileSystem(uri, env)) {
			if (this.mode == Mode.ZIP) {
				readZipEntries(zipfs);
			} else if (this.mode == Mode.FOLDER) {
				readFolderEntries(zipfs);
			}
		}
	}

	private void readFolderEntries(FileSystem zipfs) throws IOException {

		try (Stream<Path> walk = Files.walk(this.inputLocation)) {
			// The root is skipped because its relative path is empty; the walk visits a folder
			// before its contents, so directories exist before files are copied into them.
			walk.filter(p -> p != this.inputLocation).forEach(p -> {
				Path relativePath = this.inputLocation.relativize(p);
				Path outputPath = zipfs.getPath(relativePath.toString());
				try {
					copyFileEntry(p, outputPath);
				} catch (IOException ex) {
					this.logger.log(Level.WARNING, "Unexpected", ex);
				}
			});
		}
	}

	// sort directories first
	private Comparator<ZipEntry> pathComparator = new Comparator<ZipEntry>() {
		@Override
		public int compare(ZipEntry o1, ZipEntry o2) {
			// Directories come before files and each group is ordered by name, so lib/ is created
			// before a/x.txt is copied.
			if (o1.isDirectory()) {
				if (o2.isDirectory()) {
					return o1.getName().compareTo(o2.getName());
				} else {
					return -1;
				}
			} else {
				if (o2.isDirectory()) {
					return 1;
				} else {
					return o1.getName().compareTo(o2.getName());
				}
			}
		}
	};

	private void readZipEntries(FileSystem outputZipFS) throws IOException {

		try (ZipFile zipFile = new ZipFile(this.inputLocation.toFile())) {
			Predicate<ZipEntry> isFile = (ze) -> !ze.isDirectory();
			Predicate<ZipEntry> isLib = (ze) -> ze.getName().endsWith(FILTERED);


			// Keeps every directory and every file not ending in .jar: META-INF/ and a/x.txt pass,
			// lib/y.jar is dropped.
			zipFile.stream().filter(isFile.negate().or(isFile.and(isLib.negate()))).sorted(pathComparator)
			  .forEach(ze -> {
				  Path outputPath = outputZipFS.getPath(ze.getName());
				  try {
					  copyZipEntry(zipFile, ze, outputPath);
				  } catch (IOException ex) {
					  this.logger.log(Level.WARNING, "Unexpected", ex);
				  }
			  });
		}
	}

	private void copyFileEntry(Path input, Path outputPath) throws IOException {
		if (Files.isDirectory(input)) {
			Files.createDirectories(outputPath);
		} else if (!input.getName(input.getNameCount() - 1).toString().endsWith(FILTERED)) {
			Files.copy(input, outputPath, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private void copyZipEntry(ZipFile zipFile, ZipEntry ze, Path outputPath) throws IOException {
		if (ze.isDirectory()) {
			Files.createDirectories(outputPath);
		} else {
			// A jar may hold a file without an entry for its folder.
			if (outputPath.getParent() != null) {
				Files.createDirectories(outputPath.getParent());
			}
			try (InputStream is = zipFile.getInputStream(ze)) {
				// An entry name repeated in the source overwrites the earlier copy.
				Files.copy(is, outputPath, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

}
