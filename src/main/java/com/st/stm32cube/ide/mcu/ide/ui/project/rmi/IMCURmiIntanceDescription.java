package com.st.stm32cube.ide.mcu.ide.ui.project.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Served by a running IDE under the name "InstanceDescription", beside its IMCURmiProjectImporter.
 */
public interface IMCURmiIntanceDescription extends Remote {

	String getJVMName() throws RemoteException;

	String getLauncher() throws RemoteException;

	String getWindowTitle() throws RemoteException;

	String getUser() throws RemoteException;

	/**
	 * The chooser table shows this in its fourth column, and the test finds rows by it.
	 */
	String getWorkspace() throws RemoteException;
}
