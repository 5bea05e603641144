package com.renbezo.entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Places (e.g. files or directories) that the user has selected to appear in the application.
 * They are persisted as an XML file places.xml. This is a singleton object.
 */
public class Places {
	private static Places instance;

	/**
	 * Keys are place names lowercased, so lookups through hasName, getPath and delete ignore case;
	 * get(String) uses the name exactly as passed.
	 */
	private Map<String, IPlace> places = new HashMap<String, IPlace>();

	public static Places getInstance() {
		if (instance == null)
			instance = new Places();
		
		return instance;
	}

	/**
	 * @return The places, sorted by name, and can be empty but not null.
	 */
	public IPlace[] get() {
		// sort by name
		List<IPlace> ret = new ArrayList<IPlace>();
		// Sorting the lowercased keys gives a case-insensitive order by name.
		List<String> names = new ArrayList<String>(places.keySet());
		Collections.sort(names);
		for (String name : names)
			ret.add(places.get(name));
		
		// Every value must be a Place, or toArray throws ArrayStoreException.
		return ret.toArray(new Place[0]);
	}
	
	/**
	 * @param name or empty or null
	 * @return place or null if not found
	 */
	public IPlace get(String name) {
		return places.get(name);
	}
	
	/**
	 * Gets the path of the place.
	 * @throws IllegalArgumentException if not found
	 */
	public String getPath(String placeName) {
		// Lowercased to match the stored keys; a null placeName throws NullPointerException, not
		// IllegalArgumentException.
		IPlace place = places.get(placeName.toLowerCase());
		if (place == null)
			throw new IllegalArgumentException("Place not found: " + placeName);
		
		return place.getPath();
	}
	
	/**
	 * Determines if the specified name exists in the places.
	 * @param name non-empty name to check
	 * @return whether the name is used
	 */
	public boolean hasName(String name) {
		return places.containsKey(name.toLowerCase());
	}
	
	/**
	 * Adds a new place to the map of places.
	 * @param place to add
	 * @throws IllegalArgumentException if a place with the same name already exists
	 */
	public void add(IPlace place) {
		if (hasName(place.getName()))
			throw new IllegalArgumentException("duplicate name");
		
		places.put(place.getName().toLowerCase(), place);
		savePlaces();
	}
	
	/**
	 * Updates a place and saves immediately.
	 * @param place to update
	 * @throws IllegalArgumentException if the place is not found
	 */
	public void update(IPlace place) {
		// Membership is by value, so a place whose name has changed can still be found and
		// re-keyed.
		if (!places.containsValue(place))
			throw new IllegalArgumentException("place not found");
		
		// If the new name is unused, the entry is moved under the new lowercased key. If the new
		// name already belongs to another place, the old key stays and nothing is re-keyed.
		if (!hasName(place.getName())) {
			// remove old place
			places.values().remove(place);
			// add "new" place
			places.put(place.getName().toLowerCase(), place);
		}
		
		savePlaces();
	}

	public void delete(IPlace place) {
		if (!hasName(place.getName()))
			throw new IllegalArgumentException("name not found");
		
		places.remove(place.getName().toLowerCase());
		savePlaces();
	}
	
	/// private

	private Places() {
		loadPlaces();
	}
	
	/**
	 * Failures are only logged, so the map may be left empty or partly filled.
	 */
	private void loadPlaces() {
		try {
			IPlace[] p = null;
			synchronized (this) {
				p = XmlFile.loadFrom(Application.getRelativeFile("places.xml"), new Place[0]);
			}
			for (IPlace place : p)
				places.put(place.getName().toLowerCase(), place);
		} catch (Throwable t) {
			Application.logger().log(Level.WARNING, "Exception loading file.", t);
		}
	}
	
	private void savePlaces() {
		try {
			Collection<IPlace> p = places.values();
			synchronized (this) {
				// The values are saved as Place, in hash order, not sorted by name.
				XmlFile.saveTo(Application.getRelativeFile("places.xml"), p.toArray(new Place[0]));
			}
		} catch (Throwable t) {
			Application.logger().log(Level.WARNING, "Exception saving file.", t);
		}
	}
}
