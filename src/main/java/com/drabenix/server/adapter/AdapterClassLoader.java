package com.drabenix.server.adapter;

import com.drabenix.server.common.TraceLogMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * ClassLoader specialised for Adapters. Allows the loading of compiled java source fragments from various jar
 * files that are configured for an adapter.
 * <p>
 */
public class AdapterClassLoader extends ClassLoader {

	/**
	 * Constructor.
	 */
	public AdapterClassLoader(PermissionCollection permissionCollection) {
		this(null, permissionCollection);
	}

	/**
	 * Constructor. The parent classloader is the context classloader of the current thread.
	 * 
	 * @param urls initial classpath entries, may be null
	 * @param permissionCollection permissions granted to the loaded classes
	 */
	public AdapterClassLoader(URL[] urls, PermissionCollection permissionCollection) {
		// The parent is the thread's context loader at construction time. The standard loadClass
		// asks the parent first, so findClass runs only for names the parent cannot resolve.
		super(Thread.currentThread().getContextClassLoader());
		this.m_codeSourceMap = Collections.synchronizedMap(new HashMap<String, CodeSource>());
		if (urls != null) {
			for (int i = 0; i < urls.length; i++) {
				addURL(urls[i]);
			}
		}
		this.m_permissionCollection = permissionCollection;
		// Plain HashMap: it is read and written only inside loadClass while holding this loader's
		// monitor.
		this.m_classMap = new HashMap<String, Class<?>>();
	}

	/**
	 * Adds URl to the classpath searched by the classloader.
	 * 
	 * @param url entry to add to the classpath
	 */
	public void addURL(URL url) {
		synchronized(this) {
			m_urlList.add(url);
			m_codeSourceMap.put(url.toString(), new CodeSource(url, (Certificate[]) null));
		}
	}

	/**
	 * Finds the resource with the specified name in local urls used to create the classloader
	 * 
	 * @param name The name of the resource.
	 * @return URL of the resource
	 */
	protected URL findResource(String name) {
		URL url = null;
		synchronized (this) {
			// The base ClassLoader.findResource returns null, so in practice the lookup always
			// falls through to the configured entries below.
			url = super.findResource(name);
			if (url == null) {
				try {
					url = findPath(m_urlList, name);
				} catch (MalformedURLException e) {
					// Lookup failures are logged and the resource is reported as not found (null)
					// rather than thrown.
					TraceLogMessage.error(e);
				} catch (IOException me) {
					TraceLogMessage.error(me);
				}
			}
		}

		return url;
	}

	private static URL findPath(List<URL> urlList, String name) throws MalformedURLException, IOException {
		URL foundPath = null;

		// Entries are tried in list order and the first match wins, so the order of addURL calls
		// sets lookup priority.
		for (Iterator<URL> iter = urlList.iterator(); foundPath == null && iter.hasNext();) {
			URL url = iter.next();
			String path = url.getPath();
			// Archive or directory is decided by file extension alone; see isJar.
			if (isJar(path)) {
				ZipFile zipFile = new ZipFile(path);
				try {
					ZipEntry ze = zipFile.getEntry(name);
					if (ze != null) {
						foundPath = buildJarURL(path, name);
					}
				} finally {
					zipFile.close();
				}
			} else {
				// For a directory entry the resource name is appended with the platform separator
				// and must exist on disk.
				String fileName = path + File.separator + name;
				File file = new File(fileName);
				if (file.exists()) {
					foundPath = file.toURL();
				}
			}
		}

		return foundPath;
	}
	
	
	private static URL buildJarURL(String jarFilePath, String jarEntryPath) throws MalformedURLException {
		// Example: jar path "/opt/a.jar" and entry "x/y.xml" give "jar:file:/opt/a.jar!/x/y.xml".
		return new URL(new StringBuffer(JAR_URL_HEADER).append(jarFilePath).append(JAR_SEPARATOR).append(jarEntryPath).toString());
	}
	
	/**
	 * Returns the class with the given binary name.
	 * 
	 * @param name The binary name of the class
	 * @return The rsulting <tt>Class</tt> object
	 * @exception ClassNotFoundException If the class could not be found
	 */
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		synchronized(this) {
			// Every class this method returns is cached by name, including classes the parent
			// supplied. A repeat request therefore skips delegation entirely.
			Class<?> s = m_classMap.get(name);

			if (s == null) {
				s = super.loadClass(name);
				// super.loadClass throws ClassNotFoundException instead of returning null, so a
				// failed name is never cached and is retried on the next call.
				if (s != null) {
					m_classMap.put(name, s);
				}
			}
			return s;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		String pkgPath = "";
		// Example on a '/' platform: "com.x.Foo" gives pkgPath "com/x" and loadClassName
		// "Foo.class". For a name without a package, idx is -1, pkgPath stays empty and the whole
		// name is used.
		int idx = name.lastIndexOf(PERIOD);

		if (idx > -1) {
			pkgPath = name.substring(0, idx);
			pkgPath = pkgPath.replace(PERIOD_CHAR, File.separatorChar);
		}

		String loadClassName = (name.substring(idx + 1) + CLASS_EXTENSION);

		Class<?> loadedClass = null;
		byte[] byteData = searchClassPath(m_urlList, loadClassName, pkgPath);

		if (byteData != null) {
			// m_protectionDomain was set by the searchClassPath call just above, for the entry
			// that held the bytes.
			loadedClass = defineClass(name, byteData, 0, byteData.length, m_protectionDomain);
		}

		if (byteData == null || loadedClass == null) {
			throw new ClassNotFoundException("Class " + name + " was not found");
		}

		return loadedClass;
	}

	/**
	 * Returns byte array of the class with the given filename from the required package path.
	 * 
	 * @param className The class to be loaded.
	 * @param packagePath The path to the package for the class.
	 * @return Byte array of class data
	 * @exception IOException If the class could not be found 
	 */
	public byte[] searchClassPath(String className, String packagePath) throws IOException {
		// Searches the same configured entries, starting from the shared last-hit position.
		return searchClassPath(m_urlList, className, packagePath);
	}

	/**
	 * Returns byte array of the class with the given filename from the required package path.
	 * Searches one of the given urls to find the required class.
	 * 
	 * @param list List of URLbased classpath entries
	 * @param className The class to be loaded
	 * @param packagePath The path to the package for the class
	 * @return Byte array of class data
	 */
	private byte[] searchClassPath(List<URL> list, String className, String packagePath) {
		byte[] byteData = null;

		synchronized(this) {
			int size = list.size();

			// With no entries the result is null and the position is left untouched.
			if (size > 0) {
				// The search starts at the entry that satisfied the previous lookup and wraps
				// around the end. A hit leaves m_lastClassPathPosition on that entry for the next
				// call.
				int currentPosition = m_lastClassPathPosition;
				boolean searchedOnce = false;
				// Cleared first so that a miss does not leave a domain from an earlier lookup in
				// place.
				m_protectionDomain = null;

				// Runs at least once, then stops on a hit or when the position has wrapped back to
				// where it started. Each entry is tried at most once per call.
				while (((m_lastClassPathPosition != currentPosition) && byteData == null) || !searchedOnce) {
					searchedOnce = true;
					String path = list.get(m_lastClassPathPosition).getPath();
					if (isJar(path)) {
						byteData = searchJar(path, className, packagePath);
					} else {
						byteData = searchDirectory(path, className, packagePath);
					}

					if (byteData == null) {
						m_lastClassPathPosition++;
						if (m_lastClassPathPosition == size)
							m_lastClassPathPosition = 0;
					} else {
						// The domain pairs the entry's code source with the permissions given to
						// this loader, so classes defined from it get those permissions.
						m_protectionDomain = new ProtectionDomain(m_codeSourceMap.get(list.get(m_lastClassPathPosition).toString()), m_permissionCollection);
					}
				}
			}
		}

		return byteData;
	}

	/**
	 * Helper method to determine whether the given file name is a jar or similar java archive.
	 * 
	 * @param jarName file name to check
	 * @return True if supported java jar type.
	 */
	private static boolean isJar(String jarName) {
		// The comparison ignores case, so "LIB.JAR" counts as an archive.
		jarName = jarName.toLowerCase();
		return (jarName.endsWith(".jar") || jarName.endsWith(".zip")
				|| jarName.endsWith(".war") || jarName.endsWith(".ear"));
	}

	private static byte[] searchDirectory(String path, String className, String packagePath) {
		byte[] byteData = null;

		String directoryName = path + File.separator + packagePath;
		File dir = new File(directoryName);
		if (dir.exists()) {
			try {
				File file = new File(directoryName + File.separator + className);
				if (file.exists()) {
					// The buffer is sized from the file length before reading; fillByteArray fills
					// it in place.
					byteData = new byte[(int) file.length()];
					FileInputStream in = new FileInputStream(file);
					try {
						byteData = fillByteArray(byteData, in);
					} finally {
						in.close();
					}
				}
			} catch (FileNotFoundException fnfe) {
				TraceLogMessage.error("Could not find directory: " + packagePath + File.separatorChar + path);
			} catch (IOException e) {
				TraceLogMessage.error("Could not open directory: " + packagePath + File.separatorChar + path);
			}
		}

		return byteData;
	}

	/**
	 * Helper method to fill a byte array with data from a file
	 * 
	 * @param byteData byte array to be filled
	 * @param inputStream data source to be read
	 * @return file data as byte array
	 */
	private static byte[] fillByteArray(byte[] byteData, InputStream inputStream) throws IOException {
		int size = 0;
		int offset = 0;
		// Stops when the buffer is full, because a zero-length read returns 0, or at end of
		// stream. A stream shorter than the buffer leaves its tail as zeros.
		while ((size = inputStream.read(byteData, offset, byteData.length - offset)) > 0) {
				offset += size;
		}
		return byteData;
	}
	
	/**
	 * Java archive Searcher method.
	 * 
	 * @param jarName
	 * @param className
	 * @param packagePath
	 * @return byte array of class data
	 */
	private static byte[] searchJar(String jarName, String className, String packagePath) {
		byte[] byteData = null;

		try {
			ZipFile jar = new ZipFile(jarName);
			try {
				// Zip entry names always use '/', so the platform separator put in by findClass is
				// turned back.
				String resourceName = packagePath.replace(File.separatorChar, "/".charAt(0));
				ZipEntry ze = jar.getEntry(resourceName.length() > 0 ? resourceName + "/" + className : className);
				if (ze != null) {
					// The buffer size comes from the size recorded in the entry header.
					byteData = new byte[(int) ze.getSize()];
					byteData = fillByteArray(byteData, jar.getInputStream(ze));
				}
			} finally {
				jar.close();
			}
		} catch (IOException e) {
			TraceLogMessage.error("Could not open jar: " + jarName);
		}

		return byteData;
	}

	/** 
	 * Holds classpath entries 
	 */
	protected List<URL> m_urlList = new ArrayList<URL>();

	/** 
	 * Holds already loaded Class objects 
	 */
	protected Map<String, Class<?>> m_classMap;

	/** Constant: package separator ("."). */
	protected static final String PERIOD = ".";

	/** Constant: package separator ('.'). */
	protected static final char PERIOD_CHAR = '.';

	/** Constant: class file extension (".class"). */
	protected static final String CLASS_EXTENSION = ".class";

	/** Constant: prefix of jar URLs. */
	protected static final String JAR_URL_HEADER = "jar:file:";

	/** Constant: separator between jar file and entry in jar URLs. */
	protected static final String JAR_SEPARATOR = "!/";

	/** Constant: path separator inside zip files. */
	protected static final String ZIP_SEPARATOR = "/";

	/** Holds the Location in the classpath of the last searched object */
	protected int m_lastClassPathPosition = 0;

	/** Permission previleges used in this ClassLoader */
	protected PermissionCollection m_permissionCollection;

	/** Hold reference to a synchronized HashMap to store URL-based CodeSources */
	protected Map<String, CodeSource> m_codeSourceMap;

	/** Hold reference to a protection domain for the adapter */
	protected ProtectionDomain m_protectionDomain;
}
