/*
 * A clipboard or drag payload carrying a folder and an array of files for a copy. It offers
 * exactly one flavor, a JVM-local object reference to CopyData, so getTransferData hands back the
 * CopyData instance held here.
 */
package com.renbezo.ui.light;

import com.renbezo.entities.Application;
import com.renbezo.entities.IFile;
import com.renbezo.entities.IFolder;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.logging.Level;

public class TransferableCopy implements Transferable {
	
	/**
	 * Built once in the static block below; it stays null if that constructor throws, after the
	 * error is logged.
	 */
	public static DataFlavor CopyDataFlavor;
	
	public static class CopyData {
		IFolder folder;
		IFile[] files;
	}
	
	private CopyData copyData = new CopyData();
	
	static {
		try {
			CopyDataFlavor = new DataFlavor("application/x-java-jvm-local-objectref;class=" + CopyData.class.getName());
		} catch (ClassNotFoundException e) {
			Application.logger().log(Level.SEVERE, "error creating copy data flavor", e);
		}
	}
	
	public TransferableCopy(IFolder folder, IFile[] files) {
		copyData.folder = folder;
		copyData.files = files;
	}

	@Override
	public Object getTransferData(DataFlavor flavor) 
			throws UnsupportedFlavorException, IOException {
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		
		return copyData;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[]{CopyDataFlavor};
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Uses an identity comparison, so only this shared flavor instance is accepted, not an
		// equal one built elsewhere.
		return flavor == CopyDataFlavor;
	}
	
}
