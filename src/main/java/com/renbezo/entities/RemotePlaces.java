/*
 * Keeps an in-memory list of places shared by remote computers, each mirrored as a directory
 * places/uuid/place under the shared directory. The constructor of the lazily built single
 * instance rebuilds the list from those directories, all marked disconnected. Place lists received
 * from a computer mark entries present and create missing directories, while folder listings are
 * written as index files through RemoteFolder. getPathFile checks that each resolved path stays
 * inside the places directory.
 */
package com.renbezo.entities;

import com.valrador.common.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class RemotePlaces {
    public static class RemotePlace {
        public String uuid;
        public String place;
        public boolean connected;
        /**
         * Defaults to true, so places read from disk count as existing until a received list says
         * otherwise.
         */
        public boolean exists = true;

        public String getPath() {
            return RemotePlaces.getPathFile(uuid, place).getAbsolutePath();
        }
    }

    public static Logger logger = Application.logger();

    private final List<RemotePlace> places = new ArrayList<RemotePlace>();

    private static RemotePlaces instance;

    public static RemotePlaces instance() {
        if (instance == null) {
            instance = new RemotePlaces();
        }
        return instance;
    }

    private RemotePlaces() {
        read();
    }

    public RemotePlace[] get() {
        return places.toArray(new RemotePlace[0]);
    }

    public RemotePlace[] get(String uuid) {
        List<RemotePlace> ret = new ArrayList<RemotePlace>();
        for (RemotePlace p : get()) {
            // Entries marked not existing by the last received list are left out.
            if (p.uuid.equals(uuid) && p.exists)
                ret.add(p);
        }
        return ret.toArray(new RemotePlace[0]);
    }

    public void update(String uuid, List<String> places) {
        // mark all known places as not existing
        for (RemotePlace p : this.places) {
            // Resets every entry, of any uuid, before the received names are added back.
            p.exists = false;
        }

        // add received places
        for (String place : places) {
            add(uuid, place);
        }
    }

    public RemotePlace add(String uuid, String place) {
        for (RemotePlace p : places) {
            // A known place is revived in the list and null returned, so callers get an object
            // only for new entries.
            if (p.uuid.equals(uuid) && p.place.equals(place)) {
                p.connected = true;
                p.exists = true;
                return null;
            }
        }

        File placesPath = getPathFile(uuid, place);
        // The mirror directory is created before the entry is listed.
        placesPath.mkdirs();

        RemotePlace p = new RemotePlace();
        p.uuid = uuid;
        p.place = place;
        p.connected = true;
        p.exists = true;
        places.add(p);
        return p;
    }

    public RemotePlace remove(String uuid, String place) {
        RemotePlace pp = null;
        for (RemotePlace p : places) {
            if (p.uuid.equals(uuid) && p.place.equals(place)) {
                pp = p;
                break;
            }
        }

        if (pp == null) {
            return null;
        }

        File placesPath = getPathFile(uuid, place);
        // The whole local mirror tree is deleted before the entry leaves the list.
        deleteDirectory(placesPath);

        places.remove(pp);
        return pp;
    }

    public void update(String uuid, String path, List<String> folders, List<String> files, List<Long> sizes, List<Long> times, long lastUpdate, int status) {
        // An empty path or a non-zero status drops the listing.
        if (Utils.isEmpty(path) || status != 0)
            return;
        
        // A folder on the local mirror path, built only to write its index.
        RemoteFolder f = new RemoteFolder(getPathFile(uuid, path).getAbsolutePath());
        f.update(lastUpdate, folders, files, sizes, times);
    }

    /// private

    protected void read() {
        File placesPath = new File(Application.PropertyKey.SHARED_DIRECTORY.get(), "places");
        placesPath.mkdirs();

        // uuid/place/...
        File[] uuids = listDirs(placesPath);
        if (uuids == null)
            return;

        for (File uuid : uuids) {
            File[] uuidPlaces = listDirs(uuid);
            if (uuidPlaces != null) {
                for (File place : uuidPlaces) {
                    RemotePlace p = new RemotePlace();
                    p.uuid = uuid.getName();
                    p.place = place.getName();
                    // Read from disk, places start disconnected until a list from their computer
                    // arrives.
                    p.connected = false;
                    places.add(p);
                }
            }
        }
    }

    protected static File[] listDirs(File path) {
        return path.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
    }

    protected static boolean deleteDirectory(File dir) {
        if (!dir.exists())
            return true;
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException("not directory " + dir.getAbsolutePath());
        }

        boolean allDeleted = true;
        // The recursive call or delete comes first in each && so every child is tried even after a
        // failure; the result is false if any delete failed.
        for (File f : dir.listFiles()) {
            if (f.isDirectory())
                allDeleted = deleteDirectory(f) && allDeleted;
            else
                allDeleted = f.delete() && allDeleted;
        }

        return dir.delete() && allDeleted;
    }

    protected static File getPathFile(String uuid, String path) {
        File base = new File(Application.PropertyKey.SHARED_DIRECTORY.get(), "places");
        File file = new File(Application.PropertyKey.SHARED_DIRECTORY.get(), String.format("places/%s/%s", uuid, path));
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Canonical paths resolve .. and links, so e.g. a path of ../../x that lands above
            // places is refused; the added separator also keeps a sibling such as places2 from
            // matching.
            if (!filePath.startsWith(basePath + File.separator))
                throw new IllegalArgumentException("Path outside places: " + path);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid path: " + path, e);
        }
        return file;
    }

    public static String getRelativePath(String uuid, String absPath) {
        // Strips the computer's places directory and the leading slash, e.g. /s/places/u/docs/a
        // with shared directory /s and uuid u gives docs/a; backslashes become '/' first.
        return absPath.replace('\\', '/').replace(
                new File(Application.PropertyKey.SHARED_DIRECTORY.get(),
                        String.format("places/%s", uuid)).getAbsolutePath().replace('\\', '/'), "").substring(1);
    }
}
