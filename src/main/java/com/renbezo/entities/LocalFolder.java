/*
 * Presents a directory on the local disk as an IFolder, building child folder and file entries by
 * listing the directory on each call. The path and owning computer are fixed at construction, so
 * the setters for them and for the child arrays throw UnsupportedOperationException. Every child
 * it creates shares the same computer.
 */
package com.renbezo.entities;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;

public class LocalFolder extends Entity implements IFolder {
    protected final String path;
    protected final IComputer computer;
    public LocalFolder(String name, String path, IComputer computer) {
        this.setName(name);
        this.path = path;
        this.computer = computer;
    }

    @Override
    public IFolder[] getFolders(boolean forceRefresh) {
        File dir = new File(path);
        File[] dirs = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Hidden or unreadable entries are left out, so the listing shows only directories
                // the process can read.
                return file.isDirectory() && file.canRead() && !file.isHidden();
            }
        });
        // File.listFiles returns null when the path is not a directory or cannot be read; in that
        // case the method returns an empty array instead of null.
        IFolder[] folders = new IFolder[dirs == null ? 0 : dirs.length];
        for (int i = 0; i < folders.length; i += 1) {
            folders[i] = new LocalFolder(dirs[i].getName(), dirs[i].getAbsolutePath(), computer);
        }
        return folders;
    }

    @Override
    public IFile[] getFiles(boolean forceRefresh) {
        File dir = new File(path);
        File[] dirFiles = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.canRead() && !file.isHidden();
            }
        });
        IFile[] files = new IFile[dirFiles == null ? 0 : dirFiles.length];
        for (int i = 0; i < files.length; i += 1) {
            // Each file entry gets this folder's path, not the file's own full path, with the name
            // held separately; the date is built from the last-modified value in milliseconds.
            files[i] = new FileEnt();
            files[i].setPath(path);
            files[i].setName(dirFiles[i].getName());
            files[i].setSize(dirFiles[i].length());
            files[i].setDate(new Date(dirFiles[i].lastModified()));
            files[i].setComputer(computer);
        }
        return files;
    }

    @Override
    public String getPath() {
        return this.path;
    }

    @Override
    public void setPath(String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setFolders(IFolder[] folders) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setFiles(IFile[] files) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IComputer getComputer() {
        return computer;
    }

    @Override
    public void setComputer(IComputer computer) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public File getFile() {
        return new File(path);
    }
}
