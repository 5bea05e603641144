/*
 * Declares a named set of paths addressed to a user, with a creation time that has no setter.
 */
package com.renbezo.entities;

import java.util.Collection;

public interface ITicket {
    String getName();
    void setName(String name);
    Collection<String> getPaths();
    void setPaths(Collection<String> paths);
    String getToUsername();
    void setToUsername(String name);
    long getCreateTime();
}
