/*
 * Keeps two in-memory networks of computers, home and friends, as lazily created static instances,
 * alongside static references to this computer, the remote link and the server. init builds this
 * computer from application properties, puts it in home, ensures a default shared space exists and
 * then loads friends; the static lookups rely on that having run. Home also holds shared spaces
 * persisted to spaces.xml, while friends writes its computers to friends.xml after each change.
 * Observers learn of computer changes through ComputerEvent objects.
 */
package com.renbezo.entities;

import com.valrador.common.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

public class Network implements INetwork {
    /**
     * Observable.setChanged is protected; overriding it in a class of this package lets
     * getObservable call it.
     */
    protected static class MyObservable extends Observable {

        @Override
        protected void setChanged() {
            super.setChanged();
        }
    }
    /**
     * Keyed by uuid; friends added without a uuid are keyed by user name instead, which findUser's
     * direct lookup relies on.
     */
    private ConcurrentMap<String, IComputer> computers = new ConcurrentHashMap<>();
    /**
     * Keyed by lowercased path, so paths that differ only in letter case map to one space.
     */
    private ConcurrentMap<String, ISpace> spaces = new ConcurrentHashMap<>();
    private MyObservable observable = new MyObservable();
    private String networkName;

    private static Network home;
    private static Network friends;
    private static IRemote remote;
    private static IComputer thisComputer;
    private static IServer server;
    private static boolean verificationOn = true;
    
    /**
     * Must run before find, getPaths, isReadable or getNetworks, because those read the home and
     * friends fields directly.
     */
    public static void init() {
        thisComputer = new Computer();
        thisComputer.setUuid(Application.PropertyKey.UUID.get());
        thisComputer.setName(Application.PropertyKey.COMPUTER_NAME.get());
        thisComputer.setUserName(Application.PropertyKey.USER_NAME.get());
        thisComputer.setListeningPort(Application.PropertyKey.LISTENING_PORT.getInt());
        thisComputer.setStatus(IComputer.THIS_COMPUTER);
        thisComputer.setExternalIp("");
        thisComputer.setInternalIp("");
        thisComputer.setConnected(true);

        // home must exist before this computer is put into it
        getHome();
        thisComputer.setNetwork(home);
        home.computers.put(thisComputer.getUuid(), thisComputer);
        // The default shared directory is added only when spaces.xml produced no spaces, so saved
        // spaces are not replaced by the default.
        if (home.spaces.size() == 0) {
            makeSharedFolder();
        }
        getFriends();
    }

    public static IRemote getRemote() {
        return remote;
    }

    public static void setRemote(IRemote remote) {
        Network.remote = remote;
    }
    
    /**
     * The field is assigned before loadSharedFolders runs; that method compares this instance with
     * getHome, which would otherwise build yet another network.
     */
    public static INetwork getHome() {
        if (home == null) {
            home = new Network();
            home.setName("Home");
            home.loadSharedFolders();
        }
        return home;
    }

    public static INetwork getFriends() {
        if (friends == null) {
            friends = new Network();
            friends.setName("Friends");
            friends.loadFriends();
        }
        return friends;
    }
    
    public static IComputer getThisComputer() {
        return thisComputer;
    }

    public static IServer getServer() {
        return server;
    }

    public static void setServer(IServer server) {
        Network.server = server;
    }

    public static boolean isVerificationOn() {
        return verificationOn;
    }

    public static void setVerificationOn(boolean verificationOn) {
        Network.verificationOn = verificationOn;
    }

    /**
     * Home is searched first, so a match there wins over a friend computer with the same user and
     * computer name.
     */
    public static IComputer find(String userName, String computerName) {
        IComputer c = home.findComputer(userName, computerName);
        if (c != null) {
            return c;
        }
        return friends.findComputer(userName, computerName);
    }

    /**
     * When the requester is this user, or this computer is a home computer, every home space path
     * is returned; otherwise only spaces whose read list holds the requester's user name are
     * returned. An unknown uuid gets an empty array. For example, with space A readable by bob and
     * space B not, bob's computer gets only A.
     */
    public static String[] getPaths(String uuid) {
        IComputer computer = home.findUuid(uuid);
        if (computer == null) {
            computer = friends.findUuid(uuid);
        }
        if (computer == null) {
            return new String[0];
        }
        Collection<String> result = new ArrayList<>();
        boolean thisUserOrHome = computer.isThisUser() || Network.getThisComputer().isHomeComputer();
        for (ISpace space : home.spaces.values()) {
            if (thisUserOrHome || space.isReadable(computer.getUserName())) {
                result.add(space.getPath());
            }
        }
        return result.toArray(new String[0]);
    }
    
    /**
     * The checks run in this order: same user name, then a request from this computer itself, then
     * a known computer, and finally the places list. A path passes the last check when some place
     * contains it and is open to all, or is open to friends and the requester is a friend
     * computer.
     */
    public static boolean isReadable(String uuid, String userName, String path) {

            if (Network.getThisComputer().isSameUser(userName)) {
                return true;
            }
            IComputer computer = home.findUuid(uuid);
            if (computer == Network.getThisComputer()) {
                return true;
            }
            if (computer == null) {
                computer = friends.findUuid(uuid);
            }
            if (computer == null) {
                return false;
            }
            // A containing place that refuses access does not end the scan; only a granting place
            // does.
            for (IPlace place : Places.getInstance().get()) {
                if (isWithin(path, place.getPath())) {
                    if ((place.getOpenTo() == IPlace.OpenToAll) ||
                            ((place.getOpenTo() == IPlace.OpenToFriends) && (computer.isFriendComputer()))) {
                        return true;
                    }
                }
            }
            return false;
    }

    /**
     * Canonical forms resolve .. segments and symbolic links before comparing. Path.startsWith
     * compares whole name elements, so /data/shared/x is within /data/shared but /data/shared2 is
     * not. An IOException counts as not within.
     */
    private static boolean isWithin(String path, String base) {
        try {
            return new File(path).getCanonicalFile().toPath()
                    .startsWith(new File(base).getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean isHome() {
        return this == getHome();
    }

    @Override
    public String getName() {
        return this.networkName;
    }

    @Override
    public void setName(String name) {
        this.networkName = name;
    }

    @Override
    public IComputer[] getComputers() {
        return computers.values().toArray(new IComputer[0]);
    }

    @Override
    public String[] getFriendUsers() {
        List<String> ret = new ArrayList<>();
        for (IComputer c : computers.values()) {
            if (c.isFriend()) {
                ret.add(c.getUserName());
            }
        }
        return ret.toArray(new String[0]);
    }

    @Override
    public IComputer findUuid(String uuid) {
        return computers.get(uuid);
    }

    /**
     * The direct key lookup finds friends stored under their user name; otherwise the first
     * computer with an exactly equal user name is returned.
     */
    @Override
    public IComputer findUser(String userName) {
        IComputer c = computers.get(userName);
        if (c == null) {
            for (IComputer c1 : computers.values()) {
                if (userName.equals(c1.getUserName())) {
                    return c1;
                }
            }
        }
        return c;
    }

    /**
     * Only the friends network accepts this call, and an empty uuid falls back to the user name as
     * the key. An existing entry is reused without updating its fields. A new entry becomes a
     * friend user when its port is below 80 and a friend computer otherwise, and it is marked
     * connected for any positive port. For example, port 0 gives a disconnected friend user and
     * port 8080 gives a connected friend computer. Acceptance then saves friends.xml, and only
     * friend computers get an echo.
     */
    @Override
    public IComputer addComputer(String userName, String computerName, String externalIp, int listeningPort, String uuid) {
        if (isHome()) {
            throw new IllegalAccessError("Accept relevant to friends only");
        }
        IComputer c;
        if (Utils.isEmpty(uuid)) {
            uuid = userName;
        }
        if (computers.containsKey(uuid)) {
            c = computers.get(uuid);
        } else {
            c = new Computer();
            c.setNetwork(this);
            c.setUserName(userName);
            c.setName(computerName);
            c.setExternalIp(externalIp);
            c.setListeningPort(listeningPort);
            c.setUuid(uuid);
            c.setStatus(listeningPort < 80 ? IComputer.FRIEND_USER : IComputer.FRIEND_COMPUTER);
            if (listeningPort > 0) {
                c.setConnected(true);
            }
            computers.put(uuid, c);
            getObservable().notifyObservers(new ComputerEvent(c, ComputerEvent.EventType.ADDED));
        }
        acceptComputer(c);
        if (c.isFriendComputer()) {
            remote.sendEcho(c);
        }
        return c;
    }

    @Override
    public void acceptComputer(IComputer computer) {
        if (isHome()) {
            throw new IllegalAccessError("Accept relevant to friends only");
        }
        for (IComputer c : computers.values()) {
            if (c.isSameUser(computer)) {
                c.setStatus(c.getListeningPort() < 80 ? IComputer.FRIEND_USER : IComputer.FRIEND_COMPUTER);
                getObservable().notifyObservers(new ComputerEvent(computer, ComputerEvent.EventType.CHANGED));
            }
        }
        saveFriends();
    }
    
    @Override
    public void toggleWritePermission(IComputer computer) {
        if (isHome()) {
            throw new IllegalAccessError("Write permission relevant to friends only");
        }
        boolean toggle = !computer.hasWritePermission();
        for (IComputer c : computers.values()) {
            if (c.isSameUser(computer)) {
                c.setPermission(IComputer.WRITE_PERMISSION, toggle);
                getObservable().notifyObservers(new ComputerEvent(computer, ComputerEvent.EventType.CHANGED));
            }
        }
        saveFriends();
    }
    
    @Override
    public void addComputer(IComputer computer) {
        if (computers.containsKey(computer.getUuid())) {
            throw new IllegalArgumentException("UUID already exists");
        }
        computer.setNetwork(this);
        computers.put(computer.getUuid(), computer);
        getObservable().notifyObservers(new ComputerEvent(computer, ComputerEvent.EventType.ADDED));
        saveFriends();
    }
    
    @Override
    public void removeComputer(IComputer computer) {
        computers.remove(computer.getUuid());
        getObservable().notifyObservers(new ComputerEvent(computer, ComputerEvent.EventType.REMOVED));
        saveFriends();
    }

    @Override
    public void removeFriend(String userName) {
        for (IComputer c : computers.values()) {
            if (c.isComputer() && c.isSameUser(userName)) {
                computers.remove(c.getUuid());
                getObservable().notifyObservers(new ComputerEvent(c, ComputerEvent.EventType.REMOVED));
            }
        }
        saveFriends();
    }

    @Override
    public void addSpace(String path) {
        if (spaces.containsKey(path.toLowerCase())) {
            return;
        }
        File dir = new File(path);
        if (!Utils.mkdirs(dir)) {
            throw new IllegalArgumentException("Error create dir: " + dir);
        }
        ISpace space = new Space();
        space.setPath(path);
        spaces.put(path.toLowerCase(), space);
        saveSharedFolders();
    }

    @Override
    public void removeSpace(String path) {
        ISpace space = spaces.remove(path.toLowerCase());
        if (space == null) {
            return;
        }
        IFolder folder = space.getFolder();
        IFolder[] folders = getThisComputer().getFolders(false);
        IFolder[] newFolders = new IFolder[folders.length - 1];
        System.arraycopy(folders, 0, newFolders, 0, newFolders.length);
        for (int i = 0; i < newFolders.length; i++) {
            if (newFolders[i] == folder) {
                newFolders[i] = folders[newFolders.length];
                break;
            }
        }
        saveSharedFolders();
    }

    @Override
    public ISpace getSpace(String path) {
        return spaces.get(path.toLowerCase());
    }

    @Override
    public ISpace getSpace(IFolder folder) {
        return spaces.get(folder.getPath().toLowerCase());
    }

    @Override
    public void saveSpaces() {
        saveSharedFolders();
    }
    
    @Override
    public void setLogin(String name, String key) {
    	Application.PropertyKey.USER_NAME.set(name);
    	Application.PropertyKey.USER_KEY.set(key);
        Application.saveProperties();
        server.setEchoStatus(IServer.ResponseStatus.OK);
        thisComputer.setUserName(name);
        getObservable().notifyObservers(new ComputerEvent(thisComputer, ComputerEvent.EventType.CHANGED));
    }

    /**
     * The folder's name and path are both the space path, so getSpace(IFolder) finds this space
     * again from the folder.
     */
    private IFolder createSpaceFolder(ISpace space) {
        IFolder folder = new Folder();
        folder.setComputer(Network.getThisComputer());
        folder.setName(space.getPath());
        folder.setPath(space.getPath());
        IFolder[] folders = getThisComputer().getFolders(false);
        if (folders == null) {
            folders = new IFolder[] {folder};
        } else {
            IFolder[] newFolders = new IFolder[folders.length + 1];
            System.arraycopy(folders, 0, newFolders, 0, folders.length);
            newFolders[folders.length] = folder;
            folders = newFolders;
        }
        space.setFolder(folder);
        return folder;
    }
    /**
     * The map is cleared only after a successful read, so a failed read leaves the existing
     * entries in place and is only logged.
     */
    private void loadFriends() {
        if (isHome()) {
            return;
        }
        try {
            IComputer[] cc = null;
            synchronized (this) {
                cc = XmlFile.loadFrom(Application.getRelativeFile("friends.xml"), new Computer[0]);
            }
            computers.clear();
            for (IComputer c : cc) {
                c.setNetwork(this);
                computers.put(c.getUuid(), c);
            }
        } catch (Throwable t) {
            Application.logger().log(Level.WARNING, "Exception loading file.", t);
        }
    }

    /**
     * The array type is Computer, so every stored computer must be a Computer instance, or toArray
     * throws ArrayStoreException, which is caught and logged.
     */
    private void saveFriends() {
        if (isHome()) {
            return;
        }
        try {
            synchronized (this) {
                XmlFile.saveTo(Application.getRelativeFile("friends.xml"), computers.values().toArray(new Computer[0]));
            }
        } catch (Throwable t) {
            Application.logger().log(Level.WARNING, "Exception saving file.", t);
        }
    }

    /**
     * Uses the static home field, so it runs only after getHome. If the directory cannot be
     * created, a warning is logged and no space is added.
     */
    private static void makeSharedFolder() {
        try {
            File f = new File(Application.PropertyKey.SHARED_DIRECTORY.get());
            if (!f.isDirectory()) {
                Application.logger().info("creating " + Application.PropertyKey.SHARED_DIRECTORY.get());
                if (!Utils.mkdirs(f)) {
                    Application.logger().log(Level.WARNING, "error creating default space");
                    return;
                }
            }
            home.addSpace(f.getPath());
        } catch (Exception e) {
            Application.logger().log(Level.WARNING, "error creating default space", e);            
        }
    }

    /**
     * A USE_SPACES value of 0 disables loading, and only the home instance reads spaces.xml; each
     * loaded space also gets a folder on this computer.
     */
    private void loadSharedFolders() {
        if (Application.PropertyKey.USE_SPACES.getInt() == 0) {
            return;
        }
        if (this != getHome()) {
            return;
        }
        try {
            ISpace[] spaces = null;
            synchronized (this) {
                spaces = XmlFile.loadFrom(Application.getRelativeFile("spaces.xml"), new Space[0]);
            }
            for (ISpace s : spaces) {
                this.spaces.put(s.getPath().toLowerCase(), s);
                createSpaceFolder(s);
            }
        } catch (Throwable t) {
            Application.logger().log(Level.WARNING, "Exception loading file.", t);
        }
    }

    /**
     * The same two guards as loading apply, so saving from friends or with spaces disabled does
     * nothing.
     */
    private void saveSharedFolders() {
        if (Application.PropertyKey.USE_SPACES.getInt() == 0) {
            return;
        }
        if (this != getHome()) {
            return;
        }
        try {
            Collection<ISpace> spaces = this.spaces.values();
            synchronized (this) {
                XmlFile.saveTo(Application.getRelativeFile("spaces.xml"), spaces.toArray(new Space[0]));
            }
        } catch (Throwable t) {
            Application.logger().log(Level.WARNING, "Exception saving file.", t);
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Returns the first computer, in map iteration order, whose port and external address both
     * match, or null.
     */
    @Override
    public IComputer findComputer(String remoteIp, int listeningPort) {
        for (IComputer c : computers.values()) {
            if ((c.getListeningPort() == listeningPort) && c.getExternalIp().equals(remoteIp)) {
                return c;
            }
        }
        return null;
    }

    @Override
    public IComputer findComputer(String userName, String computerName) {
        for (IComputer c : computers.values()) {
            if (c.isSameUser(userName) && c.getName().equalsIgnoreCase(computerName)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Each call marks the observable as changed, because notifyObservers delivers nothing unless
     * the changed flag is set and then clears it; callers therefore fetch it anew for each
     * notification.
     */
    @Override
    public Observable getObservable() {
        observable.setChanged();
        return observable;
    }

    /**
     * Either entry is null until getHome or getFriends has created it.
     */
    public static INetwork[] getNetworks() {
        return new INetwork[] {home, friends};
    }
}
