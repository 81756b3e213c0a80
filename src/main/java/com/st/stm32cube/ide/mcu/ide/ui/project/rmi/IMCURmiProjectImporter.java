package com.st.stm32cube.ide.mcu.ide.ui.project.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Served by a running IDE under the name "ProjectImporter" in an RMI registry on one port of
 * PROJECT_IMPORTER_RANGE.
 */
public interface IMCURmiProjectImporter extends Remote {

	/** Inclusive pair {first port, last port} scanned by the client. */
	int[] PROJECT_IMPORTER_RANGE = new int[] {27150, 27159};

	void importProject(String path) throws RemoteException;

	IMCUImporterStatus testImportProject(String path) throws RemoteException;

	/**
	 * Under --debug the client sends its log file path here with severity 0.
	 */
	void report(int severity, String message, Throwable exception) throws RemoteException;
}
