/*
 * Creates a ReleaseInfo subclass through its no-argument constructor and lists its properties as
 * label and value rows, either printed as lines or shown in a Swing table. Both views build their
 * rows through _rows, so they share labels and order.
 */
package normevia;

import com.spirit.releaseinfo.ReleaseInfo;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Shows the release data of a ReleaseInfo class as text or in a window.
 */
public class JReleaseInfoViewer {

	private ReleaseInfo info;

	public JReleaseInfoViewer(Class releaseInfoClass) throws Exception {
		// Throws if the class has no accessible no-argument constructor, and throws
		// ClassCastException if it does not extend ReleaseInfo.
		info = (ReleaseInfo) releaseInfoClass.getDeclaredConstructor().newInstance();
	}

	private String[][] _rows() {
		// Rows are rebuilt on each call. String.valueOf turns a null build date into the text
		// null, while the other getters' nulls pass through as they are.
		return new String[][] {
			{ "Project", info.getProject() },
			{ "Version", info.getVersion() },
			{ "Build number", info.getBuildNumber() },
			{ "Build date", String.valueOf(info.getBuildDate()) },
			{ "Build time stamp", info.getBuildTimeStamp() },
			{ "Build host", info.getBuildHost() },
			{ "Company", info.getCompany() },
			{ "Copyright", info.getCopyright() },
			{ "Mail", info.getMail() },
			{ "Home", info.getHome() } };
	}

	/**
	 * Prints every release property with its value on standard output.
	 */
	public void showText() {
		String[][] rows = _rows();
		for (int i = 0; i < rows.length; i++) {
			System.out.println(rows[i][0] + ": " + rows[i][1]);
		}
	}

	/**
	 * Opens a window with the release properties; the program ends when it is closed.
	 */
	public void showInfo() throws Exception {
		// invokeAndWait builds the window on the event dispatch thread and blocks until that is
		// done. Calling it from that thread itself throws an Error.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JFrame frame = new JFrame(info.getProject() + " " + info.getVersion());
				// EXIT_ON_CLOSE ends the whole JVM, not only the window.
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.getContentPane().add(new JScrollPane(new JTable(_rows(), new String[] { "Property", "Value" })));
				frame.setSize(480, 240);
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
		});
	}
}
