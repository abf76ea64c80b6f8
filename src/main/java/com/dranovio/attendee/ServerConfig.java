package com.dranovio.attendee;

import java.net.URI;
import java.net.URL;

/**
 * Process-wide singleton whose fields are filled in elsewhere.
 */
public final class ServerConfig {

	String baseUrl;

	public String eventId;

	public String serverHost;

	String loginUrl;

	public String logoutUrl;

	public String directoryListUrl;

	public URL photocopyUrl;

	public URL chatUrl;

	String[] videoUrls;

	public String[] quizUrls;

	public URL serverUrl;

	URL endpointUrl;

	/**
	 * Concatenates with no separator: serverHost "h/" and eventId "12" give "h/12".
	 */
	public String getServerBaseUrl() {
		return serverHost + eventId;
	}

	public URI socketUri;
	private static ServerConfig instance = new ServerConfig();

	static public ServerConfig getInstance() {
		return instance;
	}

	private ServerConfig() {
	}
}
