/*
 * Enumerates designer settings, each with a primary property name, a default and an optional older
 * alias name. MODULES_FOLDER has no default and BUILD_DELIVERY_FOLDER no alias.
 */
package com.zenriza.osgihook.utils;

public enum JavaProps {
	RUNTIME_HOME("xdi.designer.runtime.home", "runtime", "stambia.runtime.home")
	, MODULES_FOLDER("xdi.designer.module.path.v1", null,  "stambia.module.path.v1")
	, MODULES_AUTOMATIC_CREATION("xdi.designer.module.automaticCreation", "true", "stambia.module.automatic.creation")
	, BUILD_DELIVERY_FOLDER("xdi.designer.generation.build.delivery.output.folder", "temp/deliveries", null)
	;
	private String name,defaultValue,alias;
	private JavaProps(String name, String defaultValue, String alias) {
		this.name = name;
		this.defaultValue = defaultValue;
		this.alias = alias;
	}
	public String label() {
		return name;
	}
	public String getAlias() {
		return alias;
	}
	public String getDefault() {
		return defaultValue;
	}
}
