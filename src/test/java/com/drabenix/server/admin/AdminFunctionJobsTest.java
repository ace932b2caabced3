package com.drabenix.server.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drabenix.bootstrap.TestServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tig: administrative functions as a client calls them: query work units in an admin session
 * on a started server (file-system engine), behind the licence check.
 */
public class AdminFunctionJobsTest {
	private static String m_admin;

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/** A stored user whose internal id is above those the class's new users would get from 2 on. */
	private static final String ZOE = "<user-descriptor xmlns='http://www.rainingdata.com/TigerLogic/namespaces/tig'"
		+ " internal-id='100' locked-by-administrator='false'><login>zoe</login><password>21232F297A57A5A7 43894A0E4A801FC3 </password>"
		+ "<personal-information><name>Zoe</name></personal-information><group-membership><group>default</group></group-membership>"
		+ "</user-descriptor>";

	@BeforeClass
	public static void logOn() throws Exception {
		TestServer.start("database/collections/user/zoe", ZOE);
		TestServer.behindLicenceCheck();
		m_admin = TestServer.logon("admin", "admin");
		assertNotNull(m_admin);
	}

	@AfterClass
	public static void stopServer() throws IOException {
		TestServer.stop();
	}

	/**
	 * Users made with a plain password and with the hex MD5 digest of one (as base64 text) log on with that
	 * password; a dropped user is refused.
	 */
	@Test
	public void createdUsersLogOnUntilDropped() throws Exception {
		TestServer.query(m_admin, "tig:create-group('sales', ''), tig:create-group('dev', '')");
		TestServer.query(m_admin, "tig:create-user('ann', 'Ann', 'pw-ann', (), false(), 'en', 'sales'),"
			+ " tig:create-user('carl', 'Carl', xs:base64Binary('5EBE2294ECD0E0F08EAB7690D2A6EE69'),"
			+ " (), false(), 'en', 'dev')");
		assertNotNull(TestServer.logon("ann", "pw-ann"));
		assertNotNull(TestServer.logon("carl", "secret"));
		assertNull(TestServer.logon("carl", "pw-ann"));

		assertEquals("true", TestServer.query(m_admin, "tig:drop-user('ann')"));
		assertNull(TestServer.logon("ann", "pw-ann"));
	}

	/** A new user's internal id follows the largest stored one, not the first user's. */
	@Test
	public void newUserGetsAnInternalIdAboveEveryStoredOne() throws Exception {
		TestServer.query(m_admin, "tig:create-user('una', 'Una', 'pw-una', (), false(), 'en', 'default')");
		assertEquals("una", TestServer.query(m_admin, "let $u := collection('admin://users')/*"
			+ " return string($u[@internal-id = max($u/@internal-id)]/*:login)"));
	}

	@Test
	public void listPathAliasesReadsTheCatalogue() throws Exception {
		assertEquals("3", TestServer.query(m_admin, "count(tig:list-path-aliases())"));
	}

	/**
	 * Logging is altered with the adapter named first, as the function declares; drop and alter
	 * name the data source first, and an empty one is reported as such.
	 */
	@Test
	public void alterDataSourceLoggingTakesAdapterThenDataSource() throws Exception {
		TestServer.query(m_admin, "tig:create-data-source('ds2', 'Native', (), '')");
		assertEquals("true", TestServer.query(m_admin,
			"tig:alter-data-source-logging('Native', 'ds2', true(), 'DEBUG', 'logs', 5, 3)"));
		assertEquals("DEBUG", TestServer.query(m_admin,
			"string(collection('admin://data-sources')/*[*:name = 'ds2']//*:logging-service/@level)"));

		assertEquals("[invalid data source name []]", TestServer.query(m_admin, "tig:drop-data-source('')"));
	}

	/** The data type of an attribute in a namespace whose URI holds slashes is altered on its node definition. */
	@Test
	public void nodeTypeOfANamespacedAttributeIsAltered() throws Exception {
		TestServer.query(m_admin, "tig:create-database('tdb', ''), tig:create-collection('root', 'tc', 'tdb', '', ())");
		TestServer.query(m_admin, "fn:put(<a xmlns:p='http://x.example/y' p:id='5'/>, 'tig:///tdb/tc/d1')");
		TestServer.query(m_admin, "delete node doc('tig:///tdb/tc/d1')");
		assertEquals("true", TestServer.query(m_admin, "declare namespace p = 'http://x.example/y';"
			+ " tig:alter-node-type('tig:///tdb/tc', '/a/@p:id', xs:QName('xs:integer'))"));
	}

	/** A descriptor write that fails (no permissions set on the server) leaves the stored one. */
	@Test
	public void failedDescriptorWriteKeepsTheStoredDescriptor() throws Exception {
		assertTrue(TestServer.query(m_admin, "tig:set-permission('admin://server', (), 'default')").contains("could not be written"));
		assertEquals("Rocket MVS", TestServer.query(m_admin, "string(doc('xquery://default')//*:product-name)"));
	}

	@Test
	public void setVisibilityModelIsSaved() throws Exception {
		TestServer.query(m_admin, "tig:create-database('vdb', ''), tig:create-collection('root', 'vc', 'vdb', '', ())");
		assertEquals("true", TestServer.query(m_admin, "tig:set-visibility-model('tig:///vdb/vc', false())"));
		assertEquals("invisible", TestServer.query(m_admin,
			"string(collection('admin://collections')/*[*:name = 'vc']//*:on-node-allocation/@default-visibility)"));
	}

	/** A listing by name reads the named document through the group's stored procedure, its ids named as in the whole listing. */
	@Test
	public void listingByNameReadsTheNamedDocument() throws Exception {
		TestServer.query(m_admin, "tig:create-database('ndb', ''), tig:create-collection('root', 'nc', 'ndb', '', ())");
		assertEquals("ndb", TestServer.query(m_admin, "string(tig:list-collections('nc')/*/@parent-database)"));
	}

	/** A copy of a collection (its data copied at the native layer) holds the same documents; a second copy is refused. */
	@Test
	public void copyCollectionCopiesItsDocuments() throws Exception {
		TestServer.query(m_admin, "tig:create-database('cdb', ''), tig:create-collection('root', 'src', 'cdb', '', ())");
		TestServer.query(m_admin, "fn:put(<a>one</a>, 'tig:///cdb/src/d1'), fn:put(<b>two<c/></b>, 'tig:///cdb/src/d2')");
		TestServer.query(m_admin, "tig:copy-collection('tig:///cdb/src', 'tig:///cdb/dst')");
		assertEquals("<a>one</a><b>two<c/></b>",
			TestServer.query(m_admin, "for $d in collection('tig:///cdb/dst') order by name($d/*) return $d"));
		assertTrue(TestServer.query(m_admin, "tig:copy-collection('tig:///cdb/src', 'tig:///cdb/dst')").contains("already exists"));
	}

	/**
	 * A collection made from a schema named by a path relative to the query's base URI (resolved
	 * once) validates what is put into it.
	 */
	@Test
	public void collectionFromASchemaByARelativePathValidates() throws Exception {
		Path schema = m_folder.newFolder("files").toPath().resolve("person.xsd");
		Files.write(schema, ("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='person'>"
			+ "<xs:complexType><xs:sequence><xs:element name='name'/></xs:sequence></xs:complexType></xs:element>"
			+ "</xs:schema>").getBytes(StandardCharsets.UTF_8));
		TestServer.query(m_admin, "declare base-uri '" + m_folder.getRoot().toURI() + "'; tig:create-database('sdb', ''),"
			+ " tig:create-collection-based-on-schema('root', 'people', 'sdb', '', (), 'files/person.xsd', xs:QName('person'))");
		assertEquals("", TestServer.query(m_admin, "fn:put(<person><name>x</name></person>, 'tig:///sdb/people/p1')"));
		assertTrue(TestServer.query(m_admin, "fn:put(<person><nome/></person>, 'tig:///sdb/people/p2')").contains("not valid"));
	}

	/** The schema that describes a collection declares its namespace with the target namespace. */
	@Test
	public void collectionInfoDeclaresTheTargetNamespace() throws Exception {
		TestServer.query(m_admin, "tig:create-database('idb', ''), tig:create-collection('root', 'ic', 'idb', '', ())");
		TestServer.query(m_admin, "fn:put(<p:a xmlns:p='urn:x'><p:b/></p:a>, 'tig:///idb/ic/d')");
		assertEquals("urn:x true", TestServer.query(m_admin, "let $s := tig:collection-info('tig:///idb/ic')/* return (string($s/@targetNamespace),"
			+ " every $p in in-scope-prefixes($s)[. != 'xml'] satisfies namespace-uri-for-prefix($p, $s) = ('http://www.w3.org/2001/XMLSchema', 'urn:x'))"));
	}
}
