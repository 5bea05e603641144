/*
 * Declares a shared directory with a path, an attached folder and separate sets of users allowed
 * to read and to write. Network keys spaces by lowercased path and checks isReadable when it lists
 * the paths a peer may see.
 */
package com.renbezo.entities;

import java.util.Collection;

public interface ISpace {
    String getPath();
    void setPath(String path);
    IFolder getFolder();
    void setFolder(IFolder folder);
    void addReadUser(String user);
    void addWriteUser(String user);
    void removeUser(String user);
    Collection<String> getReadUsers();
    Collection<String> getWriteUsers();
    void setReadUsers(Collection<String> names);
    void setWriteUsers(Collection<String> names);
    void clearReadUsers();
    void clearWriteUsers();
    boolean isReadable(String user);
    boolean isWritable(String user);
}
