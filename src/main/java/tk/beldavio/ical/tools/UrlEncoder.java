package tk.beldavio.ical.tools;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Percent-encodes the path of a URL whose path is given in plain text, e.g.
 * "https://host/dav/my calendar/" gives "https://host/dav/my%20calendar/". Scheme, host and port
 * are kept as they are.
 */
public class UrlEncoder {

	public static final UrlEncoder INSTANCE = new UrlEncoder();

	private UrlEncoder() {
	}

	public String encode(String url) throws URISyntaxException {
		int schemeEnd = url.indexOf("://");
		int pathStart = url.indexOf('/', schemeEnd == -1 ? 0 : schemeEnd + 3);
		if (pathStart == -1) {
			return url;
		}
		return url.substring(0, pathStart) + new URI(null, null, url.substring(pathStart), null).toASCIIString();
	}
}
