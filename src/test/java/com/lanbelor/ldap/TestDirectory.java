package com.lanbelor.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.schema.Schema;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The directory of the README's command, started in-process once for the test run on a free
 * port, with cfg.dir pointing at a folder whose ldap.properties names that port.
 */
public final class TestDirectory {

    /**
     * The server is static, so one in-process directory serves every test in the JVM.
     */
    private static InMemoryDirectoryServer server;
    private static File cfgDir;

    private TestDirectory() {
    }

    /**
     * Starts the directory on first use and empties it back to ldap/base.ldif.
     */
    public static synchronized void reset() throws Exception {
        Properties properties = new Properties();
        // The base DN and bind credentials come from cfg/ldap.properties, read relative to the
        // working directory on every call.
        try (InputStream in = new FileInputStream("cfg/ldap.properties")) {
            properties.load(in);
        }
        if (server == null) {
            InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(properties.getProperty("baseDN"));
            // The extra schema must be merged in, or entries carrying the tiani attributes would
            // be refused.
            config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), Schema.getSchema("ldap/tiani-schema.ldif")));
            config.addAdditionalBindCredentials(properties.getProperty("bindDN"), properties.getProperty("password"));
            // Port 0 lets the system pick a free port; url() reports the one actually chosen.
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
            server = new InMemoryDirectoryServer(config);
            server.startListening();
            cfgDir = Files.createTempDirectory("cfg").toFile();
            // Only the temporary copy gets the real url; cfg/ldap.properties stays untouched.
            properties.setProperty("url", url());
            try (OutputStream out = new FileOutputStream(new File(cfgDir, "ldap.properties"))) {
                properties.store(out, null);
            }
            // cfg.dir must be set before any code under test reads its configuration, which is why
            // reset runs in each setUp.
            System.setProperty("cfg.dir", cfgDir.getPath());
        }
        // Passing true clears every entry before base.ldif is loaded, so each test starts from the
        // same tree.
        server.importFromLDIF(true, "ldap/base.ldif");
    }

    /**
     * The DN PolicyManager stores a role's template under.
     */
    public static String roleDN(String module, String role) {
        return "cn=" + role + ",ou=" + module + ",ou=authorization roles,cn=IHE-ITI-PWP,dc=example,dc=com";
    }

    public static String url() {
        // This is only valid after reset has started the server; before that, server is null.
        return "ldap://localhost:" + server.getListenPort();
    }

    public static InMemoryDirectoryServer server() {
        return server;
    }

    public static File cfgDir() {
        return cfgDir;
    }
}
