package com.lanbelor.xds.codes.mapping;

import java.io.File;

/**
 * Knows the configuration directory shared by the library's components.
 */
public class GlobalCodeMapper {

	private static final GlobalCodeMapper instance = new GlobalCodeMapper();

	public static GlobalCodeMapper instance() {
		return instance;
	}

	/**
	 * The folder named by the system property cfg.dir, else "cfg" in the working directory.
	 */
	public File getCfgDir() {
		// The property is read on every call, so a change applies to later lookups.
		return new File(System.getProperty("cfg.dir", "cfg"));
	}
}
