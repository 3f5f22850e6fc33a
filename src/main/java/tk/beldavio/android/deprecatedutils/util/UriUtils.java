/*
 * Static helpers that build and resolve URIs after replacing spaces with %20, and URL-encode text
 * as UTF-8. If encoding fails, the input is returned unchanged.
 */
package tk.beldavio.android.deprecatedutils.util;

import java.net.URI;
import java.net.URLEncoder;

public class UriUtils
{
	public static URI resolveUri(URI uri, String relativePath)
	{
		return uri.resolve(relativePath.replace(" ", "%20"));
	}

	public static String resolveUriAscii(URI uri, String relativePath)
	{
		return resolveUri(uri, relativePath).toASCIIString();
	}

	public static URI createUri(String string)
	{
		return URI.create(string.replace(" ", "%20"));
	}

	public static String urlEncode(String toEncode)
	{
		String result = toEncode;
		try {
			result = URLEncoder.encode(toEncode, "UTF-8");
		} catch (Exception e) {

		}
		return result;
	}
}
