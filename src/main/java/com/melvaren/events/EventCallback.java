/*
 * One method receives the Event, whether it was dispatched or is a request's result.
 */
package com.melvaren.events;

/**
 * Listener registered with EventDispatcher; also the completion callback of AsyncHTTPJSONRequest.
 */
public interface EventCallback {
	void pass(Event e);
}
