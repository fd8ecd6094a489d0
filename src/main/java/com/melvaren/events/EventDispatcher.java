package com.melvaren.events;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;

public class EventDispatcher {
	/**
	 * Created on the first listener. While it is null, removal and dispatch do nothing.
	 */
	private ArrayList<Pair<String, EventCallback>> _listeners;
	
	/**
	 * Add event listener
	 * @param	type
	 * @param	callback
	 */
	public void addEventListener(String type, EventCallback callback) {
		if (_listeners == null) _listeners = new ArrayList<Pair<String, EventCallback>>();
		// Duplicates are kept, so a pair registered twice is called twice per event.
		_listeners.add(new Pair<String, EventCallback>(type, callback));
	}
	
	/**
	 * Remove event listener
	 * @param	type
	 * @param	callback
	 */
	public void removeEventListener(String type, EventCallback callback) {
		if (_listeners != null) {
			Iterator<Pair<String, EventCallback>> it = _listeners.iterator();
			while (it.hasNext()) {
				Pair<String, EventCallback> pair = it.next();
				// The callback matches by identity, and every matching pair is removed, duplicates
				// included.
				if (pair.first.equals(type) && pair.second == callback) {
					it.remove();
				}
			}
		}
	}
	
	/**
	 * Dispatch the event
	 * @param	e
	 */
	public void dispatchEvent(Event e) {
		if (_listeners != null) {
			// Callbacks run in registration order on the caller's thread, over a copy, so a
			// callback may add or remove listeners.
			for (Pair<String, EventCallback> pair : new ArrayList<Pair<String, EventCallback>>(_listeners)) {
				if (pair.first.equals(e.getType())) {
					pair.second.pass(e);
				}
			}
		}
	}
}
