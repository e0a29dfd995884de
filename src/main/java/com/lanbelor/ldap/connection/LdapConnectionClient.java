/*
 * Lazily builds the single LdapConnection of the JVM from ldap.properties, in the directory
 * GlobalCodeMapper reports, and hands that same object to every caller afterwards.
 */
package com.lanbelor.ldap.connection;

import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Holds the one LDAP connection of this JVM, made from ldap.properties in the configuration
 * directory (keys url, baseDN, bindDN, password).
 */
public class LdapConnectionClient {

	private static final LdapConnectionClient instance = new LdapConnectionClient();

	private LdapConnection connection = null;

	public static LdapConnectionClient getInstance() {
		return instance;
	}

	public synchronized LdapConnection getLdapConnection() {
		// synchronized makes concurrent first calls build only one connection. If the file cannot
		// be read, connection stays null and the next call tries again. A missing key becomes
		// null, and a null bindDN makes connect bind anonymously.
		if (connection == null) {
			Properties properties = new Properties();
			File file = new File(GlobalCodeMapper.instance().getCfgDir(), "ldap.properties");
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException("Cannot read " + file, e);
			}
			connection = new LdapConnection(properties.getProperty("url"), properties.getProperty("baseDN"),
					properties.getProperty("bindDN"), properties.getProperty("password"));
		}
		return connection;
	}
}
