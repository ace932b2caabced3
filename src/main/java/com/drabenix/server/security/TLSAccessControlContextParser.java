/*
 * Parses the XML written by TLSAccessControlContext.save back into a GrantList, driven by the
 * state table and start states that SemtexParser reads through the two getters. The state-table
 * action numbers select the handler cases: 1 starts a grant and appends it to the target list, 2
 * adds a privilege to the current grant, and 3 collects a group's text. A Grant is returned only
 * from case 1, and cases 2 and 3 cast the data they receive to Grant. The package-private
 * constructor taking a list is the one load uses; it sets both the target list and the text buffer
 * that those handlers need.
 */
package com.drabenix.server.security;

import com.drabenix.server.dataobjects.Grant;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.server.dataobjects.PrivilegeName;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.semtex.SemtexParser;

import java.io.InputStream;
import java.io.Reader;

/**
 * Parses the saved permissions of an access control context into a grant list.
 */
public class TLSAccessControlContextParser extends SemtexParser
{

	//
	// Fields

	private CharArraySequence m_sequence;

	private final UnsyncStringBuffer buffer = new UnsyncStringBuffer();
	/**
	 * Attribute names assigned in setup and used to read the permissionName, active and group
	 * attributes.
	 */
	private QName QNAME_PERMISSIONNAME;
	private QName QNAME_ACTIVE;
	private QName QNAME_GROUP;

	// Start states;
	private static final int[] START_STATE = {2, 0};

	// State machine
	public static final int[][] STATE_MACHINE = {

		// State 0
		{

			-1, -1, 
			-1, -1, 
			-1, -1 
		}, 

		// State 1
		{

			-1, -1, 
			-1, -1, 
			-1, -1 
		}, 

		// *permissions
		{

			-1, -1, 
			-1, 1, 
			-1, -1 
		}, 

		// *permissions.grant
		{

			-1, -1, 
			-1, -1, 
			2, 3
		},

		// *permissions.grant.privilege
		{
			-1, -1,
			-1, -1,
			-1, -1
		},

		// *permissions.grant.group
		{

			-1, -1,
			-1, -1,
			-1, -1
		}
	};

	//
	// Constructors
	//

	public TLSAccessControlContextParser()
	{
		super();
		init();
	}

	public TLSAccessControlContextParser(ParserContext p_parserContext)
	{
		super(p_parserContext);
		init();
	}

	public TLSAccessControlContextParser(InputStream p_inputStream)
	{
		super(p_inputStream);
		init();
	}

	public TLSAccessControlContextParser(InputStream p_inputStream, ParserContext p_parserContext)
	{
		super(p_inputStream, p_parserContext);
		init();
	}

	public TLSAccessControlContextParser(Reader p_reader)
	{
		super(p_reader);
		init();
	}

	public TLSAccessControlContextParser(Reader p_reader, ParserContext p_parserContext)
	{
		super(p_reader, p_parserContext);
		init();
	}


	//
	// Methods
	//

	private GrantList m_grantList;


	private void init()
	{
		m_sequence = new CharArraySequence();
	}


	protected int[] getStartStates()
	{
		return START_STATE;
	}


	protected int[][] getStateMachine()
	{
		return STATE_MACHINE;
	}


	/**
	 * oldState is the action number from the state table, not a nesting depth; any unlisted number
	 * throws.
	 */
	protected Object startElementAction(QName name, CharArrayReference qname, Attributes attrlist, boolean emptyTag,
	                                    int oldState, Object data) throws Exception
	{
		Grant grant = null;
		int state = oldState;
		switch (state)
		{
			case 0:
			case 3:
				break;
			case 2:// *permissions.grant.privilege
			{
				// The group attribute must be present, since its value is turned into a string
				// directly. The active value is parsed with false passed as the fallback.
				CharArrayReference permission = attrlist.getValue(QNAME_GROUP);
				CharArrayReference active = attrlist.getValue(QNAME_ACTIVE);
				PrivilegeName privilege = new PrivilegeName();
				privilege.setActive(XSDBoolean.parse(active, false));
				privilege.setGroup(permission.toString());
				((Grant)data).addPrivilege(privilege);
				break;
			}
			case 1:
			{
				// The permission name is registered through TLSPermissionConstant.add, and the
				// grant is appended at once, so grants keep their order in the document.
				CharArrayReference permission = attrlist.getValue(QNAME_PERMISSIONNAME);
				grant = new Grant();
				grant.setPermission(TLSPermissionConstant.add(permission.toString()));
				m_grantList.addGrant(grant);
				break;
			}
			default:
				throw new RuntimeException();
		}
		// Null for every case except a grant start.
		return grant;
	}


	protected void endElementAction(CharArrayReference prefix, QName qname, int oldState, Object startData,
	                                Object data) throws Exception
	{
		int state = oldState;
		switch (state)
		{
			case 0:
			case 1:
			case 3:
			case 2:
				return;
			default:
				throw new RuntimeException();
		}
	}


	/**
	 * Text for a group can arrive in several chunks. Chunks are gathered in m_buffer, and the
	 * group name is completed and the buffer cleared only on a chunk flagged ws.
	 */
	protected void textAction(char[] ch, int start, int length, boolean ws, int oldState, Object startData, Object data)
	throws Exception
	{
		int state = oldState;
		switch (state)
		{
			case 0:
			case 1:
			case 2:
				break;
			case 3:// *permissions.grant.group
			{
				if (ws)
				{
					m_buffer.append(ch, start, length);
					((Grant)data).addGroup(m_buffer.toString());
					m_buffer.clear();
					break;
				}
				else
				{
					m_buffer.append(ch, start, length);
					break;
				}
			}
			default:
				throw new RuntimeException();
		}
	}


	/**
	 * The unassigned lookups register the wildcard name and the four element names, while the
	 * three assigned fields keep the unqualified attribute names.
	 */
	protected void setup()
	{
		getQName(null, new CharString("*"));
		getQName(new CharString("http://www.rainingdata.com/TigerLogic/namespaces/tig"), new CharString("permissions"));
		getQName(new CharString("http://www.rainingdata.com/TigerLogic/namespaces/tig"), new CharString("grant"));
		getQName(new CharString("http://www.rainingdata.com/TigerLogic/namespaces/tig"), new CharString("privilege"));
		getQName(new CharString("http://www.rainingdata.com/TigerLogic/namespaces/tig"), new CharString("group"));
		QNAME_PERMISSIONNAME = getQName(null, new CharString("permissionName"));
		QNAME_ACTIVE = getQName(null, new CharString("active"));
		QNAME_GROUP = getQName(null, new CharString("group"));
	}

	private UnsyncStringBuffer m_buffer;

	/**
	 * Does not call init, so m_sequence stays unset on this path; the other constructors leave
	 * m_grantList and m_buffer unset instead.
	 */
	TLSAccessControlContextParser(GrantList list)
	{
		super();
		m_grantList = list;
		m_buffer = new UnsyncStringBuffer();
	}
}
