/*
 * Resolves path masks into files that exist on the local disk. Each mask becomes its chain of path
 * elements, and the chains are merged into a tree of Level nodes: one tree for the plain masks and
 * one for masks starting with "exclude::". fillList walks each tree against the disk and expands
 * "*", "?" and "**" elements. The exclude tree is walked first, and the files it yields cut their
 * subtrees out of the include walk.
 */
package com.zenriza.osgihook;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonUtils {
	/**
	 * Renders as its own current text when that is non-empty. Otherwise it renders its children
	 * comma-separated in parentheses, so children "a" and "b" give "(a,b)". It is a non-static
	 * inner class, so a Group needs an enclosing CommonUtils instance.
	 */
	class Group {
		Group		parent;
		List<Group>	children	= new ArrayList<>();
		String		current;
		String		code;

		Group addGroup() {
			Group g = new Group();
			g.parent = this;
			children.add(g);
			return g;
		}

		@Override
		public String toString() {
			if (current == null || current.isEmpty()) {
				String out = "(";
				for (int i = 0; i < children.size(); i++) {
					Group g = children.get(i);
					if (i > 0) {
						out += ",";
					}
					out += g.toString();
				}
				out += ")";
				return out;
			} else {
				return current;
			}

		}
	}

	static CommonUtils		INSTANCE	= new CommonUtils();
	static FileMaskApi		fileMaskApi = new FileMaskApi();

	private static class FileMaskApi {

		/**
		 * Recurses to the parent before adding f, so elements come root first: "lib/a.jar" yields
		 * [lib, lib/a.jar].
		 */
		void fillStack(File f, List<File> result) {
			if (f == null) {
				return;
			}
			fillStack(f.getParentFile(), result);
			result.add(f);
		}

		/**
		 * Replace Ant like pattern into Regex. * is replace by (.*) and ? is replaced by (.)
		 */
		public String replaceWildCharsWithGroups(String wild) {
			// Regex metacharacters are escaped, so "*.jar" becomes "(.*)\.jar". String.matches
			// must then match the whole file name.
			StringBuffer result = new StringBuffer();
			char[] wilds = wild.toCharArray();
			for (int i = 0; i < wilds.length; i++) {
				if (wilds[i] == '*') {
					result.append("(.*)");
				} else if (wilds[i] == '?') {
					result.append("(.)");
				} else {
					if ("+()^$.{}[]|\\".indexOf(wilds[i]) != -1) {
						result.append('\\').append(wilds[i]);
					} else {
						result.append(wilds[i]);
					}
				}
			}
			return result.toString();
		}

		/**
		 * A non-directory or an excluded directory stops the descent, so the excluded directory's
		 * whole subtree is skipped.
		 */
		void getAllRecursDir(File f, List<File> result, List<File> excludes) {
			if (!f.isDirectory() || (excludes != null && excludes.contains(f))) {
				return;
			}
			result.add(f);
			if (f.listFiles() != null) {
				for (File _f : f.listFiles()) {
					getAllRecursDir(_f, result, excludes);
				}
			}
		}

		void fillList(File dir, Level lparent, List<File> result, int currentLevel, boolean forBrowse,
				List<File> excludes) {
			// A null dir stands for the tree root, and the walk restarts from each top-level
			// node's file, such as "/" for an absolute mask.
			if (dir == null) {
				currentLevel++;
				for (Level l : lparent.level.values()) {
					fillList(l.file, l, result, currentLevel, forBrowse, excludes);
				}
				return;
			}
			// Excludes are compared with File.equals, so an excluded directory removes everything
			// beneath it.
			if (excludes != null && excludes.contains(dir)) {
				return;
			}
			if (!dir.exists()) {
				return;
			}

			if (lparent.isLeaf) {
				result.add(dir);
			} else if (!lparent.isLeaf && dir.isDirectory()) {

				for (Level l : lparent.level.values()) {
					File child = new File(dir, l.file.getName());
					String mask = child.getName();
					if (mask == null) {
						continue;
					}
					// "**" matches zero or more directory levels, because getAllRecursDir includes
					// dir itself.
					if (mask.equals("**")) {
						List<File> dirs = new ArrayList<>();
						getAllRecursDir(dir, dirs, excludes);
						for (File f : dirs) {
							fillList(f, l, result, currentLevel, true, excludes);
						}
					} else if (mask.indexOf('*') > -1 || mask.indexOf('?') > -1) {
						// Each listed entry whose name matches is walked with the rest of the
						// mask.
						String newMask = replaceWildCharsWithGroups(mask);
						if (dir.listFiles() == null) {
							continue;
						}
						for (File _file : dir.listFiles()) {
							if (_file.getName().matches(newMask)) {
								fillList(_file, l, result, currentLevel, forBrowse, excludes);
							}
						}
					} else {
						fillList(child, l, result, currentLevel, forBrowse, excludes);
					}

				}

			}
		}

		/**
		 * Nodes are shared by name, and only a newly created last element is marked leaf. So after
		 * "a/b/c", adding "a/b" leaves b as an inner node.
		 */
		void fillRoot(Level root, List<List<File>> paths) {
			for (List<File> path : paths) {
				final int size = path.size();
				Level lvl = root;
				int id = -1;
				for (File pe : path) {
					id++;
					Level child = lvl.level.get(pe.getName());
					if (child == null) {
						child = new Level();
						child.file = pe;
						if (id + 1 == size) {
							child.isLeaf = true;
						}
						lvl.level.put(pe.getName(), child);
					}
					lvl = child;
				}
			}
		}

		/**
		 * Exclusions are resolved first, without excludes of their own.
		 */
		List<File> getFile(String... masks) {
			List<List<File>> paths = new ArrayList<List<File>>();
			List<List<File>> excludes = new ArrayList<List<File>>();
			for (String mask : masks) {
				mask = mask.trim();
				boolean exclude = mask.startsWith("exclude::");
				if (exclude) {
					mask = mask.substring("exclude::".length());
				}
				List<File> elems = new ArrayList<File>();
				File f = new File(mask);
				fillStack(f, elems);
				if (exclude) {
					excludes.add(elems);
				} else {
					paths.add(elems);
				}
			}
			Level root = new Level();
			fillRoot(root, paths);

			Level rootExclude = new Level();
			fillRoot(rootExclude, excludes);

			List<File> excludedFiles = new ArrayList<File>();
			fillList(null, rootExclude, excludedFiles, -1, false, null);

			List<File> result = new ArrayList<File>();
			fillList(null, root, result, -1, false, excludedFiles);
			return result;
		}
	}

	static class Level {
		Map<String, Level>	level	= new HashMap<>();
		File				file;
		boolean				isLeaf;
	}

	/**
	 * separator is a regex, as used by String.split.
	 */
	public static List<File> getFile(String masks, String separator) {
		return fileMaskApi.getFile(masks.split(separator));
	}
}
