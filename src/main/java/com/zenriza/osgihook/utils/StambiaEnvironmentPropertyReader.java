/*
 * Reads settings from the Equinox EnvironmentInfo, expanding a leading "@user.home" or "@user.dir"
 * placeholder for a fixed set of property names. For a JavaProps entry, it tries the primary name,
 * then the alias, then the built-in default.
 */
package com.zenriza.osgihook.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.osgi.service.environment.EnvironmentInfo;

public class StambiaEnvironmentPropertyReader {

	enum VariablePlaceHolder {
		USER_HOME("@user.home", "user.home")
		, USER_DIR("@user.dir", "user.dir")
		;
		/**
		 * Text that must start a value for it to be expanded.
		 */
		String placeHolder;
		/**
		 * Environment property whose value replaces the placeholder.
		 */
		String propertyName;
		
		private VariablePlaceHolder(String placeHolder, String propertyName) {
			this.placeHolder = placeHolder;
			this.propertyName = propertyName;
		}
	}

	/**
	 * Only these names get placeholder expansion; the JavaProps entries appear under both their
	 * primary and alias names.
	 */
	@SuppressWarnings("serial")
	private static final Set<String> supportedPropertiesWithReplacement
			= Collections.unmodifiableSet(new HashSet<String>() {{
				add(JavaProps.RUNTIME_HOME.label());
				add(JavaProps.RUNTIME_HOME.getAlias());
				add(JavaProps.MODULES_FOLDER.label());
				add(JavaProps.MODULES_FOLDER.getAlias());
				add("skipLicenseAgreement");
				}});

	public static String readProperty(String propertyName, EnvironmentInfo info) {
		String value = info.getProperty(propertyName);
		if (!(value == null)
				&& supportedPropertiesWithReplacement.contains(propertyName)) {
			value = resolveVariable(value, info);
		}
		return value;
	}

	public static String readProperty(JavaProps prop,
			EnvironmentInfo info) {
		// Example: with RUNTIME_HOME unset under both names, the result is the default "runtime".
		String value = readProperty(prop.label(), info);
		if (value==null) {
			// the alias may be missing
			Optional<String> o = Stream.of(prop.getAlias())
					.filter(s-> !(s==null))
					.map(s-> readProperty(s, info))
					.filter(s-> !(s==null))
					.findFirst();
			if (o.isPresent()) value = o.get();			
		}
		if (value==null) value = prop.getDefault();
		return value;
	}

	private static String resolveVariable(String value,
			EnvironmentInfo info) {
		if (value==null) return value;
		// Only a leading placeholder is expanded, and USER_HOME is tested first.
		if (value.startsWith(VariablePlaceHolder.USER_HOME.placeHolder)) {
			return replaceVariable(value, info, VariablePlaceHolder.USER_HOME);
		}
		if (value.startsWith(VariablePlaceHolder.USER_DIR.placeHolder)) {
			return replaceVariable(value, info, VariablePlaceHolder.USER_DIR);
		}
		else return value;
	}

	private static String replaceVariable(String source
			, EnvironmentInfo info, VariablePlaceHolder variable) {
		String value = info.getProperty(variable.propertyName);
		if (value==null) value = "";
		// With user.home "/home/u", "@user.home/rt" becomes "/home/u/rt"; if user.home is unset
		// the result is "/rt".
		return value + source.substring(variable.placeHolder.length());
	}

}
