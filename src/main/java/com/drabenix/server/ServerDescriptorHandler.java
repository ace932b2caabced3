package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.error.server.ServerDescriptorLoadException;
import com.drabenix.error.server.ServerDescriptorWriteException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.Grant;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.server.dataobjects.ServerDescriptor;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.io.PersistantDocumentHandler;
import com.drabenix.server.security.Permissible;
import com.drabenix.server.security.TLSGrantList;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.util.BitVector;
import com.drabenix.xquery.QueryRuntime;

import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.List;

import org.exolab.castor.xml.Marshaller;
import org.xml.sax.DocumentHandler;

/**
 * Holds the server descriptor loaded from the internal default entry, along with its grants.
 * Grant, revoke and set change the descriptor in memory first and then write the whole descriptor
 * back to that same entry.
 */
public class ServerDescriptorHandler implements Permissible
{
  /**
   * Bit set keyed by permission unique id. The static block at the end of the class sets the only
   * two ids for which isRelevant returns true.
   */
  private static final BitVector IS_RELEVANT = new BitVector();
  
  private ServerDescriptor      m_serverDescriptor;
  private InternalEntryId       m_serverDefaultId;

  /************************************************************************
   * Constructor for hosting the ServerDescriptor's state and performing 
   * related operation on that state. 
   ************************************************************************/
  public ServerDescriptorHandler()
    throws TLException
  {
    // Loading happens here, so a handler never exists without a descriptor; any load failure
    // surfaces as ServerDescriptorLoadException.
    initialize();
  }
  
  /************************************************************************
   * Gets the ServerDescriptor 
   * 
   * @return (ServerDescriptor) The server descriptor
   ************************************************************************/
  public ServerDescriptor getServerDescriptor()
  {
    return m_serverDescriptor;
  }
  
  /************************************************************************
   * Writes the ServerDescriptor to disk.
   *  
   * @param runtime
   * @throws TLException - Thrown if the ServerDescriptor cannot be written 
   * to disk.
   ************************************************************************/
  public void writeDescriptorToDisk(QueryRuntime runtime)
    throws TLException
  {
    PersistantDocumentHandler tmpDocHandler = null;
    Marshaller                tmp           = null;
    try
    {
      // System mode is entered for the write; the finally block returns to user mode on every exit
      // path.
      RequestStateManager.getUserSession().enterSystemMode();
      tmpDocHandler = new PersistantDocumentHandler(runtime, m_serverDefaultId, true); 
      tmp = new Marshaller((DocumentHandler) tmpDocHandler);
      // Castor then writes the descriptor without an XML declaration.
      tmp.setMarshalAsDocument(false);
      tmp.marshal(m_serverDescriptor);
    }
    catch (Exception e)
    {
      try
      {
        if (tmpDocHandler != null)
        {
          // The handler is told about the failure here, before close runs in the finally block.
          tmpDocHandler.notifyOnError(e.getCause() != null ? e.getCause() : e);
        }  
      }
      catch (TLException e1)
      {
        // The assert only fires when assertions are enabled. Otherwise the failure is just logged,
        // and the original error is still thrown below.
        assert false: "Failed to notify on error. Data potentially corrupted.";
        TraceLogMessage.error(e1);
      }
      
      throw new ServerDescriptorWriteException(e);
    }
    finally
    {
      if (tmpDocHandler != null) tmpDocHandler.close();
      RequestStateManager.getUserSession().returnToUserMode();
    }
  }
  
  /************************************************************************
   * Gets the GrantList 
   * 
   * @return (GrantList) The current grant list for this server
   ************************************************************************/
  public GrantList getGrantList()
    throws TLException
  {
    // Returns the same list the handler mutates, so changes made through it are what the next
    // write persists.
    return m_serverDescriptor.getPermissions();
  }

  /************************************************************************
   * Grants a list of permissions to the server.
   * 
   * @param runtime
   * @param grantList The grant list
   ************************************************************************/
  public void grant(QueryRuntime runtime, TLSGrantList grantList)
    throws TLException
  {
    // All grants are merged in memory before the single write. If the write fails, the merged
    // grants stay in memory.
    Grant[] grants = grantList.getGrantList().getGrant();
    
    for (int i = 0; i < grants.length; i++)
    {
      addGrantToGrantList(grants[i]);
    }

    // update the server
    writeDescriptorToDisk(runtime);
  }
  
  /************************************************************************
   * Tests whether a permission is relavant to this object.
   * 
   * @param perm (TLSPermissionConstant) The permission to be tested
   * @return (boolean) true if the permission is relavant, false if not.
   ************************************************************************/
  public boolean isRelevant(TLSPermissionConstant perm)
  {
    return IS_RELEVANT.test(perm.getUniqueId());
  }

  /************************************************************************
   * Revokes a list of permissions from the server
   * 
   * @param runtime  
   * @param grantList The grant list 
   * @throws TLException - Thrown if the ServerDescriptor cannot be written
   * to disk.
   ************************************************************************/
  public void revoke(QueryRuntime runtime, TLSGrantList grantList)
    throws TLException
  {
    // As in grant, every removal is applied before the one write, and a failed write leaves the
    // removals in memory.
    Grant[] grants = grantList.getGrantList().getGrant();

    for (int i = 0; i < grants.length; i++)
    {
      removeGrantFromGrantList(grants[i]);
    }

    // write those to the server
    writeDescriptorToDisk(runtime);
  }

  /************************************************************************
   * Sets the list of permissions to the server
   * 
   * @param runtime
   * @param grantList The grant list
   * @throws TLException - Thrown if the ServerDescriptor cannot be written
   * to disk.
   ************************************************************************/
  public void set(QueryRuntime runtime, TLSGrantList grantList)
    throws TLException
  {
    // set the permissions
    m_serverDescriptor.getPermissions().setGrant(grantList.getGrantList().getGrant());
    
    // write those to the server
    writeDescriptorToDisk(runtime);
  }

  /************************************************************************
   * Adds a permission to the GrantList
   * 
   * @param grant A grant for permission
   ************************************************************************/
  protected void addGrantToGrantList(Grant grant)
  {
    // Grants are matched by permission. An unknown permission is appended as given; a known one
    // only gains the new groups.
    int index = indexOfGrantInGrantList(grant);
    if (index == -1)
      m_serverDescriptor.getPermissions().addGrant(grant);
    else
    {
      addGroupsToGrant(m_serverDescriptor.getPermissions().getGrant(index), grant.getGroup());
    }
  }
  
  /************************************************************************
   * Adds a list of groups to a grant
   * 
   * @param grant The grant object that is to receive the groups
   * @param groups A list of group names; a group is never added twice 
   ************************************************************************/
  protected static void addGroupsToGrant(Grant grant, String[] groups)
  {
    // Groups already on the grant are skipped, so repeating the same grant adds nothing.
    List existingGroupList = Arrays.asList(grant.getGroup());
    
    for (int i = 0; i < groups.length; i++)
    {
      if (!existingGroupList.contains(groups[i])) grant.addGroup(groups[i]);
    }
  }

  /***********************************************************************
   * Only returns an index if the the Perission variable match
   * 
   * @param grant The Grant to be tested
   * @return (int) The index of the Grant within the grantList or -1 if no
   * match was found.
   ***********************************************************************/
  private int indexOfGrantInGrantList(Grant grant)
  {
    assert grant != null;

    Grant[] grants = m_serverDescriptor.getPermissions().getGrant();
    int returnIndex = -1;

    // The loop stops at the first match, so the lowest index wins.
    for (int i = 0; i < grants.length && returnIndex == -1; i++)
    {
      if (grants[i].getPermission() == grant.getPermission())
      {
        returnIndex = i;
      }
    }
    
    return returnIndex;
  }
  
  /************************************************************************
   * Removes a permission from the GrantList 
   * 
   * @param grant The Grant to be tested
   ************************************************************************/
  protected void removeGrantFromGrantList(Grant grant)
  {
    // Revoking a permission that has no grant does nothing. A grant whose groups are all removed
    // stays in the list.
    int index = indexOfGrantInGrantList(grant);
    
    if (index != -1)
    {
      removeGroupsFromGrant(m_serverDescriptor.getPermissions().getGrant(index), grant.getGroup());
    }
  }
  
  /***********************************************************************
   * Removes a list of groups from a grant
   * 
   * @param grant The grant object that is to have groups removed
   * @param groups A list of group names
   ***********************************************************************/
  protected static void removeGroupsFromGrant(Grant grant, String[] groups)
  {
    // Group names the grant does not have are ignored.
    List existingGroupList = Arrays.asList(grant.getGroup());
    
    for (int i = 0; i < groups.length; i++)
    {
      if (existingGroupList.contains(groups[i])) grant.removeGroup(groups[i]);
    }
  }
  
  /***********************************************************************
   * Initialize the state of this ServerDescriptorHandler.
   * 
   * @throws TLException
   ***********************************************************************/
  protected void initialize()
    throws TLException
  { 
    // The tiginternal scheme is unknown to java.net.URL, so the URL needs this handler; without it
    // the constructor throws MalformedURLException.
    URLStreamHandler handler = ServerURLStreamHandlerFactory.getInstance().createURLStreamHandler("tiginternal");
    
    try 
    {
      // The same id is kept for writes, so writeDescriptorToDisk overwrites the entry read here.
      m_serverDefaultId = new InternalEntryId(new URL("tiginternal", "", 0, "/admin/server/default", handler));
      m_serverDescriptor = m_serverDefaultId.unmarshall(ServerDescriptor.class);
    }
    catch (Exception e) 
    {
      throw new ServerDescriptorLoadException(e);
    }
  }

  static
  {
    IS_RELEVANT.set(TLSPermissionConstant.MEMORY_RESIDENT_PERMISSION.getUniqueId());
    IS_RELEVANT.set(TLSPermissionConstant.CREATE_WEBSERVICE_PERMISSION.getUniqueId());
  }
}
