/*
 * Wraps a data source descriptor with its id, its adapter's class loader and two flags, forwarding
 * property access to the descriptor and handling its permissions and persistence. writeDescriptor
 * marshals the descriptor into its document in the data source collection in system mode, under an
 * exclusive document lock when updating an existing entry; on failure it notifies and closes the
 * handler, then reloads the descriptor from storage. reloadDescriptor reads the stored descriptor
 * back using the adapter class loader. Read-only instances skip both, and an instance still in
 * create state skips reloading until a write succeeds. When no id is given, it is looked up lazily
 * from the descriptor's name.
 */
package com.drabenix.server.datasources;

import com.drabenix.error.TLException;
import com.drabenix.error.server.DataSourceFileWriteException;
import com.drabenix.error.server.DataSourceLoadException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.AbstractDescriptorHandler;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.DataSourceInstanceData;
import com.drabenix.server.dataobjects.DatasourceDescriptor;
import com.drabenix.server.dataobjects.DependentCollections;
import com.drabenix.server.dataobjects.DisabledFeatures;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.server.dataobjects.Services;
import com.drabenix.server.dataobjects.Triggers;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.io.PersistantDocumentHandler;
import com.drabenix.server.lock.ExclusiveDocumentLock;
import com.drabenix.server.lock.Lock;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DataSourceNameInstanceFactory;
import com.drabenix.server.names.Id;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.Writer;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;
import org.xml.sax.ContentHandler;
import org.xml.sax.DocumentHandler;

public class DatasourceDescriptorDecorator extends AbstractDescriptorHandler {
	/**
	 * Replaced wholesale by reloadDescriptor, so objects obtained earlier from the getters may
	 * belong to the old descriptor.
	 */
	private DatasourceDescriptor m_descriptor;

	/**
	 * May be Id.NO_ID; getId then tries to resolve it from the descriptor name on each call until
	 * it succeeds.
	 */
	private Id m_datasourceId;

	private ClassLoader m_adapterClassLoader;

	private boolean m_isReadOnly = false;

	/**
	 * True only after the first constructor; while it is true, writes take no lock and reloads do
	 * nothing, and the first successful write clears it.
	 */
	private boolean m_onCreate;

	public DatasourceDescriptorDecorator(final DatasourceDescriptor descriptor,
			Id dataSourceId, final ClassLoader adapterClassLoader,
			boolean isReadOnly) {
		m_descriptor = descriptor;
		m_datasourceId = dataSourceId;
		m_adapterClassLoader = adapterClassLoader;
		m_isReadOnly = isReadOnly;
		m_onCreate = true;
	}

	public DatasourceDescriptorDecorator(final DatasourceDescriptor descriptor,
			Id dataSourceId, final ClassLoader adapterClassLoader) {

		m_descriptor = descriptor;
		m_datasourceId = dataSourceId;
		m_adapterClassLoader = adapterClassLoader;
		m_isReadOnly = false;
		m_onCreate = false;
	}

	public DatasourceDescriptorDecorator(final DatasourceDescriptor descriptor,
			final ClassLoader adapterClassLoader, boolean isReadOnly) {

		m_descriptor = descriptor;
		m_datasourceId = Id.NO_ID;
		m_adapterClassLoader = adapterClassLoader;
		m_isReadOnly = isReadOnly;
		m_onCreate = false;
	}

	/**
	 * @see com.drabenix.server.common.AbstractDescriptorHandler#getPermissions()
	 */
	@Override
	public final GrantList getPermissions() {
		return m_descriptor.getPermissions();
	}

	/**
	 * Permission changes only update the in-memory descriptor; writeDescriptor is needed to store
	 * them.
	 */
	@Override
	protected final void save(QueryRuntime runtime, final GrantList grantList) {
		m_descriptor.setPermissions(grantList);
	}

	/**
	 * @see com.drabenix.server.common.AbstractDescriptorHandler#getDefaultPermissions()
	 *      Non existing descriptors do have empty grant lists, i.e., no
	 *      permissions.
	 */
	@Override
	protected final GrantList getDefaultPermissions() {
		return new GrantList();
	}

	public void writeDescriptor(QueryRuntime runtime)
			throws DataSourceFileWriteException {
		if (m_isReadOnly) {
			return;
		}
		PersistantDocumentHandler documentHandler = null;
		Lock lock = null;
		Exception originalRuntimeException = null;
		try {
			// The outermost finally always returns to user mode, whatever fails below.
			RequestStateManager.getUserSession().enterSystemMode();
			InternalEntryId internalEntryId = new InternalEntryId();
			internalEntryId
					.setCollectionId(CollectionId.DATASOURCE_COLLECTION);
			boolean doWriteLock = false;
			// Without an id no document id is set and no lock is taken, and a decorator in create
			// state also writes unlocked; for example, one built by the second constructor with a
			// resolvable id is written under an exclusive lock.
			if (Id.NO_ID.equals(getId())) {
				doWriteLock = false;
			} else {
				internalEntryId.setDocumentId(this.getId());
				doWriteLock = (!m_onCreate);
			}
			if (doWriteLock) {
				lock = new ExclusiveDocumentLock(internalEntryId);
				lock.acquire();
			}
			try {
				documentHandler = new PersistantDocumentHandler(runtime,
						internalEntryId, doWriteLock);
				Marshaller marshaller = new Marshaller((DocumentHandler) documentHandler);
				marshaller.setMarshalAsDocument(false);
				marshaller.marshal(m_descriptor);
				// Only a successful marshal leaves create state, which enables locked writes and
				// reloads from then on.
				m_onCreate = false;
			} finally {
				// The lock is released right after marshalling, before the handler is closed in
				// the outer finally.
				if (lock != null) {
					lock.release();
					lock = null;
				}

			}
		} catch (Exception e) {
			originalRuntimeException = e;
			// Any exception from locking, the handler or the marshaller is wrapped, and the
			// original is kept for the cleanup below.
			throw new DataSourceFileWriteException(e);
		} finally {
			try {
				// The handler is told of the failure before it is closed.
				if (originalRuntimeException != null && documentHandler != null) {
					documentHandler.notifyOnError(originalRuntimeException);
				}
			} catch (TLException e) {
				assert (false) : "Failed to notify on error. Data potentially corrupted.";
				TraceLogMessage.error(e);
			}
			try {
				if (documentHandler != null) {
					documentHandler.close();
				}
			} catch (TLException e) {
				TraceLogMessage.error(e);
			} finally {
				try {
					if (originalRuntimeException != null) {
						try {
							// After a failed write the stored descriptor is read back so the
							// in-memory state matches storage; a reload failure is only logged,
							// and the write exception still propagates.
							reloadDescriptor(runtime);
						} catch (DataSourceLoadException e) {
							TraceLogMessage.error(e);
						}
					}
				} finally {
					RequestStateManager.getUserSession().returnToUserMode();
				}
			}
		}
	}

	public void reloadDescriptor(QueryRuntime runtime)
			throws DataSourceLoadException {
		if (m_isReadOnly) {
			return;
		}
		// There is nothing to read when the id is unknown or the descriptor has never been
		// written.
		if ((Id.NO_ID.equals(this.getId())) || m_onCreate) {
			return;
		}
		DataSourceFile datasourceFile = null;
		try {

			datasourceFile = CollectionInstanceFactory.getCollection(CollectionId.DATASOURCE_COLLECTION)
					.openFile(runtime, getId());
			m_descriptor = datasourceFile
					.unmarshall(ServerRuntime.getInstance(),
							DatasourceDescriptor.class, m_adapterClassLoader,
							false);

			
		} catch (Exception e) {
			throw new DataSourceLoadException(e);
		} finally {
			if (datasourceFile != null) {
				// The file is closed whether or not unmarshalling succeeded; any exception
				// surfaces as DataSourceLoadException.
				datasourceFile.close(runtime);
			}
		}
	}

	public Id getId() {
		if (Id.NO_ID.equals(m_datasourceId)) {
			try {
				// A failed name lookup leaves NO_ID, so the lookup is retried on the next call.
				m_datasourceId = DataSourceNameInstanceFactory.getInstance()
						.getName(m_descriptor.getName()).getAssociatedId();
			} catch (IdLookupException e) {
				m_datasourceId = Id.NO_ID;
			}
		}
		return m_datasourceId;

	}

	public boolean hasAssociatedCollections() {
		// True only when the dependent collections section exists and lists at least one
		// collection.
		return (m_descriptor.getDependentCollections() != null && m_descriptor
				.getDependentCollections().getCollection().length > 0);
	}

	@Override
	public Object clone() {
		return clone(m_adapterClassLoader);
	}

	public Object clone(ClassLoader runtimeClassLoader) {
		// The copy is built with the constructor that takes no read-only flag, so it is writable
		// and not in create state whatever this instance's flags are, and it carries the resolved
		// id.
		return new DatasourceDescriptorDecorator(
				(DatasourceDescriptor) m_descriptor.clone(runtimeClassLoader),
				getId(), runtimeClassLoader);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DatasourceDescriptorDecorator) {
			// Equality and hashCode depend only on the wrapped descriptor; an object that is not a
			// decorator is compared directly with the descriptor.
			return obj == this
					|| m_descriptor.equals(((DatasourceDescriptorDecorator) obj).m_descriptor);
		}
		return m_descriptor.equals(obj);
	}

	@Override
	public int hashCode() {
		return m_descriptor.hashCode();
	}

	public DependentCollections getDependentCollections() {
		return m_descriptor.getDependentCollections();
	}

	public String getDescription() {
		return m_descriptor.getDescription();
	}

	public DisabledFeatures getDisabledFeatures() {
		return m_descriptor.getDisabledFeatures();
	}

	public DataSourceInstanceData getInstanceData() {
		return m_descriptor.getInstanceData();
	}

	public String getName() {
		return m_descriptor.getName();
	}

	public Services getServices() {
		return m_descriptor.getServices();
	}

	public com.drabenix.server.dataobjects.types.DescriptorStateConstants getState() {
		return m_descriptor.getState();
	}

	public Triggers getTriggers() {
		return m_descriptor.getTriggers();
	}

	public boolean isValid() {
		return m_descriptor.isValid();
	}

	public void marshal(Writer out) throws MarshalException,
			ValidationException {
		m_descriptor.marshal(out);
	}

	public void marshal(ContentHandler handler) throws IOException,
			MarshalException,
			ValidationException {
		m_descriptor.marshal(handler);

	}

	public void setDependentCollections(DependentCollections collections) {
		m_descriptor.setDependentCollections(collections);

	}

	public void setDescription(String description) {
		m_descriptor.setDescription(description);
	}

	public void setDisabledFeatures(DisabledFeatures disabledFeatures) {
		m_descriptor.setDisabledFeatures(disabledFeatures);
	}

	public void setInstanceData(DataSourceInstanceData source) {
		m_descriptor.setInstanceData(source);
	}

	public void setName(String name) {
		m_descriptor.setName(name);
	}

	public void setServices(Services services) {
		m_descriptor.setServices(services);
	}

	public void setState(
			com.drabenix.server.dataobjects.types.DescriptorStateConstants state) {
		m_descriptor.setState(state);
	}

	public void setTriggers(Triggers triggers) {
		m_descriptor.setTriggers(triggers);
	}

	public void validate() throws ValidationException {
		m_descriptor.validate();
	}

	public boolean isReadOnly() {
		return m_isReadOnly;
	}

	public boolean isReloaded() {
		// True once the descriptor has been written, and from the start for any decorator not
		// built by the create constructor.
		return !m_onCreate;
	}

}
