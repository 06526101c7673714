package com.zenriza.osgihook.utils;

import com.zenriza.osgihook.ExternalJarHook;

import java.io.File;
import java.net.URI;

import org.eclipse.osgi.storage.bundlefile.BundleFile;

public final class HookHelper {

	/**
	 * Extract a Bundle (*.jar)
	 * 
	 * @param jarFileName name of the jar file
	 * @param bundleFile Bundle File corresponding to the jar file
	 * @param destinationFolder Folder in which the jar will be extracted
	 */
	public static URI extractBundle(String jarFileName, BundleFile bundleFile, File destinationFolder) throws Exception{
		// Quoting the path keeps folders with spaces as one option value.
		StringBuffer options = new StringBuffer() ;
		options.append("-todir ");
		options.append("\"");
		options.append(destinationFolder.getPath());
		options.append("\"");
		
		// Protection rules are off for this extraction.
		return ExternalJarHook.extractBundle(jarFileName, bundleFile, options.toString(), false) ;
	}
	
	
}
