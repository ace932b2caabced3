/*
 * Locates and parses the replication configuration file at construction time, so a constructed
 * loader holds whatever descriptor the parse produced, and the recovery role is read from it. The
 * file sits in a config subdirectory under the directory of the xdms_dir path alias.
 */
package com.drabenix.server.replication.configuration;

import com.drabenix.error.jmsadapter.ReplicationConfigurationDataRetrievalException;
import com.drabenix.error.jmsadapter.ReplicationConfigurationNotWellFormedException;
import com.drabenix.error.jmsadapter.RetrievePublisherDatasourceException;
import com.drabenix.error.jmsadapter.RetrieveReplicationConfigurationException;
import com.drabenix.server.dataobjects.ReplicationConfigurationData;
import com.drabenix.server.dataobjects.types.RecoveryRole;
import com.drabenix.server.names.PathAliasNameInstanceFactory;
import com.drabenix.server.pathalias.PathAliasInstanceFactory;
import com.drabenix.util.io.IO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class ReplicationConfigurationDataLoader {

    private File m_configurationFile;
    private ReplicationConfigurationData m_replicationConfigurationDescriptor;

    private static final String CONFIGURATION_FILE_NAME = "replication_configuration.xml";
    private static final String CONFIGURATION_DIRECTORY = "config";

    public ReplicationConfigurationDataLoader() throws ReplicationConfigurationDataRetrievalException {
            initializeDescriptor();
    }

    public RecoveryRole getReplicationRole() {
        return m_replicationConfigurationDescriptor.getRole();
    }

    private void initializeDescriptor() throws ReplicationConfigurationDataRetrievalException {
        try {
            // Both factory instances are obtained before the static alias and name lookups below;
            // the returned objects are not kept.
            PathAliasInstanceFactory.getInstance();
            PathAliasNameInstanceFactory.getInstance();
            com.drabenix.server.pathalias.PathAlias pa = PathAliasInstanceFactory.getPathAlias(PathAliasNameInstanceFactory.getName("xdms_dir"));

            String path = pa.getPath();
            // Joins with '/' regardless of platform, giving for example
            // <xdms_dir>/config/replication_configuration.xml.
            m_configurationFile = new File(path + '/' + CONFIGURATION_DIRECTORY + '/' + CONFIGURATION_FILE_NAME);

            loadDescriptor();

        } catch (Exception e) {
            throw new RetrieveReplicationConfigurationException(e);
        }
    }

    private void loadDescriptor() throws ReplicationConfigurationDataRetrievalException {
        BufferedReader reader = null;

        try {
            if (m_configurationFile != null && m_configurationFile.exists()) {
                reader = new BufferedReader(new FileReader(m_configurationFile));
                m_replicationConfigurationDescriptor = ReplicationConfigurationData.unmarshalReplicationConfigurationData(reader);
            } else {
                // A missing file is thrown here but caught just below, so it too is reported as a
                // not-well-formed configuration.
                throw new RetrievePublisherDatasourceException();
            }
        } catch (Exception e) {
            ReplicationConfigurationNotWellFormedException ex = new ReplicationConfigurationNotWellFormedException(e);
            ex.setArguments(e.getMessage());
            throw ex;
        } finally {
            // The reader is released whether parsing succeeded or failed; it is still null when
            // the file was absent.
            IO.close(reader);
        }

    }
}
