/*
 * Presents a folder of a remote computer as an IFolder backed by a local JSON index file kept
 * inside the folder's path. The nested Index holds parallel lists of child folder names and of
 * file names, sizes and times, plus a lastUpdate stamp. getFolders and getFiles can first ask the
 * remote side for fresh places through Network.getRemote().getPlaces, passing the stored
 * lastUpdate, then reload the index from disk and build child RemoteFolder and FileEnt objects
 * from it. update replaces the index and writes it back, while every setter throws
 * UnsupportedOperationException, so the listing changes only through the index.
 */
package com.renbezo.entities;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteFolder extends Entity implements IFolder {
	public static Logger logger = Application.logger();
	
	/**
	 * Entry i of files, sizes and times describes the same file, so those three lists are read by
	 * one shared position; folders is independent of them.
	 */
	public static class Index {
		public long lastUpdate;
		public final List<String> folders = new ArrayList<String>();
		public final List<String> files = new ArrayList<String>();
		public final List<Long> sizes = new ArrayList<Long>();
		public final List<Long> times = new ArrayList<Long>();

		public void fromJson(JSONObject json) throws JSONException {
			// Clearing first means a key that fails partway through leaves a partial index, which
			// readIndex then empties in its catch block.
			clear();
			
			lastUpdate = json.getLong("lastUpdate");
			fillString(json.getJSONArray("folders"), folders);
			fillString(json.getJSONArray("files"), files);
			fillLong(json.getJSONArray("sizes"), sizes);
			fillLong(json.getJSONArray("times"), times);
		}

		public JSONObject toJson() throws JSONException {
			JSONObject json = new JSONObject();
			json.put("lastUpdate", lastUpdate);
			json.put("folders", new JSONArray(folders));
			json.put("files", new JSONArray(files));
			json.put("sizes", new JSONArray(sizes));
			json.put("times", new JSONArray(times));
			return json;
		}
		
		public void clear() {
			lastUpdate = 0;
			files.clear();
			folders.clear();
			sizes.clear();
			times.clear();
		}
		
		/// private
		private void fillString(JSONArray source, List<String> target) throws JSONException {
			for (int i=0; i<source.length(); i++) {
				target.add(source.getString(i));
			}
		}
		
		private void fillLong(JSONArray source, List<Long> target) throws JSONException {
			for (int i=0; i<source.length(); i++) {
				target.add(source.getLong(i));
			}
		}
	}
	
	protected final String path;
	protected final IComputer computer;
	protected final Index index;

	private static final String COPYVINDEX = ".copyvindex.txt";
	private static final Charset utf8 = Charset.forName("utf-8");

	/**
	 * Leaves computer null and no name set; RemotePlaces uses this form to write an index through
	 * update.
	 */
	public RemoteFolder(String path) {
		this.path = path;
		this.computer = null;
		index = new Index();
	}
	
	public RemoteFolder(String name, String path, IComputer computer) {
		setName(name);
		this.path = path;
		this.computer = computer;
		index = new Index();
	}
	
	/* (non-Javadoc)
	 * @see com.renbezo.entities.IFolder#getFolders(boolean)
	 */
	@Override
	public IFolder[] getFolders(boolean refresh) {
		if (refresh) {
			// Sends the path relative to the computer's places directory together with the last
			// stamp this index holds.
			Network.getRemote().getPlaces(computer, RemotePlaces.getRelativePath(computer.getUuid(), path), index.lastUpdate);
		}
		
		// Runs even without refresh; if the file cannot be read the in-memory index is kept as is,
		// so a new folder with no index file yields no children.
		readIndex();
		
		IFolder[] folders = new IFolder[index.folders.size()];
		for (int i=0; i<folders.length; i++) {
			// Child paths join with '/', e.g. path /s/places/u/docs and name img give
			// /s/places/u/docs/img.
			folders[i] = new RemoteFolder(index.folders.get(i), path + '/' + index.folders.get(i), computer);
		}
		return folders;
	}

	/* (non-Javadoc)
	 * @see com.renbezo.entities.IFolder#getFiles(boolean)
	 */
	@Override
	public IFile[] getFiles(boolean refresh) {
		if (refresh) {
			Network.getRemote().getPlaces(computer, RemotePlaces.getRelativePath(computer.getUuid(), path), index.lastUpdate);
		}
		
		readIndex();
		
		IFile[] files = new IFile[index.files.size()];
		for (int i=0; i<files.length; i++) {
			files[i] = new FileEnt();
			files[i].setComputer(computer);
			files[i].setName(index.files.get(i));
			// Size and time are taken at the same position as the name, relying on the parallel
			// lists.
			files[i].setSize(index.sizes.get(i));
			files[i].setDate(new Date(index.times.get(i)));
			files[i].setPath(path);
		}
		return files;
	}

	/* (non-Javadoc)
	 * @see com.renbezo.entities.IFolder#getPath()
	 */
	@Override
	public String getPath() {
		return path;
	}

	/* (non-Javadoc)
	 * @see com.renbezo.entities.IFolder#setPath(java.lang.String)
	 */
	@Override
	public void setPath(String path) {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.renbezo.entities.IFolder#setFolders(com.renbezo.entities.IFolder[])
	 */
	@Override
	public void setFolders(IFolder[] folders) {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.renbezo.entities.IFolder#setFiles(com.renbezo.entities.IFile[])
	 */
	@Override
	public void setFiles(IFile[] files) {
		throw new UnsupportedOperationException();
	}
	
	/* (non-Javadoc)
	 * @see com.renbezo.entities.IFolder#getComputer()
	 */
	@Override
	public IComputer getComputer() {
		return computer;
	}

	/* (non-Javadoc)
	 * @see com.renbezo.entities.IFolder#setComputer(com.renbezo.entities.IComputer)
	 */
	@Override
	public void setComputer(IComputer computer) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString() {
		return getName();
	}
	
	public void update(long lastUpdate, List<String> folders, List<String> files, List<Long> sizes, List<Long> times) {
		index.clear();
		index.lastUpdate = lastUpdate;
		index.folders.addAll(folders);
		index.files.addAll(files);
		index.sizes.addAll(sizes);
		index.times.addAll(times);
		
		// If fewer times than files arrive, every received time is reset to 0 and the list padded,
		// e.g. 3 files with 2 times yield times 0, 0, 0.
		if (index.times.size() < files.size()) {
			Collections.fill(index.times, 0l);
			// pad so there is a time for every file
			while (index.times.size() < files.size())
				index.times.add(0l);
		}
		
		writeIndex();
	}

	@Override
	public File getFile() {
		return new File(path);
	}
	
	/// private

	private void readIndex() {
		File indexFile = new File(path, COPYVINDEX);
		// A missing or unreadable file returns without touching the current index.
		if (!indexFile.canRead())
			return;
		
		RandomAccessFile in = null;
		try {
			in = new RandomAccessFile(indexFile, "r");
			byte[] bytes = new byte[(int) in.length()];
			in.readFully(bytes);
			JSONObject json = new JSONObject(new String(bytes, utf8));
			index.fromJson(json);
		} catch (Throwable t) {
			// Any read or parse failure empties the index, so callers then see no folders or
			// files.
			index.clear();
			logger.throwing("RemoteFolder", "readIndex", t);
		} finally {
			try {
				in.close();
			} catch (Throwable t) {}
		}
	}
	
	private void writeIndex() {
		File indexFile = new File(path, COPYVINDEX);
		// Creates the folder path itself, since the index file lives inside it.
		indexFile.getParentFile().mkdirs();
		RandomAccessFile out = null;
		try {
			out = new RandomAccessFile(indexFile, "rw");
			JSONObject json = index.toJson();
			// Truncates before writing so a shorter JSON text leaves no bytes of the old one
			// behind.
			out.setLength(0);
			out.write(json.toString().getBytes(utf8));
		} catch (Throwable t) {
			logger.throwing("PlacesFolderAdapter", "writeIndex", t);
		} finally {
			try {
				out.close();
			} catch (Throwable t) {}
		}
	}
}
