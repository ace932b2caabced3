/*
 * Checks and repairs a metadata store kept as descriptor files in three folders (adapters,
 * datasource, collection) under the collections path. The constructor builds a
 * FileSystemDatabaseValidator, then reads the static ERROR_REPORT map, which reportError fills by
 * grouping data-info arrays under error codes. If the map is not empty, the errors are logged and
 * each entry goes to handleError, which either restores a descriptor from its .lg1 copy or
 * rewrites a descriptor without the bad references. Only when every entry is fixed does
 * systemRecheck clear the map and validate again. Cleanup of orphaned .lg1 copies runs last,
 * whatever the outcome.
 */
package com.drabenix.server.datasources.file.sys;

import com.drabenix.server.URLRouter;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.AdapterDescriptor;
import com.drabenix.server.dataobjects.CollectionDocument;
import com.drabenix.server.dataobjects.DataSourceDocument;
import com.drabenix.server.dataobjects.DatasourceDescriptor;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.IO;
import com.drabenix.xml.parser.io.AutoDetectionReader;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.exolab.castor.xml.Marshaller;

/**
 *
 * Freeway server does not construct a database structure to
 * keep metadata. Instead, File System structure is used as the database system.
 *
 * The Adapter-Descriptor, Datasource-Descriptor and Collection-Descriptor are
 * the metadata of Freeway instance.  The relationship between these
 * descriptor PKs are defined in the Descriptor files and kept as
 * the FK field in the containers.
 *
 * If one of the descriptor files was unexpected deleted.
 * Then all containers which FK is assigned this metadata file will lose its connection.
 * The Freeway system<br> has to provide this kind of self recover function,
 * to reestablish the system after file removal, die and/or damaged.
 */
public final class FileSytemDatabaseFailSafe {

	/**
	 * Codes are grouped by the descriptor they concern: 1xx adapter, 2xx datasource, 3xx
	 * collection. handleError switches on these exact values, so a new code needs a case there and
	 * a message in ERROR_MGS.
	 */
	static final int ADAP_DESCRITOR_ERROR = 100;
	static final int ADAP_DESCRIPTOR_HAS_EMPTY_DATASOURCE_REF = 101;
	static final int ADAP_REFERENCING_INVALID_DATASOURCE_ID = 102;

	static final int DS_DESCRIPTOR_ERROR = 200;
	static final int DS_DESCRIPTOR_HAS_INVALID_COLLECTION_URI_REF = 201;
	static final int DS_DESCRIPTOR_HAS_EMPTY_COLLECTION_URI_REF = 202;
	static final int DS_REFERENCING_INVALID_COLLECTION_ID = 204;

	static final int COL_DESCRIPTOR_ERROR = 300;
	static final int COL_DESCRIPTOR_HAS_EMPTY_DATASOURCE_REF = 301;
	static final int COL_REFERENCING_INVALID_DATASOURCE_ID = 302;

	/**
	 * Maps each error code to the text that reportCurrentError prints before the data-info values.
	 */
	static final java.util.Map<Integer, String> ERROR_MGS = new java.util.HashMap();
	static {
		ERROR_MGS.put(ADAP_DESCRITOR_ERROR, "Unable to read the adapter-descriptor file.");
		ERROR_MGS.put(ADAP_DESCRIPTOR_HAS_EMPTY_DATASOURCE_REF, "The adapter-descriptor contains an empty datasouce reference.");
		ERROR_MGS.put(ADAP_REFERENCING_INVALID_DATASOURCE_ID, "Invalid reference datasource-id found from the adapter-descriptor.");

		ERROR_MGS.put(DS_DESCRIPTOR_ERROR, "Unable to read the datasource-descriptor file.");
		ERROR_MGS.put(DS_DESCRIPTOR_HAS_EMPTY_COLLECTION_URI_REF, "The datasource-descriptor contains an empty collection-uri.");
		ERROR_MGS.put(DS_DESCRIPTOR_HAS_INVALID_COLLECTION_URI_REF, "The datasource-descriptor contains an invalid collection-uri.");
		ERROR_MGS.put(DS_REFERENCING_INVALID_COLLECTION_ID, "Invalid reference collection-id found from the datasource-descriptor.");

		ERROR_MGS.put(COL_DESCRIPTOR_ERROR, "Unable to read the collection-descriptor file");
		ERROR_MGS.put(COL_DESCRIPTOR_HAS_EMPTY_DATASOURCE_REF, "The collection-descriptor contains an empty datasource-id.");
		ERROR_MGS.put(COL_REFERENCING_INVALID_DATASOURCE_ID, "The collection-descriptor contains an invalid datasource-id");
		ERROR_MGS.put(COL_REFERENCING_INVALID_DATASOURCE_ID, "Invalid reference datasource id found from the collection-descriptor.");
	}

	/**
	 * Appends one data-info array under its code and creates the list on first use. Repeated
	 * reports of the same problem are kept as separate entries, and fixingError handles each one
	 * on its own.
	 */
	static void reportError(int errCode, String[] datainfo) {
		List list = (List) ERROR_REPORT.get(errCode);
		if (list == null) {
			list = new java.util.ArrayList();
			ERROR_REPORT.put(errCode, list);
		}

		list.add(datainfo);
	}

	static void logInfo(String mg) {
		logInfo(mg, null);
	}

	/**
	 * Messages with a throwable go to the trace log; plain messages are printed to standard
	 * output.
	 */
	static void logInfo(String mg, Throwable ex) {
		if (ex != null) {
			TraceLogMessage.info(mg, ex);
		} else {
			System.out.println(mg);
		}
	}

	/**
	 * Joins the item's folder from getPath with the file name. Any exception while building or
	 * checking the path is swallowed and reads as false.
	 */
	static boolean exists(ItemType itemType, String fileName) {
		try {
			File file = new File(getPath(itemType), fileName);
			return file.exists();
		} catch (Throwable ex) {
		}
		return false;
	}

	private void fixingError() {
		UnsyncStringBuffer usf = new UnsyncStringBuffer();
		// The slots are total, fixed and failed. For example, three entries with one failed
		// restore log 3, 2, 1 and skip the recheck.
		int[] count = new int[]{0, 0, 0};
		for (
				Iterator iterator = ERROR_REPORT.keySet().iterator();
				iterator.hasNext();
				) {
			int errCode = ((Number) iterator.next()).intValue();

			List<String[]> list = (List) ERROR_REPORT.get(errCode);
			for (String[] datainfo : list) {
				count[0]++;

				// usf is shared across calls, but handleError clears it first, so each log line
				// holds the trace of one entry only.
				if (handleError(errCode, datainfo, usf)) {
					count[1]++;
					continue;
				}
				count[2]++;
			}
		}
		logInfo((new StringBuilder()).append("[FileSytemDatabaseFailSafe]:fixingError(): Errors [Count, Fixed, Failed] = ").append(count[0]).append(", ").append(count[1]).append(", ").append(count[2]).toString());
		// The recheck runs only when no entry failed; with any failure the method ends after the
		// count line.
		if (count[2] == 0) {
			systemRecheck();
		}
	}

	private static void systemRecheck() {
		logInfo("[FileSytemDatabaseFailSafe]:systemRecheck(): Re-examine the database system...");

		// The map is cleared first so the new validation is judged alone. Errors found now are
		// only reported, not fixed, so repair runs at most once per construction.
		ERROR_REPORT.clear();
		FileSystemDatabaseValidator v = new FileSystemDatabaseValidator();
		if (!ERROR_REPORT.isEmpty()) {
			logInfo("[FileSytemDatabaseFailSafe]:systemRecheck(): Still finding error.");

			reportCurrentError();
			return;
		}

		logInfo("[FileSytemDatabaseFailSafe]:systemRecheck(): Great! Did not find any error.");
	}

	private static void reportCurrentError() {
		UnsyncStringBuffer usf = new UnsyncStringBuffer();

		for (
				Iterator iterator = ERROR_REPORT.keySet().iterator();
				iterator.hasNext();
				) {
			int errCode = ((Number) iterator.next()).intValue();

			List<String[]> list = (List) ERROR_REPORT.get(errCode);
			for (String[] datainfo : list) {
				// Reset per entry so each data-info array becomes its own line: the message, then
				// every value followed by ", ".
				usf.setLength(0);

				usf.append(ERROR_MGS.get(errCode)).append(" [Data-info]: ");
				for (String info : datainfo) {
					usf.append(info).append(", ");
				}
				usf.append("\n");
				logInfo(usf.toString());
			}
		}
	}

	/*
	 The error cases are listed below:

	 ADAP_DESCRITOR_ERROR 100				Unable to read the adapter-descriptor file
	 -- restore last good one if exist

	 ADAP_DESCRIPTOR_HAS_EMPTY_DATASOURCE_REF 101		reference (datasource.primary attribute) is empty
	 -- remove broken reference(datasource.primary attribute)

	 ADAP_REFERENCING_INVALID_DATASOURCE_ID 102		reference (datasource.primary attribute) is a invalid adapter id;
	 -- remove broken reference

	 DS_DESCRIPTOR_ERROR 200				Unable to read the datasource-descriptor file
	 -- restore last good one if exist

	 DS_DESCRIPTOR_HAS_INVALID_COLLECTION_URI_REF 201	Invalid refence (dependent-collection.uri)
	 -- remove broken reference

	 DS_DESCRIPTOR_HAS_EMPTY_COLLECTION_URI_REF 202		Empty reference field (dependent-collection.uri)
	 -- remove broken reference

	 DS_REFERENCING_INVALID_COLLECTION_ID 204
	 -- remove broken reference

	 COL_DESCRIPTOR_ERROR 300				Unable to read the collection-descriptor file
	 -- restore last good one if exist

	 COL_DESCRIPTOR_HAS_EMPTY_DATASOURCE_REF 301
	 COL_REFERENCING_INVALID_DATASOURCE_ID 302		Not-recoverable

	 */
	private static boolean handleError(int errCode, String[] datainfo, UnsyncStringBuffer usf) {
		// In every case that reads datainfo, index 0 is the descriptor file name; index 1 holds an
		// id and index 2 a full collection uri, depending on the code. An unknown code leaves
		// result false, so it counts as failed.
		boolean result = false;
		usf.setLength(0);
		switch (errCode) {
			case ADAP_DESCRITOR_ERROR: // Unable to read the adapter-descriptor file
			{
				result = restoreLastGoodOne(ItemType.adapters, datainfo[0], usf);
			}
			break;

			case ADAP_DESCRIPTOR_HAS_EMPTY_DATASOURCE_REF:
			 {
				// With an empty target the equality check never matches a non-empty name, so only
				// entries with empty names are dropped.
				result = removeBadReferenceDatasourceIdFromAdapter(datainfo[0], "", usf);
			}
			break;

			case ADAP_REFERENCING_INVALID_DATASOURCE_ID:
			 {
				result = removeBadReferenceDatasourceIdFromAdapter(datainfo[0], datainfo[1], usf);
			}
			break;

			case DS_DESCRIPTOR_ERROR: // Unable to read the datasource-descriptor file
			{
				result = restoreLastGoodOne(ItemType.datasource, datainfo[0], usf);
			}
			break;

			case DS_DESCRIPTOR_HAS_INVALID_COLLECTION_URI_REF:
			 {
				// Code 201 matches the whole uri from datainfo[2]. Code 204 below passes the
				// collection id from datainfo[1] and matches it as a uri suffix.
				result = removeBadReferenceCollectionURIFromDataSource(datainfo[0], datainfo[2], true, usf);
			}
			break;

			case DS_DESCRIPTOR_HAS_EMPTY_COLLECTION_URI_REF:
			 {
				// With an empty target the exact match never hits a non-empty uri, so only entries
				// with empty uris are dropped.
				result = removeBadReferenceCollectionURIFromDataSource(datainfo[0], "", true, usf);
			}
			break;

			case DS_REFERENCING_INVALID_COLLECTION_ID:
			 {
				result = removeBadReferenceCollectionURIFromDataSource(datainfo[0], datainfo[1], false, usf);
			}
			break;

			case COL_DESCRIPTOR_ERROR: // Unable to read the collection-descriptor file
			{
				result = restoreLastGoodOne(ItemType.collection, datainfo[0], usf);
			}
			break;

			case COL_DESCRIPTOR_HAS_EMPTY_DATASOURCE_REF:
			// Collection-side reference errors are counted as fixed without touching any file, so
			// they do not block the recheck.
			case COL_REFERENCING_INVALID_DATASOURCE_ID:
			 {
				// Do nothing here!
				result = true;
			}
			break;

		}

		logInfo((new StringBuilder()).append("[FileSytemDatabaseFailSafe]:handleError(): ").append(usf.toString()).toString());
		return result;
	}

	/**
	 * The "lastGoodOne" file should exist always as long as the metadata file was created or revised successfully.
	 * [filename-base].lg1
	 */
	private static boolean restoreLastGoodOne(ItemType itemType, String aFilename, UnsyncStringBuffer usf) {
		try {
			final String path = getPath(itemType);
			final File pathFile = new File(path, aFilename);
			// For file a.xml the copies are a.xml.bad (the broken file kept aside) and a.xml.lg1
			// (the last good copy).
			final File savedFile = new File(path, (new StringBuilder()).append(aFilename).append(".bad").toString());

			final File lastGoodOne = new File(path, (new StringBuilder()).append(aFilename).append(".lg1").toString());

			// restore
			usf.append("[FileSytemDatabaseFailSafe]:restoreLastGoodOne(").append(itemType).append(", ").append(aFilename).append("): START FIX...");
			if (!lastGoodOne.exists()) {
				usf.append("[Unable to find the last good one file.]; ");
				usf.append("[-- Failure on fixing the error. --]");
				return false;
			}

			usf.append("[Last good one file found]:").append(lastGoodOne.getPath()).append("; ");
			// The broken file is copied aside before it is overwritten, so its contents are kept.
			// If it is already gone, the restore simply recreates it.
			if (pathFile.exists()) {
				usf.append("[Original bad file found]:").append(pathFile.getPath()).append("; ");

				// backup the bad original file first
				IO.copyFile(pathFile, savedFile);
				usf.append("[Save original file SUCCESSFUL]; ");
			}

			// restore last good one now
			IO.copyFile(lastGoodOne, pathFile);
			usf.append("[Restore last good one file SUCCESSFUL]; ");

			usf.append("[-- Successful on fixing the error. --]");
			return true;
		} catch (Throwable ex) {
			// A failure in either copy ends here and counts as not fixed.
			usf.append(ex.getMessage());
			logInfo("[FileSytemDatabaseFailSafe]:restoreLastGoodOne():ERROR.", ex);
		}

		return false;

	}

	private static String getPath(ItemType itemType) {
		// These folder names match the enum constant names, and cleanup builds the same paths from
		// itemType directly. Renaming a constant would move cleanup's folder but not this one.
		String folder = URLRouter.ALL_COLLECTIONS_PATH + File.separator;
		switch (itemType) {
			case adapters:
				folder += "adapters";
				break;
			case datasource:
				folder += "datasource";
				break;
			case collection:
				folder += "collection";
				break;
		}

		return folder;
	}

	private static boolean removeBadReferenceDatasourceIdFromAdapter(String aFilename, String aDatasourceId, UnsyncStringBuffer usf) {
		usf.append("[FileSytemDatabaseFailSafe]:removeBadReferenceDatasourceIdFromAdapter(").append(aFilename).append(", ").append(aDatasourceId).append("): START FIX...");

		final String path = getPath(ItemType.adapters);
		final File pathFile = new File(path, aFilename);

		// The assertion only runs when assertions are enabled. Without it, a missing file fails in
		// the FileInputStream and ends as a failed fix.
		assert (pathFile.exists()) : (new StringBuilder()).append("File must exist: ").append(pathFile.getPath()).toString();

		AutoDetectionReader reader = null;
		AdapterDescriptor descriptor = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(pathFile);
			reader = new AutoDetectionReader(in);
			descriptor = AdapterDescriptor.unmarshalAdapterDescriptor(reader);
		} catch (Throwable throwable) {
			usf.append("[-- Failure on fixing the error. --]");
			logInfo("[FileSytemDatabaseFailSafe]:removeBadReferenceDatasourceIdFromAdapter():ERROR.", throwable);
		} finally {
			IO.close(reader);
			IO.close(in);
		}

		// A null descriptor means the read step failed, so nothing is written and false is
		// returned.
		if (descriptor != null) {
			OutputStreamWriter writer = null;
			try {
				DataSourceDocument[] docs = descriptor.getDataSources().getDescriptor();
				// A null or empty list writes nothing, yet still counts as fixed.
				if (docs != null && docs.length > 0) {
					// The new array is trimmed to the kept entries. Entries with an empty name
					// are skipped as well as the matching one.
					DataSourceDocument[] revised = new DataSourceDocument[docs.length];
					int pos = 0;
					// Example: names ds1, (empty), ds2 with id ds2 keep only ds1, so pos ends at 1
					// and the copy has one entry. A null name throws here and is caught below as a
					// failure.
					for (DataSourceDocument doc : docs) {
						String did = doc.getName().toString();
						if (Strings.lengthOf(did) == 0) {
							continue;
						}

						if (did.equals(aDatasourceId)) {
							continue;
						}

						revised[pos++] = doc;
					}
					descriptor.getDataSources().setDescriptor(java.util.Arrays.copyOf(revised, pos));

					// The descriptor is marshalled back over the same file it was read from.
					writer = new OutputStreamWriter(new FileOutputStream(pathFile));
					Marshaller.marshal(descriptor, writer);
				}
				usf.append("[-- Successful on fixing the error. --]");
				return true;

			} catch (Throwable throwable) {
				usf.append("[-- Failure on fixing the error. --]");
				logInfo("[FileSytemDatabaseFailSafe]:removeBadReferenceDatasourceIdFromAdapter():ERROR.", throwable);
			} finally {
				IO.close(writer);
			}
		}

		return false;
	}

	private static boolean removeBadReferenceCollectionURIFromDataSource(String aFilename, String aCDId_aCollectionUri, boolean isCompleteUri, UnsyncStringBuffer usf) {
		final String path = getPath(ItemType.datasource);
		final File pathFile = new File(path, aFilename);
		assert (pathFile.exists()) : (new StringBuilder()).append("File must exist: ").append(pathFile.getPath()).toString();

		AutoDetectionReader reader = null;
		DatasourceDescriptor descriptor = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(pathFile);
			reader = new AutoDetectionReader(in);
			descriptor = DatasourceDescriptor.unmarshalDatasourceDescriptor(reader);
		} catch (Throwable throwable) {
			usf.append("[-- Failure on fixing the error. --]");
			logInfo("[FileSytemDatabaseFailSafe]:removeBadReferenceCollectionURIFromDataSource():ERROR.", throwable);
		} finally {
			IO.close(reader);
			IO.close(in);
		}

		if (descriptor != null) {
			OutputStreamWriter writer = null;
			try {
				CollectionDocument[] docs = descriptor.getDependentCollections().getCollection();
				// Unlike the adapter variant, a missing or empty collection list counts as a
				// failed fix.
				if (docs == null || docs.length <= 0) {
					return false;
				}

				// As in the adapter variant, the array is trimmed to the kept entries, and empty
				// uris are dropped along with the matching one.
				CollectionDocument[] revised = new CollectionDocument[docs.length];
				int pos = 0;
				for (CollectionDocument doc : docs) {
					String uri = doc.getUri();
					if (Strings.lengthOf(uri) == 0) {
						continue;
					}

					// Suffix matching removes any uri ending with the id text: with id abc, both
					// col/abc and col/xabc are dropped.
					boolean found = isCompleteUri ? uri.equals(aCDId_aCollectionUri) : uri.endsWith(aCDId_aCollectionUri);
					if (!found) {
						revised[pos++] = doc;
					}
				}
				descriptor.getDependentCollections().setCollection(java.util.Arrays.copyOf(revised, pos));

				writer = new OutputStreamWriter(new FileOutputStream(pathFile));
				Marshaller.marshal(descriptor, writer);

				usf.append("[-- Successful on fixing the error. --]");
				return true;
			} catch (Throwable throwable) {
				usf.append("[-- Failure on fixing the error. --]");
				logInfo("[FileSytemDatabaseFailSafe]:removeBadReferenceCollectionURIFromDataSource():ERROR.", throwable);
			} finally {
				IO.close(writer);
			}
		}

		return false;
	}

	/**
	 * Deletes every last-good-one backup whose original metadata file no longer exists.
	 */
	private static void cleanup(ItemType[] itmtypes) {
		for (ItemType itemType : itmtypes) {
			// The folder name comes from the enum constant's name, which equals the names getPath
			// uses.
			File folder = new File(URLRouter.ALL_COLLECTIONS_PATH + File.separator + itemType);
			File[] backups = folder.listFiles(LG1_FILTER);
			// listFiles returns null when the folder is missing or cannot be read; that type is
			// then skipped.
			if (backups == null) {
				continue;
			}

			for (File backup : backups) {
				try {
					String name = backup.getName();
					// The filter guarantees a .lg1 ending, so the last dot is that suffix's dot:
					// a.xml.lg1 checks for a.xml.
					int extPos = name.lastIndexOf('.');
					if (!new File(folder, name.substring(0, extPos)).exists()) {
						// The delete result is not checked. Files ending in .bad are never touched
						// here.
						backup.delete();
					}
				} catch (Throwable ex) {
					logInfo("[FileSytemDatabaseFailSafe]:cleanup(): unable to clear the unuse file:" + backup.getPath());
				}
			}
		}
	}

	public FileSytemDatabaseFailSafe() {
		// ERROR_REPORT is read right after the validator is built; the validator object itself is
		// not used further.
		FileSystemDatabaseValidator v = new FileSystemDatabaseValidator();
		if (!ERROR_REPORT.isEmpty()) {
			reportCurrentError();
			fixingError();
		}

		// Cleanup runs after any restores, so a descriptor brought back from its .lg1 keeps that
		// copy.
		cleanup(new ItemType[]{ItemType.adapters, ItemType.datasource, ItemType.collection});
		logInfo("[FileSytemDatabaseFailSafe]:Done.");
	}


	/**
	 * Because the map is static, its entries live as long as the class and are shared by all
	 * instances; only systemRecheck clears it.
	 */
	private static final Map<Integer, List<String[]>> ERROR_REPORT = new java.util.HashMap<>();

	/**
	 * restoreLastGoodOne builds the same suffix from a literal, so both must change together for
	 * the filter to find the copies.
	 */
	private static final String BACKUP_EXTENSION = ".lg1";
	private static final String SAVE_EXTENSION = ".bad";
	private static final String TRACE_HEADER = "[FileSytemDatabaseFailSafe]:";
	private static final String FAILURE = "[-- Failure on fixing the error. --]";
	private static final String SUCCEEDED = "[-- Successful on fixing the error. --]";


	private static final java.io.FileFilter LG1_FILTER = new LastGoodOneExtensionFilter();
	/**
	 * Accepts any entry whose name ends in .lg1, with no check that it is a regular file.
	 */
	private static final class LastGoodOneExtensionFilter implements FileFilter {

		@Override
		public boolean accept(File pathname) {
			String name = pathname.getName();
			return name.endsWith(BACKUP_EXTENSION);
		}

	}

	/**
	 * The constant names double as folder names under the collections path.
	 */
	protected static enum ItemType {

		adapters,
		datasource,
		collection
	}

}
