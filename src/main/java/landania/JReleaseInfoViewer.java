/*
 * Instantiates a ReleaseInfo subclass by reflection and renders its eleven values either to
 * standard output or in a read-only Swing window; both paths share the same text.
 */
package landania;

import com.lanbelor.releaseinfo.ReleaseInfo;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shows the values of a ReleaseInfo class as text or in a window, one "Name: value" line each.
 */
public class JReleaseInfoViewer {

	private ReleaseInfo info;

	public JReleaseInfoViewer(Class<? extends ReleaseInfo> releaseInfoClass) throws ReflectiveOperationException {
		// The class needs an accessible no-argument constructor; for an abstract class, or a
		// constructor that throws, this constructor fails with a ReflectiveOperationException.
		this.info = releaseInfoClass.getDeclaredConstructor().newInstance();
	}

	private String getText() {
		// A null value prints as the word null, and the build date appears in Date.toString form.
		return "Project: " + info.getProject() + "\n"
				+ "Version: " + info.getVersion() + "\n"
				+ "Build number: " + info.getBuildNumber() + "\n"
				+ "Build revision: " + info.getBuildRevision() + "\n"
				+ "Build date: " + info.getBuildDate() + "\n"
				+ "Build timestamp: " + info.getBuildTimeStamp() + "\n"
				+ "Build host: " + info.getBuildHost() + "\n"
				+ "Company: " + info.getCompany() + "\n"
				+ "Copyright: " + info.getCopyright() + "\n"
				+ "Mail: " + info.getMail() + "\n"
				+ "Home: " + info.getHome() + "\n";
	}

	public void showText() {
		System.out.print(getText());
	}

	public void showInfo() {
		// The window is built on the Swing event thread, and closing it exits the whole JVM.
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame(info.getProject() + " " + info.getVersion());
			JTextArea text = new JTextArea(getText());
			text.setEditable(false);
			frame.add(text);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.pack();
			frame.setVisible(true);
		});
	}
}
