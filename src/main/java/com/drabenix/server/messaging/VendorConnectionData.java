/*
 * Carries one set of JMS vendor connection settings, which the vendor factory uses to pick and
 * build a vendor. Each field is private and assigned only in the constructor, so its value is read
 * back through the getters.
 */
package com.drabenix.server.messaging;

public class VendorConnectionData {
	private String m_userName;
	private String m_password;
	private String m_host;
	private int     m_port;
	private String m_vendorName;
	private String m_queueManager;
	private String m_channel;
	
	
	
	
	/**
	 * The vendor name comes first here, unlike the field order.
	 */
	public VendorConnectionData(String vendorName, String host, int port, String userName,
			String password, String queueManager, String channel) {
		
		m_host=host;
		m_port=port;
		m_userName=userName;
		m_password=password;
		m_vendorName=vendorName;
		m_queueManager=queueManager;
		m_channel=channel;
	}
	public String getUserName() {
		return m_userName;
	}
	public String getPassword() {
		return m_password;
	}
	public String getHost() {
		return m_host;
	}
	public int getPort() {
		return m_port;
	}
	public String getVendorName() {
		return m_vendorName;
	}
	public String getQueueManager() {
		return m_queueManager;
	}
	public String getChannel() {
		return m_channel;
	}
	
	
	
	
	
	
	
	
	

}
