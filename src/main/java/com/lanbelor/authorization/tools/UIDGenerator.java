/*
 * Reads a policy template from the classpath under "policyTemplate/", passes it to the
 * configuration-update UID generator, and writes the generator's XML to the caller's stream. main
 * runs the full regeneration on one fixed template and writes to a fixed file. Each public method
 * builds the generator while the input stream is open and closes the stream before generating and
 * writing. The two public methods differ only in the flag passed to generateUIDs.
 */
package com.lanbelor.authorization.tools;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class UIDGenerator {

    /**
     * The output file is created relative to the working directory before the template is read.
     * The listed exceptions and the error are only printed, so the process still ends normally
     * when generation fails.
     */
    public static void main(String[] args) {
        try (OutputStream out = new FileOutputStream("SpiritEHR_uid.xml")) {
            UIDGenerator generator = new UIDGenerator();
            generator.generateCompleteNewUIDs(
                    "SpiritEHR.xml", out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (FactoryConfigurationError e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public void generateCompleteNewUIDs(String policy, OutputStream out) throws 
            ParserConfigurationException, FactoryConfigurationError, SAXException, IOException {
        // If the template is not found the stream is null and the generator receives null; the
        // stream is closed right after parsing, so the generator must not read from it later.
        com.lanbelor.configuration.update.UIDGenerator g;
        try (InputStream fis = getInputStream(policy)) {
            g = new com.lanbelor.configuration.update.UIDGenerator(fis);
        }
        // This flag is the only step that differs from generateMissingUIDs, which passes true.
        g.generateUIDs(false);
        g.writeXML(out);
        System.out.println("ready");
    }
    
    public void generateMissingUIDs(String policy, OutputStream out) throws 
        ParserConfigurationException, FactoryConfigurationError, SAXException, IOException {
        com.lanbelor.configuration.update.UIDGenerator g;
        try (InputStream fis = getInputStream(policy)) {
            g = new com.lanbelor.configuration.update.UIDGenerator(fis);
        }
        g.generateUIDs(true);
        g.writeXML(out);
        System.out.println("ready");
    }

    /**
     * The lookup order is fixed. When the class has no class loader, Class.getResourceAsStream
     * resolves the relative name against this class's package. Otherwise the class's own loader is
     * tried from the classpath root, and then the system loader. If none of them finds the
     * template, the method returns null.
     */
    private InputStream getInputStream(String policy) {
        InputStream in = null;
        if (UIDGenerator.class.getClassLoader() == null) {
            in = UIDGenerator.class.getResourceAsStream("policyTemplate/" + policy);
        } else {
            in = UIDGenerator.class.getClassLoader().getResourceAsStream("policyTemplate/" + policy);
            if (in == null) {
                in = ClassLoader.getSystemResourceAsStream("policyTemplate/" + policy);
            }
        }
        return in;
    }
}
