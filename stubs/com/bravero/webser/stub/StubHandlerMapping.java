// Stand-in for the app's API server: its URL-to-handler map, open to handlers added after start.
package com.bravero.webser.stub;

import org.springframework.web.servlet.handler.SimpleUrlHandlerMapping;

public class StubHandlerMapping extends SimpleUrlHandlerMapping {

	public void addHandler(String path, Object handler) {
		registerHandler(path, handler);
	}
}
