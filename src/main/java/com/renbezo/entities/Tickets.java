/*
 * Process-wide store of tickets, keyed by lower-cased name, that mirrors the file tickets.xml. The
 * single instance loads the file when first requested, and each add or delete rewrites the whole
 * file from the map. Names are unique regardless of case.
 */
package com.renbezo.entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class Tickets {
	
	private static Tickets instance;

	/**
	 * Built on the first call, and building it reads tickets.xml.
	 */
	public static Tickets getInstance() {
		if (instance == null) {
			instance = new Tickets();
		}
		return instance;
	}

	private Map<String, ITicket> tickets = new HashMap<String, ITicket>();

	/**
	 * Order comes from sorting the lower-cased keys, so "alpha" comes before "Beta" whatever case
	 * they were added in.
	 */
	public ITicket[] get() {
		List<ITicket> ret = new ArrayList<ITicket>();
		List<String> names = new ArrayList<String>(tickets.keySet());
		Collections.sort(names);
		for (String name : names) {
			ret.add(tickets.get(name));
		}
		return ret.toArray(new Ticket[0]);
	}

	public ITicket get(String name) {
		// keys are stored lower-cased
		return tickets.get(name == null ? null : name.toLowerCase());
	}
	
	public boolean hasName(String name) {
		return tickets.containsKey(name.toLowerCase());
	}
	 
	public void add(ITicket ticket) {
		// The duplicate check ignores case: with "Bob" stored, adding "bob" throws.
		if (hasName(ticket.getName())) {
			throw new IllegalArgumentException("duplicate name");
		}
		// The map changes before the save, so if saveTo throws, the entry stays in memory while
		// the file keeps its previous contents.
		tickets.put(ticket.getName().toLowerCase(), ticket);
		saveTickets();
	}

	public void delete(ITicket ticket) {
		if (!hasName(ticket.getName())) {
			throw new IllegalArgumentException("name not found");
		}
		tickets.remove(ticket.getName().toLowerCase());
		saveTickets();
	}

	private Tickets() {
		this.loadTickets();
	}

	/**
	 * Any failure is logged, and the map keeps whatever tickets were put before the failure.
	 */
	private void loadTickets() {
		try {
			ITicket[] tickets;
			synchronized (this) {
				tickets = XmlFile.loadFrom(Application.getRelativeFile("tickets.xml"), new Ticket[0]);
			}
			for (ITicket t : tickets) {
				this.tickets.put(t.getName().toLowerCase(), t);
			}
		} catch (Throwable t) {
			Application.logger().log(Level.WARNING, "Exception loading file.", t);
		}
	}

	private void saveTickets() {
		// Every save writes all tickets, not just the one that changed.
		Collection<ITicket> values = tickets.values();
		synchronized (this) {
			XmlFile.saveTo(Application.getRelativeFile("tickets.xml"), values.toArray(new Ticket[0]));
		}
	}
}
