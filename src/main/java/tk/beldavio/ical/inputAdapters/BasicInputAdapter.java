/*
 * Base adapter wrapping a single Resource location that subclasses extend with protocol details.
 * It renders a partly masked form for display and builds timestamped .ics file names from a
 * calendar. When a calendar is given, it expands an "[autotimestamp]" placeholder at the end of
 * the location into such a name. Equality and hashing depend only on the stored Resource, which is
 * compared by its string form.
 */
package tk.beldavio.ical.inputAdapters;

import android.text.TextUtils;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.model.models.AndroidCalendar;

public abstract class BasicInputAdapter implements Serializable {

	private static final long serialVersionUID = 5501989957856563922L;
	
	private Resource url;

	public BasicInputAdapter(Resource url) {
		this.url = url;
	}
	
	public Resource getResource() {
		return url;
	}

	public String toString() {
		return String.format(
				"TYPE: %s, URL: %s",
				getType(),
				getMaskedUrl()
				);
	}

	// Replaces every even position from index 10 on with '*'
	private String getMaskedUrl() {
		char[] chars = url.toString().toCharArray();
		StringBuilder sb = new StringBuilder();

		for(int i=0; i<chars.length; i++) {
			if(i >= 9 && i % 2 == 0) {
				sb.append("*");
			}
			else {
				sb.append(chars[i]);
			}
		}

		return sb.toString();
	}

	public String getUrlString() {
		return url.toString();
	}

	public void setUrl(String url) throws MalformedURLException {
		this.url = new Resource(new URL("file://mnt/" + url));
	}

	public int hashCode() {
		final int prime = 31;
		int result = prime + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		}
		
		BasicInputAdapter other = (BasicInputAdapter) obj;
		
		if (url == null) {
			if (other.url != null) {
				return false;
			}
		} else if (!url.equals(other.url)) {
			return false;
		}
		
		return true;
	}

	public CredentialInputAdapter.TYPE getType() {
		return CredentialInputAdapter.TYPE.FILE;
	}

	public static String createFileName(AndroidCalendar calendar) {
		String calendarInfix = "";

		// Display name wins over name; with neither set, the file name is just the timestamp plus
		// ".ics".
		if (!TextUtils.isEmpty(calendar.getDisplayName())) {
			calendarInfix = "_" + calendar.getDisplayName();
		} else if (!TextUtils.isEmpty(calendar.getName())) {
			calendarInfix = "_" + calendar.getName();
		}

		return AppConstants.fileNameFormat.format(new Date()) + calendarInfix + ".ics";
	}
	
	protected Resource resolveUrl(AndroidCalendar calendar) {
		Resource url;

		// Without a calendar the stored Resource itself is returned, with any placeholder left
		// untouched.
		if (calendar == null) {
			url = this.url;
		} else {
			String urlTmp = this.url.toString();

			// Only a placeholder at the very end triggers expansion; e.g.
			// "…/backup/[autotimestamp]" for a calendar named Work becomes
			// "…/backup/<timestamp>_Work.ics", with a fresh timestamp on each call.
			if (urlTmp.endsWith("[autotimestamp]")) {
				urlTmp = urlTmp.replace("[autotimestamp]", createFileName(calendar));
			}

			url = this.url.resolve(urlTmp);
		}
		
		return url;
	}
	
	public Resource getCurrentResource() {
		return url;
	}

}
