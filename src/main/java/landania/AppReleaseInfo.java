/*
 * Supplies fixed build and release metadata by overriding ReleaseInfo's getters, each of which
 * returns a private static value set when the class loads. The main method picks an output mode
 * from the first command-line argument. It then builds a JReleaseInfoViewer for this class and
 * calls either showText or showInfo on it.
 */
package landania;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
	// ----------------------------------------------------------------------------------------------------------------
	// Fields
	// ----------------------------------------------------------------------------------------------------------------
	private static Date buildDate = new Date(1603192401017L);

	/**
	 * Returns the shared Date instance itself rather than a copy, so a caller that mutates it
	 * changes the value every later call sees.
	 */
	@Override
	public Date getBuildDate() {
		return buildDate;
	}

	// ----------------------------------------------------------------------------------------------------------------
	// Fields
	// ----------------------------------------------------------------------------------------------------------------
	private static String project = "LandaNia";

	/**
	 * The product it belongs to
	 */
	@Override
	public String getProject() {
		return project;
	}

	private static String buildTimeStamp = "20201020-1313";

	@Override
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	private static String copyright = "Example Vendor Ltd.";

	@Override
	public String getCopyright() {
		return copyright;
	}

	private static String mail = "office@vendor.example";

	@Override
	public String getMail() {
		return mail;
	}

	// ----------------------------------------------------------------------------------------------------------------
	// Fields
	// ----------------------------------------------------------------------------------------------------------------
	private static String version = "TS-3.2.0";

	@Override
	public String getVersion() {
		return version;
	}

	private static String buildRevision = "0";

	@Override
	public String getBuildRevision() {
		return buildRevision;
	}

	private static String company = "Example Vendor Ltd.";

	@Override
	public String getCompany() {
		return company;
	}

	private static String buildHost = "jenkins 10.10.8.68";

	@Override
	public String getBuildHost() {
		return buildHost;
	}

	private static String buildNumber = "1141";

	/**
	 * The build number is held as text, so any numeric use of it needs parsing by the caller.
	 */
	@Override
	public String getBuildNumber() {
		return buildNumber;
	}

	/**
	 * home URL
	 */
	private static String home = "http://www.vendor.example";

	@Override
	public String getHome() {
		return home;
	}

	// ----------------------------------------------------------------------------------------------------------------
	// main
	// ----------------------------------------------------------------------------------------------------------------

	public static void main(String[] args) throws Exception {
		// Text mode is chosen only when the first argument is exactly -t. The length check comes
		// first so that args[0] is never read from an empty array. Any other argument, or none at
		// all, falls through to showInfo.
		if ((args.length != 0) && args[0].equals("-t")) {
			// text
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		} else {
			// ui
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}

}
