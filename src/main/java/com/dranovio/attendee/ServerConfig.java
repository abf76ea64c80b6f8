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

	/** Base of every .jsp call of the web service (string webServiceURL). */
	public URI webServiceUri;

	public String learnMoreUrl;

	/** Comma separated show codes (settings showCodes); null for a single show. */
	public String showCodes;

	/** Comma separated event ids whose social media file is fetched; null uses eventId. */
	public String socialEventIds;

	/** Address for feedback mail (settings feedbackEmail). */
	public String supportEmail;

	/** serverHost + eventId + "/beacon/beacon.json"; null without a serverHost. */
	public URL beaconUrl;

	public URL updateUrl;

	public URL dbConfigUrl;

	/** One about-show entry per show code (settings aboutShow or aboutShow_<code>). */
	public String[] descriptionCodes;

	public String[] twitterUrls;

	/** Font family values of speaker additional info labels. */
	public static final String LABEL_BOLD_ATTR = "Bold";
	public static final String LABEL_ITALIC_ATTR = "Italic";
	public static final String LABEL_REGULAR_ATTR = "Regular";
	public static final String LABEL_BOLD_ITALIC_ATTR = "BoldItalic";
	private static ServerConfig instance = new ServerConfig();

	static public ServerConfig getInstance() {
		return instance;
	}

	private ServerConfig() {
	}
}
