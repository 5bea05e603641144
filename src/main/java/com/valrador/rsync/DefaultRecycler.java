/*
 * Removes files on behalf of Rsync. With history 0 it deletes them outright; otherwise each file
 * is moved to the same relative path under recycleRoot, where older copies of that name are kept
 * as name(n).ext and pruned to history copies. Directories are emptied file by file and then
 * deleted.
 */
package com.valrador.rsync;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DefaultRecycler implements Rsync.Recycler {

  private final File root;
  private final File recycleRoot;
  private final int history;

  /**
   * History 0 makes recycle always delete, so the null roots are never read.
   */
  public DefaultRecycler() {
    this(null, null, 0);
  }

  public DefaultRecycler(File root, File recycleRoot, int history) {
    this.root = root;
    this.recycleRoot = recycleRoot;
    this.history = history;
  }

  public boolean recycle(File file) {

    if (history == 0) {
      if (file.isDirectory()) {
        return deleteDirectory(file);
      } else {
        return file.delete();
      }
    }

    if (file.isDirectory()) {
      return recycleDirectory(file);
    } else {
      return recycleFile(file);
    }
  }

  /**
   * Deletes directory with contents.
   *
   * @param dir directory to delete
   * @return operation result
   */
  private static boolean deleteDirectory(File dir) {
    if (!dir.exists()) {
      return true;
    }

    if (!dir.isDirectory()) {
      throw new IllegalArgumentException("not directory " + dir.getAbsolutePath());
    }

    boolean allDeleted = true;
    for (File f : dir.listFiles()) {
      if (f.isDirectory()) {
        // The call sits before && so that one failure does not skip the remaining entries; the
        // flag only reports that something failed.
        allDeleted = deleteDirectory(f) && allDeleted;
      } else {
        allDeleted = f.delete() && allDeleted;
      }
    }

    allDeleted = dir.delete() && allDeleted;
    return allDeleted;
  }

  private boolean recycleDirectory(File dir) {
    if (!dir.isDirectory()) {
      throw new IllegalArgumentException("not directory " + dir.getAbsolutePath());
    }

    boolean allDeleted = true;
    for (File f : dir.listFiles()) {
      if (f.isDirectory()) {
        allDeleted = recycleDirectory(f) && allDeleted;
      } else {
        allDeleted = recycleFile(f) && allDeleted;
      }
    }

    allDeleted = dir.delete() && allDeleted;
    return allDeleted;
  }

  private boolean recycleFile(File file) {
    File dir = getRecycleDir(file.getParentFile());
    if (!dir.exists() && !dir.mkdirs()) {
      return false;
    }

    // Runs before the move so an existing copy of the name is numbered or pruned first.
    setHistory(dir, file.getName());

    return file.renameTo(new File(dir, file.getName()));
  }

  private File getRecycleDir(File dir) {
    String relativePath = Rsync.getRelativePath(root, dir);
    return new File(recycleRoot, relativePath);
  }

  private void setHistory(File dir, final String name) {
    final Map<Integer, File> revisions = new HashMap<Integer, File>();
    final String prefix;
    final String suffix;

    int dot = name.lastIndexOf('.');
    if (dot == -1) {
      prefix = name;
      suffix = "";
    } else {
      prefix = name.substring(0, dot);
      suffix = name.substring(dot);
    }

    FileFilter filter = new FileFilter() {
      public boolean accept(File file) {

        if (file.isDirectory()) {
          return false;
        }

        String fname = file.getName();
        if (fname.length() < name.length()) {
          return false;
        }

        if (!fname.startsWith(prefix)) {
          return false;
        }

        if (!fname.endsWith(suffix)) {
          return false;
        }

        // The bare name is stored under MAX_VALUE so it sorts after every numbered copy.
        if (fname.length() == name.length()) {
          // unversioned
          revisions.put(Integer.MAX_VALUE, file);
          return false;
        }

        try {
          // For report(3).txt the range skips report( and ).txt, leaving 3; names that fail to
          // parse are ignored.
          Integer rev = Integer.valueOf(fname.substring(prefix.length() + 1, fname.length() - suffix.length() - 1));
          revisions.put(rev, file);
        } catch (Throwable t) {
        }

        return false;
      }
    };

    dir.listFiles(filter);

    Integer[] revs = revisions.keySet().toArray(new Integer[0]);
    Arrays.sort(revs);

    // Highest real revision number, ignoring the MAX_VALUE marker, or 0 when there is none, so the
    // first numbered copy becomes (1).
    int maxRevision = revs.length - 1 >= 0 ? revs[revs.length - 1] : 0;
    if (maxRevision == Integer.MAX_VALUE) {
      maxRevision = revs.length - 2 >= 0 ? revs[revs.length - 2] : 0;
    }

    // delete old revisions
    for (int i = 0; i < revs.length - history + 1; i++) {
      revisions.get(revs[i]).delete();
    }

    if (history > 1) {
      if (!revisions.isEmpty() && revs[revs.length - 1] == Integer.MAX_VALUE) {
        // rename unversioned file
        new File(dir, name).renameTo(new File(dir, String.format("%s(%d)%s", prefix, maxRevision + 1, suffix)));
      }
    }
  }
}
