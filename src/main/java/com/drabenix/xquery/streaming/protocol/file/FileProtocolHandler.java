package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.QueryIOException;

import java.net.MalformedURLException;

/**
 * The "file:" protocol: tells file URIs apart and turns them into local paths, resolving volume
 * serials through the VolumeResolver the host associates (none by default).
 */
public final class FileProtocolHandler {
	private static final FileProtocolHandler m_instance = new FileProtocolHandler();

	private volatile VolumeResolver m_volumeResolver;

	private FileProtocolHandler() {}

	public static FileProtocolHandler getInstance() {
		return m_instance;
	}

	/** True when the URI has the "file:" scheme. */
	public static boolean isFileURI(CharSequence uri) {
		return uri != null && uri.length() >= 5 && uri.subSequence(0, 5).toString().equalsIgnoreCase("file:");
	}

	public void associate(VolumeResolver resolver) {
		m_volumeResolver = resolver;
	}

	public VolumeResolver getVolumeResolver() {
		return m_volumeResolver;
	}

	/** The local path a file URI (or a plain path) names. */
	public String getPath(CharSequence uri) throws TLException {
		try {
			return FileURIFactory.parse(uri.toString(), m_volumeResolver).getPath();
		}
		catch (MalformedURLException e) {
			throw QueryIOException.malformedUri(e, uri.toString());
		}
		catch (VolumeResolutionException e) {
			throw QueryIOException.uriNotLoaded(e, uri.toString());
		}
	}
}
