package com.drabenix.server.query.filter;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.groups.GroupInstanceFactory;
import com.drabenix.server.names.CollectionName;
import com.drabenix.server.names.GroupId;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

/**
 * The Document Filtering Strategy for the Groups collection.
 */
public class GroupFilterSelector extends AbstractFilterSelector {
  /**
   * Default constructor
   *
   * @throws TLException except when instantiating the object
   */
  public GroupFilterSelector() throws TLException {
  }

  @Override
  protected void init() throws TLException {
    // Nothing to do here
  }

  /**
   * Administrators see every group. Other users see only groups whose name exactly equals one of
   * their security groups. Any failure hides the group.
   */
  public boolean filterNext(final CharArrayReference absUri) {
    try {
      if (Server.getInstance().getSecurity().userIsAdministrator()) { return true; }

      InternalEntryId internalEntryId = new InternalEntryId(absUri.toString(), false);
      final String t_groupName = new GroupId(internalEntryId.getDocumentId().getId()).getAssociatedName().getName();
      final String[] securityGroups = RequestStateManager.getUserSession().getUser().getSecurityGroups().getGroup();
      for (int i = 0; i < securityGroups.length; i++) {
        if (t_groupName.equals(securityGroups[i])) { return true; }
      }
    } catch (Exception e) {
      // swallow exception
    }

    return false;
  }

  public CharArrayReference filterDocumentURI(final CharArrayReference uriPath) throws TLException {
    if (isMixedFormOfEntryIdGiven(uriPath)) {
      return convertToExternalEntryIdForm(uriPath);
    }
    return uriPath;
  }

  /**
   * @param uriPath the uri path
   * @return a complete external Entry Id form as "tig:///admin/group/group-name"
   * @throws TLException
   */
  private static CharArrayReference convertToExternalEntryIdForm(CharArrayReference uriPath) throws TLException {
    final UnsyncStringBuffer buffer = new UnsyncStringBuffer();
    buffer.append("tig:///");
    buffer.append("admin");
    buffer.append('/').append(CollectionName.GROUP_COLLECTION.getName());
    buffer.append('/').append(getGroupName(uriPath.toString()));
    return buffer;
  }

  /**
   * @param uriPath the uri path
   * @return the group name
   * @throws TLException
   */
  private static String getGroupName(String uriPath) throws TLException {
    // The id is the text after the last '/'. Unlike the datasource lookup, there is no fallback
    // when the group cannot be found.
    final String id = uriPath.substring(uriPath.lastIndexOf('/') + 1);
    return GroupInstanceFactory.getGroup(new GroupId(id)).getName();
  }
}
