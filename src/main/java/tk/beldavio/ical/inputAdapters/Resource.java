/*
 * Wraps a location held either as a java.net.URL or as an Android Uri; most accessors use the URL
 * when present and otherwise the Uri. Only the URL goes through default serialization, while the
 * Uri is written after it as a string and parsed back on read. Path helpers derive directories,
 * parents and file names, and equality compares string forms.
 */
package tk.beldavio.ical.inputAdapters;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class Resource implements Serializable{

	private transient Uri uri;
	private URL url;
	
	public Resource(URL url) {
		this.url = url;
	}
	
	public Resource(Uri uri) {
		this.uri = uri;
	}
	
	public Uri getUri() {
		return uri;
	}

	public String getScheme() {
		return (url != null) ? url.getProtocol() : uri.getScheme();
	}

	public String getHost() {
		return (url != null) ? url.getHost() : uri.getHost();
	}

	public int getPort() {
		return (url != null) ? url.getPort() : uri.getPort();
	}

	public String getExternalForm() {
		return (url != null) ? url.toExternalForm() : uri.toString();
	}

	/**
	 * The argument is a whole location, not a relative path, and the result keeps the same backing
	 * kind. A MalformedURLException is rethrown unchecked through sneakyThrow.
	 */
	public Resource resolve(String path) {
		try {
			return (url != null) ? new Resource(new URL(path))
					: new Resource(Uri.parse(path));
		} catch (Throwable t)  {throw sneakyThrow(t);}
	}

	@Override
	public String toString() {
		return (url != null) ? url.toString() : uri.toString();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// readObject reads this extra string in the same position, so the two methods must stay in
		// step.
		out.writeObject((uri != null) ? uri.toString() : null);
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
		String string = (String) in.readObject();
		if (string != null) {
			uri = Uri.parse(string);
		}
	}

	public String getPath() {
		return (url != null) ? url.getPath() : uri.getPath();
	}

	public String getDirectoryPath() {
		String path = (url != null) ? url.getPath() : uri.getPath();

		if (TextUtils.isEmpty(path)) {
			path = "/";
		} else {
			// E.g. "/a/b/c.ics" gives "/a/b/", keeping the trailing slash, while an empty path
			// gives "/".
			int pos = path.lastIndexOf('/');
			if (pos > -1) {
				path = path.substring(0, pos + 1);
			}
		}

		return path;
	}

	public String getParentLocation() {
		String urlText = toString();

		if (TextUtils.isEmpty(urlText)) {
			return null;
		}

		if (urlText.startsWith("file://")) {
			urlText = urlText.replaceFirst("file://", "/");
		}

		int pos = urlText.lastIndexOf('/');
		if (pos == -1) {
			return urlText + "/";
		} else {
			return urlText.substring(0, pos);
		}
	}

	public String getFileName() {
		String urlText = toString();

		if (TextUtils.isEmpty(urlText)) {
			return urlText;
		}

		// With no slash, pos is -1 and the whole text is returned.
		int pos = urlText.lastIndexOf('/');
		return urlText.substring(pos + 1);
	}

	public URL getUrl() {
		return url;
	}
	
	public URL toUrl() throws MalformedURLException {
		if(url == null) {
			// A Uri-backed resource is converted by its string, which throws for a scheme
			// java.net.URL has no handler for.
			return new URL(uri.toString());
		}
		else {
			return url;
		}
	}
	
	@Override
	public boolean equals(Object o) {
		return (o == null) ? false : o.toString().equals(toString());
	}

	// Consistent with equals, which compares the string forms
	@Override
	public int hashCode() {
		return (url != null || uri != null) ? toString().hashCode() : 0;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable t) throws T {
		throw (T) t;
	}
}
