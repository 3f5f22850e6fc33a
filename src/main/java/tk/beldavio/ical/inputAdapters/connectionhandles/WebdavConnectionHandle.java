/*
 * Reads, writes, probes and deletes one remote file over WebDAV through a Sardine client made at
 * construction. Reading returns the client's GET stream directly. Writing hands the caller a piped
 * output stream while a background thread uploads the connected input side, and completePending
 * blocks on a CompletionWaiter until that upload ends, rethrowing its failure. hasContent,
 * isWritable and delete2 each close the handle when they finish, which also closes the client, and
 * buildDialog wraps the same client and URL in a browsable file node.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import android.content.Context;

import de.ralrenor.sardine.DavResource;
import de.ralrenor.sardine.impl.SardineException;
import de.ralrenor.sardine.impl.SardineImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.tools.dialog.FileNode;
import tk.beldavio.ical.tools.dialog.WebdavFileWrapper;

public class WebdavConnectionHandle extends BasicConnectionHandle {

	/**
	 * Blocks until the upload thread reports that it has finished.
	 */
	public class CompletionWaiter {
		/**
		 * Guarded by the waiter's monitor and set by finish; await loops on it so a spurious
		 * wakeup cannot return early.
		 */
		private boolean finished = false;

		/**
		 * Failure reported by the upload thread, or null on success; await rethrows it once the
		 * wait ends.
		 */
		private Exception error;

		public synchronized void finish(Exception e) {
			this.error = e;
			finished = true;
			this.notify();
		}

		/**
		 * Returns at once if finish already ran, otherwise waits on the monitor; an interrupt
		 * restores the thread's interrupt flag before it is rethrown.
		 */
		public synchronized void await() throws Exception {
			try {
				if (!finished) {
					LOG4.debug("Waiting for sardine to finish...");
					while (!finished) {
						this.wait();
					}
				} else {
					LOG4.debug("Waiting for sardine to finish...already finished.");
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw e;
			}
			if (error != null) {
				throw error;
			}
		}
	};

	private static final org.slf4j.Logger LOG4 = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.inputAdapters.connectionHandles.WebdavConnectionHandle");

	private SardineImpl sardine;

	/**
	 * Replaced by each createOutputStream call, so completePending waits only for the most recent
	 * upload; it is null until a first write is started.
	 */
	private CompletionWaiter completionWaiter;

	public WebdavConnectionHandle(Context context, final Resource path, final String username, final String password) {
		super(path);

		sardine = CalDavSardineFactory.createSardine(context, username, password);
	}

	@Override
	protected InputStream createInputStream(Context context) throws IOException {
		try {
			// Prefers the resource's URL, converted to an ASCII-encoded URI string, and falls back
			// to the resource's string form when it has no URL.
			if (getResource().getUrl() != null) {
				return sardine.get(getResource().getUrl().toURI().toASCIIString());
			} else {
				return sardine.get(getResource().toString());
			}
		} catch (URISyntaxException e) {
			throw toIOException(e);
		}
	}

	@Override
	public void completePending() throws Exception {
		// Without a started write there is nothing to wait for, so this returns immediately.
		if (completionWaiter != null) {
			completionWaiter.await();
		}
	}

	@Override
	protected OutputStream createOutputStream(Context context) throws IOException {

		// The caller writes into this end while the upload thread reads the connected end; piped
		// streams need the reader and the writer on separate threads, hence the thread below.
		final PipedOutputStream outputstream = new PipedOutputStream();

		final PipedInputStream is = new PipedInputStream();
		outputstream.connect(is);

		// Created before the thread starts so completePending can wait on it as soon as this
		// method returns.
		completionWaiter = new CompletionWaiter();

		try {
			final String urlString = getUrlString();
			Thread sardineThread = new Thread() {
				@Override
				public void run() {
					try {
						// Reads the pipe until the caller closes the output stream, so the upload
						// ends only after the writer is done.
						sardine.putStream(urlString, is, "application/octet-stream; charset=utf-8");

						completionWaiter.finish(null);
					} catch (Exception e) {
						// drain the pipe so the writing side does not block
						try {
							while (is.read() != -1) {
							}
						} catch (IOException e1) {
						}
						// Reporting the exception lets completePending rethrow it on the thread
						// that wrote the data.
						completionWaiter.finish(e);
					}

				}
			};
			sardineThread.start();

		} catch (URISyntaxException e) {
			throw toIOException(e);
		}

		return outputstream;
	}

	@Override
	public boolean hasContent(Context context) {
		try {
			try {
				// A non-empty listing of the URL counts as content.
				List<DavResource> openFile = sardine.list(getUrlString());

				return !(openFile == null || openFile.isEmpty());
			} catch (SardineException e) {
				int statusCode = e.getStatusCode();
				switch (statusCode) {
				// A 404 status means the file is absent; any other status falls through to reading
				// one byte from the file.
				case 404:
					return false;
				}

				try {
					// Reads a single byte, where -1 means an empty file; any failure counts as no
					// content.
					return openConnectionStream(context).read() >= 0;
				} catch (Exception e1) {
					return false;
				}
			} catch (Exception e) {
				try {
					return openConnectionStream(context).read() >= 0;
				} catch (Exception e1) {
					return false;
				}
			}
		} finally {
			// Runs on every return path, closing the stream and the client.
			close();
		}
	}

	@Override
	public boolean isWritable(Context context) throws IOException, URISyntaxException {
		try {
			// An existing file is written back with its own content, so the check keeps it.
			boolean existed = hasContent(context);
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			// An existing file is copied so the test upload rewrites it unchanged; a missing file
			// gets a single zero byte instead, which the delete below removes again.
			if (existed) {
				IoUtils.copy(sardine.get(getUrlString()), content, 1024, true);
			} else {
				content.write(0);
			}
			// A failure in this upload or in the delete propagates as an exception, so a return of
			// true means both succeeded.
			sardine.putBytes(getUrlString(), content.toByteArray(), "application/octet-stream; charset=utf-8");

			if (!existed) {
				sardine.delete(getUrlString());
			}

			return true;
		} finally {
			close();
		}
	}

	@Override
	public boolean delete2(Context context) throws URISyntaxException {

		try {
			// Exceptions from the delete are not caught here; close still runs through finally.
			sardine.delete(getUrlString());

			return true;
		} finally {
			close();
		}
	}

	@Override
	public void close() {
		super.close();
		IoUtils.closeQuietly(sardine);
	}

	@Override
	public FileNode createDialog(Context content) {
		return buildDialog(content);
	}

	/**
	 * Returns null when the URL cannot be formed or the wrapper cannot be created, because any
	 * exception is swallowed.
	 */
	public WebdavFileWrapper buildDialog(Context content) {
		WebdavFileWrapper wrapper = null;
		try {
			wrapper = new WebdavFileWrapper(null, sardine, new URL(getUrlString()));
		} catch (Exception e) {

		}

		return wrapper;
	}
}
