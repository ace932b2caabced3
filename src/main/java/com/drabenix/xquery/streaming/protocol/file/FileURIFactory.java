package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.xquery.common.URI;

import java.io.File;
import java.net.MalformedURLException;

/**
 * Parses "file:" URIs into local files: file:/path, file:///path, file://localhost/path, or
 * file://SERIAL/path where SERIAL is the hexadecimal serial of a volume, resolved to its mount root.
 * Percent escapes are decoded; a path without the scheme is taken as it is.
 */
public final class FileURIFactory {
	private FileURIFactory() {}

	public static File parse(String uri, VolumeResolver resolver) throws MalformedURLException, VolumeResolutionException {
		if (uri == null)
			throw new MalformedURLException("no file URI");
		if (!FileProtocolHandler.isFileURI(uri))
			return new File(uri);
		String rest = uri.substring(5);
		String root = "";
		if (rest.startsWith("//")) {
			final int slash = rest.indexOf('/', 2);
			final String authority = slash < 0 ? rest.substring(2) : rest.substring(2, slash);
			rest = slash < 0 ? "/" : rest.substring(slash);
			if (authority.length() > 0 && !authority.equalsIgnoreCase("localhost")) {
				if (resolver == null)
					throw new VolumeResolutionException(authority);
				root = resolver.resolve(authority, 0, authority.length()).toString();
			}
		}
		for (int q = 0; q < rest.length(); q++)
			if (rest.charAt(q) == '?' || rest.charAt(q) == '#') {
				rest = rest.substring(0, q);
				break;
			}
		String path = URI.decode(rest);
		// "/C:/x" names a drive path
		if (path.length() > 2 && path.charAt(0) == '/' && path.charAt(2) == ':' && Character.isLetter(path.charAt(1)))
			path = path.substring(1);
		return new File(root + path);
	}
}
