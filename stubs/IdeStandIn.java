/*
 * Stand-in for the running IDE, not the IDE itself: it serves the client's three RMI interfaces on
 * 127.0.0.1 and keeps its imported projects in memory. Run it through stubs/ide-standin.
 */
import com.st.stm32cube.ide.mcu.ide.ui.project.rmi.IMCUImporterStatus;
import com.st.stm32cube.ide.mcu.ide.ui.project.rmi.IMCURmiIntanceDescription;
import com.st.stm32cube.ide.mcu.ide.ui.project.rmi.IMCURmiProjectImporter;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

public class IdeStandIn extends UnicastRemoteObject implements IMCURmiProjectImporter, IMCURmiIntanceDescription {

	private static final long serialVersionUID = 1L;
	private static final RMIServerSocketFactory LOOPBACK = new RMIServerSocketFactory() {
		@Override
		public ServerSocket createServerSocket(int port) throws IOException {
			return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}
	};
	private final File workspace;
	private final Map<String, File> projects = new HashMap<>();

	private static class Status extends UnicastRemoteObject implements IMCUImporterStatus {

		private static final long serialVersionUID = 1L;
		private final boolean doable;
		private final boolean exist;
		private final String message;

		Status(boolean doable, boolean exist, String message) throws RemoteException {
			super(0, null, LOOPBACK);
			this.doable = doable;
			this.exist = exist;
			this.message = message;
		}

		@Override
		public boolean isDoable() {
			return doable;
		}

		@Override
		public boolean exist() {
			return exist;
		}

		@Override
		public String getErrorMessage() {
			return message;
		}
	}

	IdeStandIn(File workspace) throws RemoteException {
		super(0, null, LOOPBACK);
		this.workspace = workspace.getAbsoluteFile();
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		File workspace = new File(System.getProperty("user.dir"));
		String project = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--launcher.defaultAction")) {
				i++;
			} else if (args[i].equals("-data") && i + 1 < args.length) {
				workspace = new File(args[++i]);
			} else {
				project = args[i];
			}
		}
		IdeStandIn ide = new IdeStandIn(workspace);
		for (int port = PROJECT_IMPORTER_RANGE[0]; port <= PROJECT_IMPORTER_RANGE[1]; port++) {
			Registry registry;
			try {
				registry = LocateRegistry.createRegistry(port, null, LOOPBACK);
			} catch (RemoteException e) {
				continue;
			}
			registry.bind("ProjectImporter", ide);
			registry.bind("InstanceDescription", ide);
			System.out.println("IDE stand-in listening on port " + port);
			if (project != null) {
				try {
					ide.importProject(project);
				} catch (RemoteException e) {
					System.out.println(e.getMessage());
				}
			}
			return;
		}
		System.err.println("No free port in the project importer range");
		System.exit(1);
	}

	@Override
	public synchronized IMCUImporterStatus testImportProject(String path) throws RemoteException {
		File cproject = new File(path).getAbsoluteFile();
		if (!cproject.isFile() || !cproject.getName().equals(".cproject")) {
			return new Status(false, false, "'" + path + "' is not a .cproject file");
		}
		File folder = cproject.getParentFile();
		File held = projects.get(folder.getName());
		if (held == null) {
			return new Status(true, false, null);
		} else if (held.equals(folder)) {
			return new Status(true, true, "Project " + folder.getName() + " is already imported");
		}
		return new Status(false, false, "Another project " + folder.getName() + " is imported from " + held);
	}

	@Override
	public synchronized void importProject(String path) throws RemoteException {
		IMCUImporterStatus status = testImportProject(path);
		if (!status.isDoable()) {
			throw new RemoteException(status.getErrorMessage());
		}
		File folder = new File(path).getAbsoluteFile().getParentFile();
		projects.put(folder.getName(), folder);
		System.out.println("Imported " + folder.getName() + " from " + folder);
	}

	@Override
	public void report(int severity, String message, Throwable exception) {
		System.out.println("Report (severity " + severity + "): " + message);
	}

	@Override
	public String getJVMName() {
		return ManagementFactory.getRuntimeMXBean().getName();
	}

	@Override
	public String getLauncher() {
		return System.getProperty("ide.launcher", "stubs/ide-standin");
	}

	@Override
	public String getWindowTitle() {
		return workspace.getName() + " - IDE stand-in";
	}

	@Override
	public String getUser() {
		return System.getProperty("user.name");
	}

	@Override
	public String getWorkspace() {
		return workspace.getPath();
	}
}
