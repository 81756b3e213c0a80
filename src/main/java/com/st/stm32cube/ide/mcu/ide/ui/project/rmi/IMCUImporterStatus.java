/*
 * Its three getters all declare RemoteException, so a caller must be ready for any single read of
 * this status to fail.
 */
package com.st.stm32cube.ide.mcu.ide.ui.project.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * What IMCURmiProjectImporter.testImportProject answers for a .cproject path.
 */
public interface IMCUImporterStatus extends Remote {

	boolean isDoable() throws RemoteException;

	boolean exist() throws RemoteException;

	String getErrorMessage() throws RemoteException;
}
