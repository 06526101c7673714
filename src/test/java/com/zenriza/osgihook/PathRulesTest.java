/*
 * Checks the path matching helpers against a temporary folder of empty files. CommonUtils.getFile
 * takes a string of patterns split on a given separator and supports "*", "?", "**" and
 * "exclude::" entries; ExternalJarHook.getDirectory walks a relative path downwards;
 * ExternalJarHook.comparePattern tests a path against a rule pattern. Results are compared as
 * sets, so the order of the returned files does not matter.
 */
package com.zenriza.osgihook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PathRulesTest {

	/**
	 * An instance field, so JUnit gives each test a fresh empty folder.
	 */
	@TempDir
	Path root;

	/**
	 * Creates an empty file at each relative path, making parent folders as needed, and returns
	 * the files so they can be compared directly with the getFile result.
	 */
	Set<File> files(String... paths) throws IOException {
		Set<File> files = new HashSet<>();
		for (String path : paths) {
			Path file = root.resolve(path);
			Files.createDirectories(file.getParent());
			Files.write(file, new byte[0]);
			files.add(file.toFile());
		}
		return files;
	}

	@Test
	void getFileMatchesWildcardsFoldersAndExclusions() throws IOException {
		Set<File> jars = files("lib/a.jar", "lib/b.jar");
		Set<File> subJars = files("lib/sub/c.jar");
		Set<File> deepJars = files("lib/sub/deep/d.jar");
		Set<File> x1 = files("x1.txt");
		// Decoys: the wrong extension, an extra ".bak" suffix, and "x22.txt", which "?" cannot
		// match because it stands for one character.
		files("lib/a.txt", "lib/a.jar.bak", "x22.txt");

		// "*" stays inside lib, so lib/sub/c.jar is not matched.
		assertEquals(jars, new HashSet<>(CommonUtils.getFile(root + "/lib/*.jar", ";")));
		assertEquals(x1, new HashSet<>(CommonUtils.getFile(root + "/x?.txt", ";")));

		Set<File> all = new HashSet<>(jars);
		all.addAll(subJars);
		// "**" reaches lib/sub and lib/sub/deep, and the "exclude::" entry after the ";" separator
		// drops everything under deep.
		assertEquals(all, new HashSet<>(CommonUtils.getFile(root + "/lib/**/*.jar;exclude::" + root + "/lib/sub/deep", ";")));
		all.addAll(deepJars);
		all.addAll(x1);
		// The separator is passed escaped, as a regular expression for a pipe, and it joins a
		// wildcard entry with a plain file path.
		assertEquals(all, new HashSet<>(CommonUtils.getFile(root + "/lib/**/*.jar|" + root + "/x1.txt", "\\|")));
	}

	@Test
	void getDirectoryDescendsOneFolderAtATime() throws IOException {
		files("a/b/c/file.txt");
		assertEquals(root.resolve("a/b/c").toFile(), ExternalJarHook.getDirectory(root.toFile(), "a/b/c"));
		// A path segment that does not exist gives null.
		assertNull(ExternalJarHook.getDirectory(root.toFile(), "a/x"));
		// A final segment that is a file and not a folder also gives null.
		assertNull(ExternalJarHook.getDirectory(root.toFile(), "a/b/c/file.txt"));
	}

	@Test
	void comparePatternWithALeadingSlashMatchesOneFolderOnly() {
		assertTrue(ExternalJarHook.comparePattern("conf/skip.txt", "/conf/*.txt"));
		assertTrue(ExternalJarHook.comparePattern("/conf/skip.txt", "/conf/s?ip.txt"));
		// With a leading slash, "*" does not cross into conf/sub.
		assertFalse(ExternalJarHook.comparePattern("conf/sub/skip.txt", "/conf/*.txt"));
		// The leading slash ties the pattern to the top folder, so a conf further down does not
		// match.
		assertFalse(ExternalJarHook.comparePattern("other/conf/skip.txt", "/conf/*.txt"));
		// without a leading slash the pattern spans folders
		assertTrue(ExternalJarHook.comparePattern("/lib/sub/a.jar", "*.jar"));
		// An empty pattern matches nothing.
		assertFalse(ExternalJarHook.comparePattern("/lib/a.jar", ""));
	}
}
