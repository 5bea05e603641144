/*
 * Keeps a folder's sync state in a file inside that folder: names and times on alternating lines,
 * with the folder's own entry held apart as maxTime. read() parses the file and opens the
 * read-write handle through which write() rewrites the whole file, so update first reads when
 * needed; close releases that handle.
 */
package com.valrador.rsync;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DefaultSyncRepository implements Rsync.SyncRepository {

  public static Charset utf8 = Charset.forName("utf-8");
  public static String syncFileName = ".copyvsync";

  private final File folder;
  private Long maxTime;
  private Map<String, Long> names;

  private RandomAccessFile raf;

  public DefaultSyncRepository(File folder) {
    if (!folder.exists()) {
      throw new IllegalArgumentException("folder not exists");
    }

    this.folder = folder;
  }

  @Override
  public long getMaxTime() {
    // readMaxTime sets maxTime to 0 before reading, so the file is read only once even when it has
    // no folder entry.
    if(maxTime == null) {
      readMaxTime();
    }

    return maxTime;
  }

  @Override
  public Rsync.SyncData getSyncData() {
    if(names == null) {
      read();
    }

    Rsync.SyncData data = new Rsync.SyncData();
    // Names are sorted for a stable order; sizes stay 0 because only times are stored.
    data.names = names.keySet().toArray(new String[0] );
    Arrays.sort(data.names);

    data.times = new long[names.size()];
    data.sizes = new long[names.size()];

    for (int i = 0; i < names.size(); i++) {
      data.times[i] = names.get(data.names[i]);
    }

    return data;
  }

  @Override
  public void update(String name, long time) {
    if(names == null) {
      read();
    }

    // A negative time removes the name.
    if (time < 0) {
      names.remove(name);
    } else {
      if (Rsync.thisFolder.equals(name)) {
        maxTime = time;
      } else {
        names.put(name, time);
      }
    }

    write();
  }

  @Override
  public void close() {
    if(raf == null) {
      return;
    }

    try {
      raf.close();
    } catch (IOException e) {
      // ignore
    }

    raf = null;
  }

  private void read() {
    names = new HashMap<String, Long>();
    File syncFile = new File(folder, syncFileName);

    try {
      // Mode rwd creates the file if it is missing and writes each content change through to the
      // storage device.
      raf = new RandomAccessFile(syncFile, "rwd");
      byte[] bytes = new byte[(int)raf.length()];
      raf.readFully(bytes);

      String[] lines = new String(bytes, utf8).split("\n");

      for (int i = 0; i < lines.length; i += 2) {
        String name = lines[i];

        if (name == null) {
          break;
        }

        // A missing time line or a bad number ends parsing by exception and keeps the pairs read
        // so far; an empty file yields no names.
        long time = Long.parseLong(lines[i + 1]);

        if (Rsync.thisFolder.equals(name)) {
          maxTime = time;
        } else {
          names.put(name, time);
        }
      }
    } catch (Throwable e) {
      // ignore
    }
  }

  private void readMaxTime() {
    maxTime = 0L;
    File syncFile = new File(folder, syncFileName);

    // A handle of its own, so the read-write one that update uses stays open
    try (RandomAccessFile in = new RandomAccessFile(syncFile, "r")) {
      // Only the first pair is read, since write() puts the maxTime entry first.
      String name = in.readLine();
      long time = Long.parseLong(in.readLine());

      if (Rsync.thisFolder.equals(name)) {
        maxTime = time;
      }
    } catch (Throwable e) {
      // ignore
    }
  }

  private void write() {
    // Nothing is written until read() has opened the handle.
    if(raf == null) {
      return;
    }

    StringBuilder builder = new StringBuilder();
    builder.append(".\n");
    builder.append(String.valueOf(maxTime == null ? 0L : maxTime));
    builder.append('\n');

    for (String name : names.keySet()) {
      builder.append(name);
      builder.append('\n');
      builder.append(String.valueOf(names.get(name)));
      builder.append('\n');
    }

    byte[] bytes = builder.toString().getBytes(utf8);

    try {
      raf.seek(0);
      raf.write(bytes);
      // Truncating drops leftover bytes when the new content is shorter than the old.
      raf.setLength(bytes.length);
    } catch (IOException e) {
      // ignore
    }
  }
}
