/*
 * Runs the importer client as its own JVM from target/classes and records its stdout, stderr and
 * exit code. Its temporary folder is both the client's working directory and java.io.tmpdir. IDE
 * processes are started beforehand from stubs/IdeStandIn.java. Each StandIn has a daemon thread
 * copying that process's output into a buffer, and waitFor polls the buffer, so the effects on the
 * IDE side are checked as printed text such as "Imported proj from ...". Every process started
 * through standIn is recorded so that endStandIns can end it after each test, whether the test
 * passed or not. The chooser test instead calls the client's main on a thread inside this JVM, so
 * that it can find the dialog through Window.getWindows and drive it on the Swing event thread.
 */
package com.st.stm32cube.ide.mcu.projectimporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test per job of the client, run through its main, then the rules those jobs rest on. The
 * IDE instances are stubs/IdeStandIn.java processes on 127.0.0.1.
 */
public class MCUProjectImporterClientTest {

	/**
	 * Uses the java binary of the running JVM, so child processes get the same runtime as the
	 * tests.
	 */
	private static final String JAVA = System.getProperty("java.home") + "/bin/java";
	/**
	 * The debug tests look for this file in the temporary root, which client() passes both as
	 * java.io.tmpdir and as the working directory.
	 */
	private static final String LOG_NAME = "STM32CubeIDE (project importer).log";

	/**
	 * A new folder is made for each test, and every project, workspace, launcher and client output
	 * file of that test lives under it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final List<StandIn> standIns = new ArrayList<>();

	/** A stand-in IDE process and all that it has printed so far. */
	private static class StandIn {
		final Process process;
		/**
		 * A StringBuffer is used because the reader thread appends to it while the test thread
		 * reads it in waitFor.
		 */
		final StringBuffer out = new StringBuffer();

		/**
		 * Runs IdeStandIn.java as a single-file source program, with target/classes on the
		 * classpath for the RMI interfaces. Both paths are relative, so the test JVM must run from
		 * the project root.
		 */
		StandIn(String... args) throws Exception {
			List<String> cmd = new ArrayList<>(Arrays.asList(JAVA, "-cp", "target/classes", "stubs/IdeStandIn.java"));
			cmd.addAll(Arrays.asList(args));
			// Merging stderr into stdout sends messages such as "No free port in the project
			// importer range" into the buffer, so they show up in a failed waitFor.
			process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						for (String line; (line = reader.readLine()) != null;) {
							out.append(line).append('\n');
						}
					} catch (Exception e) {
						// the process ended
					}
				}
			};
			// As a daemon, a reader blocked on a process that is still running never keeps the
			// test JVM alive.
			thread.setDaemon(true);
			thread.start();
			// Returns only once the process has bound its RMI names, so a client started right
			// afterwards can find it.
			waitFor("listening on port");
		}

		/**
		 * Polls every 100 ms, up to 300 times (about 30 s), then asserts with the whole output as
		 * the failure message.
		 */
		void waitFor(String text) throws InterruptedException {
			for (int i = 0; i < 300 && !out.toString().contains(text); i++) {
				Thread.sleep(100);
			}
			assertTrue(out.toString(), out.toString().contains(text));
		}
	}

	/** What a client process printed and its exit code. */
	private static class Run {
		int code;
		String out;
		String err;
	}

	/**
	 * Waiting after destroy makes sure each process has exited and freed its registry port before
	 * the next test starts its own.
	 */
	@After
	public void endStandIns() throws Exception {
		for (StandIn standIn : standIns) {
			standIn.process.destroy();
			standIn.process.waitFor();
		}
	}

	private StandIn standIn(String... args) throws Exception {
		StandIn standIn = new StandIn(args);
		standIns.add(standIn);
		return standIn;
	}

	/**
	 * The classpath is made absolute because the child's working directory is the temporary root,
	 * where "target/classes" would not resolve. Output goes to files rather than pipes, so nothing
	 * has to drain it while waitFor blocks. Each call overwrites client.out and client.err.
	 */
	private Run client(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(JAVA, "-Djava.io.tmpdir=" + tmp.getRoot(), "-cp", new File("target/classes").getAbsolutePath(),
				MCUProjectImporterClient.class.getName()));
		cmd.addAll(Arrays.asList(args));
		File out = new File(tmp.getRoot(), "client.out");
		File err = new File(tmp.getRoot(), "client.err");
		Run run = new Run();
		run.code = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectOutput(out).redirectError(err).start().waitFor();
		run.out = Files.readString(out.toPath());
		run.err = Files.readString(err.toPath());
		return run;
	}

	/**
	 * Returns the folder, not the .cproject inside it. Tests pass either one to the client to
	 * check that both forms are accepted.
	 */
	private File project(String path) throws Exception {
		File folder = new File(tmp.getRoot(), path);
		folder.mkdirs();
		new File(folder, ".cproject").createNewFile();
		return folder;
	}

	/**
	 * Searches depth first and returns the first match in component order. A non-null text is read
	 * through a JButton cast, so text is only ever given together with type JButton.
	 */
	private static <T extends Component> T find(Container parent, Class<T> type, String text) {
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c) && (text == null || text.equals(((JButton) c).getText()))) {
				return type.cast(c);
			}
			T found = c instanceof Container ? find((Container) c, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void helpPrintsTheFourOptions() throws Exception {
		Run run = client("--help");
		assertEquals(1, run.code);
		// matches() must cover the whole output, so stdout may hold exactly these four lines, each
		// with a tab after the option name.
		assertTrue(run.out, run.out.matches("  --help\t: .*\n  --debug\t: .*\n  --application\t: .*\n  --port\t: .*\n"));
	}

	@Test
	public void optionAndPathErrorsExitWithOne() throws Exception {
		File folder = project("proj");
		// An unknown option is expected to print the usage on stdout as well, which the check for
		// --port detects.
		Run run = client("-x", folder.getPath());
		assertEquals(1, run.code);
		assertTrue(run.err, run.err.startsWith("[ERROR] -x is not a valid option"));
		assertTrue(run.out.contains("--port"));
		run = client();
		assertEquals(1, run.code);
		assertTrue(run.err, run.err.contains("requires a .cproject path"));
		assertTrue(run.out.contains("--port"));
		// An existing folder that holds no .cproject.
		run = client(tmp.newFolder("empty").getPath());
		assertEquals(1, run.code);
		assertTrue(run.err, run.err.contains("does not refert to a valid .cproject file"));
		// The project is valid here, so only the missing application file can cause the error.
		run = client("--application", new File(tmp.getRoot(), "none").getPath(), folder.getPath());
		assertEquals(1, run.code);
		assertTrue(run.err, run.err.contains("does not refert to a valid application"));
	}

	@Test
	public void importsIntoTheOneRunningIde() throws Exception {
		StandIn ide = standIn("-data", tmp.newFolder("ws").getPath());
		File folder = project("proj");
		// Passing the relative "proj" checks that it is resolved against the working directory.
		// The reported path ends in .cproject even though only the folder was given.
		Run run = client("proj");
		assertEquals(run.err, 0, run.code);
		assertTrue(run.out, run.out.contains("[INFO] Import request sent for " + new File(folder, ".cproject")));
		ide.waitFor("Imported proj from " + folder);
	}

	@Test
	public void nonNumericPortIsLoggedAndTheRangeScanned() throws Exception {
		StandIn ide = standIn("-data", tmp.newFolder("ws").getPath());
		File cproject = new File(project("proj"), ".cproject");
		// The bad port value is expected on stderr, yet the client still finds the running IDE by
		// scanning the range.
		Run run = client("--port", "abc", cproject.getPath());
		assertTrue(run.err, run.err.contains("NumberFormatException"));
		assertTrue(run.out, run.out.contains("[INFO] Import request sent for " + cproject));
		ide.waitFor("Imported proj");
	}

	@Test
	public void fixedPortFailsWhenNothingImports() throws Exception {
		// 27155 lies inside the scanned range, but no IDE is running yet, so no fallback to
		// another port is allowed.
		Run run = client("--port", "27155", project("proj").getPath());
		assertEquals(1, run.code);
		assertTrue(run.err, run.err.contains("No RMI server listening on defined port (27155), or remote invocation failed..."));
		// This IDE already holds a different folder named proj, so its testImportProject refuses
		// tmp/proj. With the port fixed, the client must exit 1 instead of launching /bin/true.
		StandIn ide = standIn("-data", tmp.newFolder("ws").getPath(), new File(project("other/proj"), ".cproject").getPath());
		// (?s) lets .* span line breaks, so the port number is pulled out of the whole buffer.
		String port = ide.out.toString().replaceAll("(?s).*listening on port (\\d+).*", "$1");
		run = client("--port", port, "--application", "/bin/true", "proj");
		assertEquals(1, run.code);
		assertTrue(run.err, run.err.contains("No RMI server listening on defined port (" + port + "), or remote invocation failed..."));
	}

	@Test
	public void launchesTheApplicationWhenNoIdeAnswers() throws Exception {
		File args = new File(tmp.getRoot(), "args");
		File launcher = new File(tmp.getRoot(), "launcher");
		// The script writes $0 and each argument on its own line to a .part file, then renames it,
		// so the poll below never reads a file that is only half written.
		Files.writeString(launcher.toPath(), "#!/bin/sh\nprintf '%s\\n' \"$0\" \"$@\" > '" + args + ".part' && mv '" + args + ".part' '" + args + "'\n");
		launcher.setExecutable(true);
		File folder = project("proj");
		Run run = client("--application", launcher.getPath(), folder.getPath());
		assertEquals(run.err, 0, run.code);
		// Waits up to 10 s, since the launcher may still be running after the client has exited.
		for (int i = 0; i < 100 && !args.exists(); i++) {
			Thread.sleep(100);
		}
		// Expected arguments: the launcher path, --launcher.defaultAction, a literal pair of
		// double quotes, then the .cproject path.
		assertEquals(launcher + "\n--launcher.defaultAction\n\"\"\n" + new File(folder, ".cproject") + "\n", Files.readString(args.toPath()));
		// Without the execute bit the process cannot be started, so the client must exit 1 with
		// this error.
		launcher.setExecutable(false);
		run = client("--application", launcher.getPath(), folder.getPath());
		assertEquals(1, run.code);
		assertTrue(run.err, run.err.startsWith("[ERROR] Unable to start the launcher: "));
	}

	@Test
	public void debugAppendsToTheLogAndReportsItsPath() throws Exception {
		StandIn ide = standIn("-data", tmp.newFolder("ws").getPath());
		File log = new File(tmp.getRoot(), LOG_NAME);
		Files.writeString(log.toPath(), "earlier run\n");
		Run run = client("--debug", project("proj").getPath());
		assertEquals(run.err, 0, run.code);
		String text = Files.readString(log.toPath());
		// Content from an earlier run must survive, so the client appends to the log.
		assertTrue(text, text.startsWith("earlier run\n"));
		// Each log line carries a bracketed timestamp made of two, two and four digits, then
		// two-digit time fields.
		assertTrue(text, text.matches("(?s).*\n\\[\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d\\] \\[INFO\\] Import request sent for .*"));
		// The client also sends the log's path to the IDE through report, with severity 0.
		ide.waitFor("Report (severity 0): ProjectImporter client log file is '" + log + "'");
	}

	@Test
	public void debugReplacesALogOverOneMebibyte() throws Exception {
		File log = new File(tmp.getRoot(), LOG_NAME);
		// Writes 2 MiB of zero bytes, twice the limit named in the test.
		Files.write(log.toPath(), new byte[2 * 1024 * 1024]);
		client("--debug", "--help");
		// A log that is non-empty but under 1 KiB shows the old content was replaced, not appended
		// to. The client's exit code is not checked here.
		assertTrue(log.length() > 0 && log.length() < 1024);
	}

	@Test
	public void launcherSearchPrefersTheWrapperAndMovesUp() throws Exception {
		File top = tmp.newFolder("top");
		File inner = new File(top, "a/b");
		inner.mkdirs();
		File jar = new File(inner, "client.jar");
		jar.createNewFile();
		File bin = new File(top, "stm32cubeide");
		bin.createNewFile();
		// Starting from a jar file in top/a/b, the search walks up to top and finds the plain
		// launcher there.
		assertEquals(bin, MCUProjectImporterClient.getSTM32CubeIDELauncher(jar));
		File wrapper = new File(top, "stm32cubeide_wayland");
		wrapper.createNewFile();
		// Once both names exist in the same folder, the wrapper wins, and starting from a folder
		// rather than a file also works.
		assertEquals(wrapper, MCUProjectImporterClient.getSTM32CubeIDELauncher(inner));
		// a FIFO can't be listed, as an unreadable folder can't
		File fifo = new File(inner, "fifo");
		// Relies on mkfifo, as other tests rely on /bin/sh and /bin/true, so these tests need a
		// Unix-like system.
		new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
		assertEquals(wrapper, MCUProjectImporterClient.getSTM32CubeIDELauncher(fifo));
		// Assumes no ancestor of the temporary folder holds either launcher name.
		assertNull(MCUProjectImporterClient.getSTM32CubeIDELauncher(tmp.newFolder("none")));
	}

	@Test
	public void chooserImportsIntoTheSelectedDoableInstanceOnly() throws Exception {
		final File folder = project("mine/proj");
		final String[] workspaces = new String[] {tmp.newFolder("new").getPath(), tmp.newFolder("holds").getPath(), tmp.newFolder("other").getPath()};
		// Three IDEs run at once. The first has an empty workspace, the second already holds this
		// exact project, and the third holds a different folder named proj.
		StandIn fresh = standIn("-data", workspaces[0]);
		StandIn holds = standIn("-data", workspaces[1], new File(folder, ".cproject").getPath());
		StandIn other = standIn("-data", workspaces[2], new File(project("other/proj"), ".cproject").getPath());
		Thread client = new Thread() {
			@Override
			public void run() {
				// Runs in this JVM so that the dialog the client shows can be reached through
				// Window.getWindows.
				MCUProjectImporterClient.main(new String[] {folder.getPath()});
			}
		};
		client.start();
		MCUInstanceSelectorJDailog dialog = null;
		for (int i = 0; i < 300 && dialog == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof MCUInstanceSelectorJDailog && w.isShowing()) {
					dialog = (MCUInstanceSelectorJDailog) w;
				}
			}
		}
		final JTable table = find(dialog, JTable.class, null);
		final JButton ok = find(dialog, JButton.class, "OK");
		final boolean[] enabled = new boolean[3];
		final String[] icons = new String[3];
		final int[] rows = new int[3];
		// invokeAndWait touches the Swing components on the event thread, and its results are
		// visible here once it returns.
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				for (int row = 0; row < 3; row++) {
					// Row order is not fixed, so column 3, the workspace path, maps each workspace
					// index to its row. For example, rows[0] is the row of the fresh IDE.
					rows[Arrays.asList(workspaces).indexOf(table.getValueAt(row, 3))] = row;
				}
				for (int i = 0; i < 3; i++) {
					icons[i] = ((ImageIcon) table.getValueAt(rows[i], 0)).getDescription();
				}
				// OK is expected to be disabled with nothing selected and with all rows selected,
				// and enabled with only the fresh IDE's row selected.
				enabled[0] = ok.isEnabled();
				table.selectAll();
				enabled[1] = ok.isEnabled();
				table.setRowSelectionInterval(rows[0], rows[0]);
				enabled[2] = ok.isEnabled();
			}
		});
		// The IDE holding the other proj is ended before the tooltips are read and OK is clicked.
		// Its tooltip is then expected to be null, and its recorded output must never name this
		// project.
		other.process.destroy();
		other.process.waitFor();
		final String[] tooltips = new String[2];
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				for (int i = 1; i < 3; i++) {
					// prepareRenderer runs the renderer for that cell, which sets the tooltip that
					// is read back here.
					tooltips[i - 1] = ((JComponent) table.prepareRenderer(table.getCellRenderer(rows[i], 0), rows[i], 0)).getToolTipText();
				}
				// OK is clicked before any assertion runs, so the dialog closes and the client
				// thread can finish even when a check below fails.
				ok.doClick();
			}
		});
		client.join(30000);
		assertTrue(icons[0], icons[0].endsWith("/success.gif"));
		assertTrue(icons[1], icons[1].endsWith("/warning_icon.png"));
		assertTrue(icons[2], icons[2].endsWith("/fail.png"));
		assertFalse(enabled[0]);
		assertFalse(enabled[1]);
		assertTrue(enabled[2]);
		assertEquals("Project proj is already imported", tooltips[0]);
		assertNull(tooltips[1]);
		fresh.waitFor("Imported proj from " + folder);
		// The first index equals the last, so "Imported" appears at most once: the startup import
		// of this IDE, and nothing added by the client.
		assertEquals(holds.out.toString(), holds.out.indexOf("Imported"), holds.out.lastIndexOf("Imported"));
		assertFalse(other.out.toString(), other.out.toString().contains(folder.getPath()));
	}

	@Test
	public void chooserCloseActions() throws Exception {
		// The dialog is built with no instances and is never shown. Each of the three ways of
		// closing it should record its own close action.
		MCUInstanceSelectorJDailog dialog = new MCUInstanceSelectorJDailog(new HashMap<>(), "");
		find(dialog, JButton.class, "New Instance...").doClick();
		assertEquals(MCUInstanceSelectorJDailog.NEW_INSTANCE_ID, dialog.getCloseAction());
		dialog = new MCUInstanceSelectorJDailog(new HashMap<>(), "");
		find(dialog, JButton.class, "Cancel").doClick();
		assertEquals(MCUInstanceSelectorJDailog.CANCEL_ID, dialog.getCloseAction());
		dialog = new MCUInstanceSelectorJDailog(new HashMap<>(), "");
		dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
		assertEquals(MCUInstanceSelectorJDailog.CANCEL_ID, dialog.getCloseAction());
	}
}
