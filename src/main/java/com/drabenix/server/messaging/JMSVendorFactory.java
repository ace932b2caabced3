package com.drabenix.server.messaging;

import static com.drabenix.server.messaging.common.JMSConstants.ID_SONIC;
import static com.drabenix.server.messaging.common.JMSConstants.ID_WEBSPHERE;
import static com.drabenix.server.messaging.common.JMSConstants.JNDI_REP_JMS_VENDOR;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.UnableToRetrieveConfigurationFromJndiException;
import com.drabenix.error.jmsadapter.VendorInformationRetrievalException;
import com.drabenix.error.server.JmsNotInitializedException;
import com.drabenix.server.messaging.vendors.SonicVendor;
import com.drabenix.server.messaging.vendors.WebSphereVendor;

import javax.naming.NamingException;

/**
 *  This will return an instance of the JMSVendor based on
 *  the type of JMS vendor that has been specified in the JNDI
 *  context or given to it through some parameter that is 
 *  passed to it. It is a singleton.<br>
 *  This extends the JMSConnectionSettings to keep some of the settings
 *  current and the JNDI context.
 *  
 *  
 */
public class JMSVendorFactory extends JMSConnectionSettings {

	// store an reference to the singleton JMSVendorFactory.
	private static JMSVendorFactory M_INSTANCE = new JMSVendorFactory();

	/**
	 * Runs when the class loads. The superclass constructor fetches the initial context at that
	 * point.
	 */
	private JMSVendorFactory() {

	}

	public static JMSVendorFactory getInstance() {
		return JMSVendorFactory.M_INSTANCE;
	}

	public JMSVendor getVendor(VendorConnectionData data) throws TLException {
		JMSVendor result = null;

		try {
			// An OpenJMS name maps to ID_OPENJMS, which reaches the default case and throws. An
			// unrecognized name maps to Sonic instead.
			switch (determineVendor(data.getVendorName())) {

			case ID_SONIC:
				result = new SonicVendor(data);
				break;
			case ID_WEBSPHERE:
				result = new WebSphereVendor(data);
				break;
	
			default:
				throw new VendorInformationRetrievalException();
			}
		} catch (NoClassDefFoundError e) {
			// Raised when a vendor class cannot be loaded, for example when its JMS library is
			// absent.
			throw new JmsNotInitializedException();
		}

		return result;
	}

	public JMSVendor getVendor() throws TLException {
		try {
			// Reads JNDI on every call, so a changed vendor binding takes effect without a
			// restart.
			fetchNeededVariablesFromContext();
		} catch (NamingException cnfe) {
			throw new UnableToRetrieveConfigurationFromJndiException(cnfe);
		}

		return getVendorFromType(m_vendorID);
	}

	/**
	 * This will simply fetch the vendor type from the context
	 * @throws NamingException
	 */
	protected void fetchNeededVariablesFromContext() throws NamingException {
		// Overrides the superclass to read only the vendor ID. Host, port, user name and password
		// are not refreshed here.
		m_vendorID = (Integer) m_context.lookup(JNDI_REP_JMS_VENDOR);
	}




	/**
	 *  This will return an instance of the JMSVendor for use depending
	 *  on the JMS vendor that is in the context.
	 *  
	 *  @param vendorType the vendor ID from the JNDI context
	 *  @return An instance of JMSVendor depending on the vendor ID.
	 *  @throws TLException 
	 */
	private JMSVendor getVendorFromType(int vendorType) throws TLException {

		JMSVendor result = null;

		// Only the Sonic and WebSphere IDs are accepted. ID_OPENJMS (3) or any other value throws
		// VendorInformationRetrievalException.
		switch (vendorType) {

		case ID_SONIC:
			result = new SonicVendor();
			break;

		case ID_WEBSPHERE:
			result = new WebSphereVendor();
			break;

		default:
			throw new VendorInformationRetrievalException();
		}

		return result;
	}
}
