/*
 * Checks that AppReleaseInfo shows every release value, in text mode and in its window, each line
 * written as a label, a colon and a space, the value, then a newline. values() gathers the
 * getters, turning the build date into text with String.valueOf. The window test is skipped when
 * no display exists.
 */
package landania;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.junit.Test;

public class AppReleaseInfoTest {

    private static String[] values() {
        AppReleaseInfo info = new AppReleaseInfo();
        return new String[] { info.getProject(), info.getVersion(), info.getBuildNumber(), info.getBuildRevision(),
                String.valueOf(info.getBuildDate()), info.getBuildTimeStamp(), info.getBuildHost(), info.getCompany(),
                info.getCopyright(), info.getMail(), info.getHome() };
    }

    @Test
    public void textPrintsEveryValue() throws Exception {
        // The real System.out is kept and restored in finally, so later output still reaches the
        // console.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush with UTF-8 matches the decoding of the buffer below.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            AppReleaseInfo.main(new String[] { "-t" });
        } finally {
            System.setOut(out);
        }
        String text = buffer.toString("UTF-8");
        for (String value : values()) {
            assertTrue(value, text.contains(": " + value + "\n"));
        }
    }

    @Test
    public void windowShowsEveryValue() throws Exception {
        assumeFalse("no display", GraphicsEnvironment.isHeadless());
        AppReleaseInfo.main(new String[0]);
        JFrame frame = null;
        // The loop waits up to 100 × 100 ms = 10 s for any visible JFrame.
        for (int i = 0; i < 100 && frame == null; i++) {
            Thread.sleep(100);
            for (Frame f : Frame.getFrames()) {
                if (f instanceof JFrame && f.isVisible())
                    frame = (JFrame) f;
            }
        }
        try {
            // The text area is taken as the first component of the content pane.
            String text = ((JTextArea) frame.getContentPane().getComponent(0)).getText();
            for (String value : values()) {
                assertTrue(value, text.contains(": " + value + "\n"));
            }
        } finally {
            // Disposing in finally closes the window even when an assertion fails.
            frame.dispose();
        }
    }
}
