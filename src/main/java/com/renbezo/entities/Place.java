/*
 * Holds the settings of one shared place: its path, an openTo access level, and backup options
 * along with the outcome of the last backup. Getters carrying XmlFile.Save mark the stored
 * properties; isBackupDaily has no such annotation because it is derived from two of them.
 */
package com.renbezo.entities;

public class Place implements IPlace {

    private String name;
    private String path;
    private String password;
    /**
     * Network.isReadable compares this value with IPlace.OpenToAll and IPlace.OpenToFriends to
     * decide who may read paths under the place.
     */
    private int openTo = 0;
    private boolean backup;
    private String backupTarget;
    /**
     * A negative hour, the default -1, makes isBackupDaily false even when backup is on.
     */
    private int backupHour = -1;
    private long lastBackup;
    private String lastBackupMsg;

    @XmlFile.Save
    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @XmlFile.Save
    @Override
    public String getPath() {
        return path;
    }

    @Override
    public void setPath(String path) {
        this.path = path;
    }

    @XmlFile.Save
    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @XmlFile.Save
    @Override
    public int getOpenTo() {
        return openTo;
    }

    @Override
    public void setOpenTo(int openTo) {
        this.openTo = openTo;
    }

    @XmlFile.Save
    @Override
    public boolean getBackup() {
        return backup;
    }

    @Override
    public void setBackup(boolean backup) {
        this.backup = backup;
    }

    @XmlFile.Save
    @Override
    public String getBackupTarget() {
        return backupTarget;
    }

    @Override
    public void setBackupTarget(String backupTarget) {
        this.backupTarget = backupTarget;
    }

    @XmlFile.Save
    @Override
    public int getBackupHour() {
        return backupHour;
    }

    @Override
    public void setBackupHour(int backupHour) {
        this.backupHour = backupHour;
    }

    @XmlFile.Save
    @Override
    public long getLastBackup() {
        return lastBackup;
    }

    @Override
    public void setLastBackup(long lastBackup) {
        this.lastBackup = lastBackup;
    }
    
    /**
     * For example, backup true with hour 2 gives true, while backup true with hour -1, or backup
     * false with hour 2, gives false.
     */
    @Override
    public boolean isBackupDaily() {
        return (backup && backupHour >= 0);
    }
    
    @XmlFile.Save
    @Override
    public String getLastBackupMsg() {
        return lastBackupMsg;
    }

    @Override
    public void setLastBackupMsg(String lastBackupMsg) {
        this.lastBackupMsg = lastBackupMsg;
    }
}
