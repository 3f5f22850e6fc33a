/*
 * Holds what is needed to reach one location: the Resource, an optional username and password, and
 * a TYPE that is either given or guessed from the scheme. It also keeps a profile name,
 * compression flag, encryption password, file-roller setting and an optional email source.
 * getConnectionHandle turns these into a protocol-specific BasicConnectionHandle chosen by type
 * and by whether credentials exist. The handle is built once and kept in a transient field, so it
 * is rebuilt after deserialization. getUrlString flattens the settings into one delimited string,
 * and equals/hashCode compare location, credentials, type and some settings.
 */
package tk.beldavio.ical.inputAdapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;
import java.net.URL;

import tk.beldavio.ical.inputAdapters.connectionhandles.BasicConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.CredentialConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.DocumentConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.DocumentTreeConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.FileConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.FtpConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.SardineConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.WebdavConnectionHandle;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.BackupCleaner;
import tk.beldavio.icalimportexport.premium.R;

public class CredentialInputAdapter extends BasicInputAdapter implements Serializable {
	private static final long serialVersionUID = -7392159631490583785L;

	/**
	 * The ordinal is written by getUrlString, so reordering or inserting constants changes what
	 * stored strings mean.
	 */
	public static enum TYPE {
		FILE(R.string.view_favorite_internet_protocol_sdcard , R.drawable.icon_file), FTP(R.string.view_favorite_internet_protocol_ftp , R.drawable.icon_ftp), WEB(R.string.view_favorite_internet_protocol_web , R.drawable.icon_web), WEBDAV(R.string.view_favorite_internet_protocol_webdav , R.drawable.icon_webdav), EMAIL(R.string.view_favorite_internet_protocol_email, R.drawable.icon_email), DOCUMENT(R.string.view_favorite_internet_protocol_document, R.drawable.icon_document), DOCUMENT_SAVE(R.string.view_favorite_internet_protocol_document_save, R.drawable.icon_document);
		
		private int textRes;
		private int drawableRes;
		
		private TYPE(int textRes, int drawableRes) {
			this.textRes = textRes;
			this.drawableRes = drawableRes;
		}

		public int getTextRes() {
			return textRes;
		}

		public int getDrawableRes() {
			return drawableRes;
		}
		
		/**
		 * Only FTP, WEB and WEBDAV count as remote.
		 */
		public boolean isRemote()
		{
			return this != CredentialInputAdapter.TYPE.FILE && this != CredentialInputAdapter.TYPE.DOCUMENT && this != CredentialInputAdapter.TYPE.DOCUMENT_SAVE && this != CredentialInputAdapter.TYPE.EMAIL;
		}
	}

	private String username;
	private String password;
	
	private boolean compressionEnabled;
	private String encryptionPwd;
	private String fileRoller;
	
	private String profileName;
	private CredentialInputAdapter.TYPE type;
	
	private transient BasicConnectionHandle connectionHandle;
	
	/**
	 * The email source is kept as two strings; both must be set for hasEmailSource to report true.
	 */
	private String emailUri;
	private String emailFile;

	public static CredentialInputAdapter fromUri(Uri uri) {
		CredentialInputAdapter credentialInputAdapter;
		String urlText = uri.toString().replaceFirst("file://", "file:/");
		
		try {
			credentialInputAdapter = new CredentialInputAdapter(new Resource(new URL(urlText)), null, null, null);
		}
		catch(Exception e) {
			credentialInputAdapter = new CredentialInputAdapter(new Resource(uri), null, null, null);
		}
		
		return credentialInputAdapter;
	}
	
	public CredentialInputAdapter(Resource url, String username, String password, CredentialInputAdapter.TYPE type) {
		this(url, username, password, type, null, false, null, null);
	}

	public CredentialInputAdapter(Resource url, String username, String password, CredentialInputAdapter.TYPE type, String profileName, boolean compressionEnabled, String encryptionPwd, String fileRoller) {
		super(url);
		this.username = username;
		this.password = password;
		this.profileName = profileName;
		this.type = type;
		this.compressionEnabled = compressionEnabled;
		this.encryptionPwd = encryptionPwd;
		this.fileRoller = fileRoller;
		
		// An explicit type always wins; only a null type is guessed from the scheme.
		if(type == null) {
			detectType();
		}
	}
	
	public Uri getEmailUri() {
		return Uri.parse(emailUri);
	}

	/**
	 * Call only when hasEmailSource is true; a null path makes new File throw.
	 */
	public File getEmailFile() {
		return new File(emailFile);
	}

	public boolean hasEmailSource() {
		return (emailFile != null && emailUri != null);
	}
	
	public void setEmailSource(File emailFile, Uri emailUri) {
		this.emailFile = emailFile.getPath();
		this.emailUri = emailUri.toString();
	}

	@SuppressLint("DefaultLocale")
	private void detectType() {
		// Matches on the prefix of the lower-cased scheme: "https" gives WEB, "ftps" gives FTP,
		// "content" gives DOCUMENT, and anything else gives FILE. WEBDAV, EMAIL and DOCUMENT_SAVE
		// are never detected and must be passed in.
		String scheme = getResource().getScheme().toLowerCase();
		
		if(scheme.startsWith("http")) {
			type = TYPE.WEB;
		}
		else if(scheme.startsWith("ftp")) {
			type = TYPE.FTP;
		}
		else if(scheme.startsWith("content")) {
			type = TYPE.DOCUMENT;
		}
		else {
			type = TYPE.FILE;
		}
	}
	
	public BasicConnectionHandle getConnectionHandle(Context context, AndroidCalendar fromCalendar) {
		// The handle is built only on the first call; a later call with another calendar still
		// gets the cached handle. Compression changed afterwards does not reach it.
		if(connectionHandle == null) {
			connectionHandle = createConnectionHandle(context, fromCalendar);
			connectionHandle.setCompressed(compressionEnabled);
		}
		
		return connectionHandle;
	}

	private BasicConnectionHandle createConnectionHandle(Context context, AndroidCalendar calendar) {
		Resource url = resolveUrl(calendar);
		boolean hasCredentials = hasCredentials();
		
		// Credentialed branches are checked first. Without credentials, FTP gets a null user and
		// password, while WEB and WEBDAV still receive the raw fields.
		if(hasCredentials && type == TYPE.FTP) {
			return new FtpConnectionHandle(context, url, username, password);
		}
		else if(hasCredentials && type == TYPE.WEB) {
			return new SardineConnectionHandle(context, url, username, password);
		}
		else if(hasCredentials && type == TYPE.WEBDAV) {
			return new WebdavConnectionHandle(context, url, username, password);
		}
		else if(type == TYPE.FTP) {
			return new FtpConnectionHandle(context, url, null, null);
		}
		else if(type == TYPE.WEB) {
			return new SardineConnectionHandle(context, url, username, password);
		}
		else if(type == TYPE.WEBDAV) {
			return new WebdavConnectionHandle(context, url, username, password);
		}
		else if(type == TYPE.FILE) {
			return new FileConnectionHandle(url);
		} else if (type == TYPE.EMAIL) {
			// The email handle is given this adapter itself, not just the location.
			return new CredentialConnectionHandle(this, url);
		} else if (type == TYPE.DOCUMENT) {
			return new DocumentConnectionHandle(url);
		} else if (type == TYPE.DOCUMENT_SAVE) {
			return new DocumentTreeConnectionHandle(url);
		}
		
		return null;
	}

	public String getUsername() {
		// Null becomes "", so callers and the delimited string never see null.
		return TextUtils.isEmpty(username) ? "" : username;
	}
	
	public String getUser() {
		return getUsername();
	}

	public String getPassword() {
		return TextUtils.isEmpty(password) ? "" : password;
	}
	
	public String getPass() {
		return getPassword();
	}

	public String getProfileName() {
		return TextUtils.isEmpty(profileName) ? "" : profileName;
	}
	
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	// Serialized form: url followed by the ">;<"-separated settings
	@SuppressLint("DefaultLocale")
	public String getUrlString() {
		return String.format("%s%s|%s|%s|%s|%s|%d|%s|%s|%s|%d|%s|%s|%s|%s|",
		                     super.getUrlString(),
		                     ">;<",
		                     getUsername(),
		                     ">;<",
		                     getPassword(),
		                     ">;<",
		                     type.ordinal(),
		                     ">;<",
		                     getProfileName(),
		                     ">;<",
		                     isCompressionEnabled() ? 1 : 0,
		                     ">;<",
		                     getEncryptionPassword(),
		                     ">;<",
		                     getFileRollerOrEmpty());
	}

	public CredentialInputAdapter.TYPE getType() {
		return type;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Covers only password, type and username; compression and file roller are checked in
		// equals but left out here, so equal adapters still hash alike.
		result = prime * result + ((getPassword() == null) ? 0 : getPassword().hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((getUsername() == null) ? 0 : getUsername().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!super.equals(obj)) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		}

		CredentialInputAdapter other = (CredentialInputAdapter) obj;
		
		// getPassword and getUsername map null to "", so a null value and an empty value compare
		// equal.
		if (getPassword() == null) {
			if (other.getPassword() != null) {
				return false;
			}
		} else if (!getPassword().equals(other.getPassword())) {
			return false;
		}

		if (type != other.type) {
			return false;
		}

		if (getUsername() == null) {
			if (other.getUsername() != null) {
				return false;
			}
		} else if (!getUsername().equals(other.getUsername())) {
			return false;
		}

		// Profile name and encryption password are not compared.
		if (isCompressionEnabled() != other.isCompressionEnabled()) {
			return false;
		}

		// A null roller matches an empty one on the other side.
		if (fileRoller == null) {
			if (!TextUtils.isEmpty(other.fileRoller)) {
				return false;
			}
		} else if (!fileRoller.equals(other.getFileRollerOrEmpty())) {
			return false;
		}

        return true;
	}
	
	public boolean isCompressionEnabled() {
		return compressionEnabled;
	}
	
	public void setCompressionEnabled(boolean useCompression) {
		this.compressionEnabled = useCompression;
	}
	
	public BackupCleaner getFileRollerType() {
		return BackupCleaner.fromString(fileRoller);
	}
	
	public boolean hasFileRoller() {
		return !TextUtils.isEmpty(fileRoller);
	} 
	
	public void setFileRoller(boolean fileRoller) {
		// True stores the marker "default"; false stores "", which hasFileRoller treats as none.
		this.fileRoller = fileRoller ? "default" : "";
	}
	
	private String getFileRollerOrEmpty() {
		return !TextUtils.isEmpty(fileRoller) ? fileRoller : "";
	}
	
	public String getEncryptionPassword() {
		return TextUtils.isEmpty(encryptionPwd) ? "" : encryptionPwd;
	}

	public boolean hasCredentials() {
		// Either a non-empty username or a non-empty password is enough.
		return !TextUtils.isEmpty(password) || !TextUtils.isEmpty(username);
	}
}
