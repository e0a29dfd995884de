/*
 * Checks the UID tools against the bundled default policy template. A helper parses an XML stream
 * and collects the uid attribute of every element under the root in document order, with an empty
 * string where one is missing. Running main must write a new file in the working directory whose
 * uids are all non-empty, unused by the template and unique. A missing-only run must keep every
 * uid already present, which the second test also checks on a tiny document through the
 * configuration update generator.
 */
package com.lanbelor.authorization.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UIDGeneratorTest {

    private static List<String> uids(InputStream in) throws Exception {
        // The "*" lookup on the root element returns all its descendants but not the root itself.
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement()
                .getElementsByTagName("*");
        List<String> uids = new ArrayList<String>();
        for (int i = 0; i < list.getLength(); i++) {
            uids.add(((Element) list.item(i)).getAttribute("uid"));
        }
        return uids;
    }

    private static List<String> templateUids() throws Exception {
        return uids(new FileInputStream("src/main/resources/policyTemplate/SpiritEHR.xml"));
    }

    @Test
    public void mainWritesTheTemplateWithEveryUidNew() throws Exception {
        // The file main writes lands in the working directory; the finally block deletes it even
        // when an assertion fails.
        File written = new File("SpiritEHR_uid.xml");
        try {
            UIDGenerator.main(new String[0]);
            List<String> uids = uids(new FileInputStream(written));
            List<String> old = templateUids();
            // Equal counts show the run neither added nor dropped elements.
            assertEquals(old.size(), uids.size());
            for (String uid : uids) {
                assertFalse(uid.isEmpty());
                assertFalse(uid, old.contains(uid));
            }
            // A set of the same size proves no uid was issued twice.
            assertEquals(uids.size(), new java.util.HashSet<String>(uids).size());
        } finally {
            written.delete();
        }
    }

    @Test
    public void missingRunKeepsTheUidsThereAndAddsOnlyMissingOnes() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Equality with the template's own uids shows a missing-only run leaves every existing uid
        // of the bundled template unchanged.
        new UIDGenerator().generateMissingUIDs("SpiritEHR.xml", out);
        assertEquals(templateUids(), uids(new ByteArrayInputStream(out.toByteArray())));

        com.lanbelor.configuration.update.UIDGenerator generator = new com.lanbelor.configuration.update.UIDGenerator(
                new ByteArrayInputStream("<c><a uid='kept'/><b/></c>".getBytes("UTF-8")));
        // True asks for missing uids only, so a keeps its value while b gets a new, non-empty one.
        generator.generateUIDs(true);
        out.reset();
        generator.writeXML(out);
        List<String> uids = uids(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("kept", uids.get(0));
        assertTrue(uids.get(1).length() > 0);
    }
}
