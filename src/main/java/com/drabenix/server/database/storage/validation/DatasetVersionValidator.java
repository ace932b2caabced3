/*
 * Compares the dataset version in the server descriptor loaded through ServerDescriptorHandler
 * with the version in the descriptor bundled as a classpath resource. When they differ, it decides
 * whether the stored version is supported and runs the database upgrades newer than it. Supported
 * versions and upgrade constraints come from the bundled descriptor. Upgrade classes are loaded by
 * name and each one receives this object as its DatabaseUpgradeListener, so begin,
 * onProgressUpdate and end print the console progress. validate must run first so that
 * m_inJarVersion, shown by end and getUpgradeVersion, is set.
 */
package com.drabenix.server.database.storage.validation;

import com.drabenix.error.server.DatasetVersionNotSupportedException;
import com.drabenix.error.server.DatasetVersionRetrievalException;
import com.drabenix.error.server.ValidationException;
import com.drabenix.server.ServerDescriptorHandler;
import com.drabenix.server.database.upgrade.DatabaseUpgrade;
import com.drabenix.server.database.upgrade.DatabaseUpgradeListener;
import com.drabenix.server.database.upgrade.UpgradeComparator;
import com.drabenix.server.dataobjects.CompatibilityVersion;
import com.drabenix.server.dataobjects.ServerDescriptor;
import com.drabenix.server.dataobjects.SupportedVersions;
import com.drabenix.server.dataobjects.UpgradeConstraint;
import com.drabenix.util.Constants;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Checks the dataset version of the server against the version shipped in the jars
 * and runs the database upgrades that apply.
 */
public class DatasetVersionValidator implements DatasetValidator, DatabaseUpgradeListener {
    /**
     * When the bundled dataset version equals this value, the compatibility check and the upgrades
     * are skipped.
     */
    private static final String AUTOMATED_BUILD = "9999";

    private static final String SERVER_DEFAULT_IN_JARS = "/com/drabenix/server/bootstrap/defaultserver-descriptor.xml";

    private String m_inJarVersion;

    /**
     * Tracks how many plus signs have been printed for the current upgrade, so that each progress
     * update prints only the new ones.
     */
    private int m_lastProgressInterval;
    private boolean m_upgradeBegin;
    private boolean m_updateEnd;

    public void begin(String versionUprading) {
        // m_upgradeBegin is reset before the upgrade loop, so the header prints once per
        // validation run even when several upgrades call begin.
        if (!m_upgradeBegin) {
            System.out.print("    UPGRADE            [");
            System.out.print(versionUprading);
            System.out.println(']');
            m_upgradeBegin = true;
        }

        // Reset for each upgrade so the progress count starts from zero again.
        m_lastProgressInterval = 0;
    }

    public void onProgressUpdate(int filesUpgraded, int numberFiles) {
        // A new indented line starts whenever the count is a multiple of 75, including 0.
        if (filesUpgraded % 75 == 0) {
            System.out.println();
            System.out.print("    ");
        }
        // Prints one plus for each file since the last update; updates of 3 and then 7 print 3 and
        // then 4 marks.
        while (m_lastProgressInterval < filesUpgraded) {
            ++m_lastProgressInterval;
            System.out.print('+');
        }
    }

    /**
     * Are graphical popup interactions with the user permitted?
     *
     * @return   True if interactions are permitted, false if in an application for example.
     */
    public boolean areGraphicalInteractionsPermitted() {
        // Always false, because areInteractionsPermitted returns false.
        return areInteractionsPermitted() && !Constants.IS_UNIX;
    }

    /**
     * Are interactions with the user permitted?
     *
     * @return   True if interactions are permitted, false if in an application for example.
     */
    public boolean areInteractionsPermitted() {
        return false;
    }

    public void end(boolean upgradeSuccess) {
        // m_updateEnd becomes true only after the first upgrade call returns, so only an end
        // callback made during the first upgrade prints the line.
        if (!m_updateEnd) {
            System.out.print("    COMPLETE           [");
            System.out.print(m_inJarVersion);
            System.out.println(']');
        }
    }

    public String getUpgradeVersion() {
        return m_inJarVersion;
    }

    public boolean compare(String serverDatasetVersion, String machineDatasetVersion) {
        // A null server version counts as different, which sends validate into the compatibility
        // check.
        return serverDatasetVersion != null && serverDatasetVersion.equals(machineDatasetVersion);

    }

    /**
     * Compares the dataset version of the server with the one in the jars and, if they differ,
     * checks compatibility and runs the applicable upgrades.
     *
     * @throws ValidationException if a server descriptor cannot be loaded, the dataset version
     *    is not supported or an upgrade that applies cannot be loaded.
     */
    public void validate() throws ValidationException {
        ServerDescriptor server = loadServerDescriptorDefaultFromTigerLogic();
        ServerDescriptor machine = loadServerDescriptorDefaultFromJars();

        // Stored before the comparison so the upgrade listener callbacks can report the target
        // version.
        m_inJarVersion = machine.getDatasetVersion();

        if (!compare(server.getDatasetVersion(), m_inJarVersion)) {
            validateCompatibilityVersions(server, machine);
        }
    }

    private void validateCompatibilityVersions(ServerDescriptor server, ServerDescriptor machine) throws ValidationException {
        // Case 1: compatible version versus not.

        // Automated builds skip the compatibility check.
        if (!machine.getDatasetVersion().equals(AUTOMATED_BUILD)) {
            String dbVersion = server.getDatasetVersion();
            SupportedVersions sv = machine.getSupportedVersions();
            // With no supported versions, vlen is 0, the loop never runs and the version is
            // rejected as unsupported.
            int vlen = sv != null ? sv.getVersionCount() : 0;
            boolean success = false;
            String backwardsCompatVersion = null;

            assert dbVersion != null : "If we can't tell what version of the database is present, all bets are off.";
            double dbDouble = Double.parseDouble(dbVersion);

            boolean isBackward = false;
            for (int i = 0; i < vlen; i++) {
                assert sv != null : "If it was null, we couldn't have entered the loop!";
                CompatibilityVersion version = sv.getVersion(i);
                backwardsCompatVersion = version.getContent();

                double versionDouble = Double.parseDouble(backwardsCompatVersion);
                String bcv = version.getBackwardsCompatible();
                // A match is either an equal version or a lower one that is still at or above the
                // entry's backwards compatible floor. For example, a database at 2.1 matches an
                // entry of 2.3 with a floor of 2.0, and isBackward becomes true.
                if (dbDouble == versionDouble || (dbDouble < versionDouble && bcv != null && dbDouble >= Double.parseDouble(bcv))) {
                    success = true;
                    isBackward = dbDouble < versionDouble;
                    break;
                }
            }

            if (success) {
                System.out.println("-------------------------------------------------------------------------------");
                if (isBackward) {
                    System.out.print("    Running backwards compatible version ");
                    System.out.print(backwardsCompatVersion);
                } else {
                    System.out.print("    Running version ");
                    System.out.print(backwardsCompatVersion);
                }
                System.out.println('.');
                System.out.println("    Now checking for database upgrades.");
                // sv is non-null here, because success can only be set inside the loop, which
                // needs vlen > 0.
                int nupgrades = sv.getUpgradeCount();

                UpgradeConstraint[] upgrades = sv.getUpgrade();
                boolean upgraded = false;
                // Sort the upgrades from ascending order.
                Arrays.sort(upgrades, UpgradeComparator.getInstance());

                m_upgradeBegin = false;
                m_updateEnd = false;
                for (int i = 0; i < nupgrades; i++) {
                    UpgradeConstraint constraint = upgrades[i];
                    // Only upgrades strictly newer than the database version run: for a database
                    // at 2.1, constraints 2.2 and 2.3 run, but 2.1 does not.
                    if (Double.parseDouble(constraint.getVersion()) > dbDouble) {
                        System.out.println();
                        DatabaseUpgrade upgrader = getUpgrade(constraint.getClazz());

                        // A class that cannot be loaded or built has its trace printed, and the
                        // dataset version then counts as not supported, so validation fails.
                        if (upgrader != null) {
                            upgraded = true;
                            // Each upgrade receives the original database version, not the version
                            // reached by earlier upgrades, along with this object as the progress
                            // listener.
                            upgrader.upgrade(dbVersion, this);
                            m_updateEnd = true;
                        } else {
                            throw new DatasetVersionNotSupportedException(server.getDatasetVersion(), machine.getDatasetVersion());
                        }
                    }
                }
                if (!upgraded) {
                    System.out.println();
                    System.out.println("    No upgrades performed.");
                }
                System.out.println("-------------------------------------------------------------------------------");
            } else {
                // Compatibility was not achieved.
                throw new DatasetVersionNotSupportedException(server.getDatasetVersion(), machine.getDatasetVersion());
            }
        }
    }

    private static ServerDescriptor loadServerDescriptorDefaultFromTigerLogic() throws DatasetVersionRetrievalException {
        try {
            return new ServerDescriptorHandler().getServerDescriptor();
        } catch (Exception e) {
            // Any failure while reading the server descriptor is reported as a version retrieval
            // failure.
            throw new DatasetVersionRetrievalException(e);
        }
    }

    private ServerDescriptor loadServerDescriptorDefaultFromJars() throws DatasetVersionRetrievalException {
        try {
            // A missing resource gives a null stream, which makes the reader construction fail;
            // that failure is wrapped below like any other, and try-with-resources closes whatever
            // was opened.
            try (InputStream is = this.getClass().getResourceAsStream(SERVER_DEFAULT_IN_JARS);
                 InputStreamReader reader = new InputStreamReader(is)) {
                return ServerDescriptor.unmarshalServerDescriptor(reader);
            }
        } catch (Exception e) {
            throw new DatasetVersionRetrievalException(e);
        }
    }

    private static DatabaseUpgrade getUpgrade(String className) {
        DatabaseUpgrade upgrade = null;
        try {
            // Assume that the class has a default constructor...
            Class upgradeClass = Class.forName(className);

            // Needs a public no-argument constructor. Any failure, including a class that is not a
            // DatabaseUpgrade, returns null after the stack trace is printed.
            upgrade = (DatabaseUpgrade) upgradeClass.newInstance();
        } catch (Exception e) {
            // Something bad happened.
            e.printStackTrace(System.out);
        }
        return upgrade;
    }

    public String getJarDatasetVersion() throws ValidationException {
        ServerDescriptor machine = loadServerDescriptorDefaultFromJars();
        return machine.getDatasetVersion();
    }

    public String getServerDatasetVersion() throws ValidationException {
        ServerDescriptor server = loadServerDescriptorDefaultFromTigerLogic();
        return server.getDatasetVersion();
    }
}
