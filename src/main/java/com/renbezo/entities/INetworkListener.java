package com.renbezo.entities;

public interface INetworkListener {

	/**
	 * Kinds of network change passed to networkChanged.
	 */
	enum ChangeType {
		COMPUTER_ADDED, COMPUTER_CHANGED, COMPUTER_CONNECTED, COMPUTER_DISCONNECTED, SET_FOLDERS, SET_FILES, 
		COMPUTER_REMOVED, FOLDER_ADDED, FOLDER_REMOVED
	};

	/** Called when various things happen with the network, like new computers **/
	void networkChanged(INetwork network, IComputer computer, IFolder folder, ChangeType changeType);

	/**
	 * Takes the concrete Network rather than the INetwork of networkChanged; line is one chat line
	 * from computer.
	 */
	void chatReceived(Network network, IComputer computer, String line);

}
