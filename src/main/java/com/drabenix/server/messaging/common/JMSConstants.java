package com.drabenix.server.messaging.common;

/**
 * 
 * <p>
 * This is the object class that will house the common constant values that are used in the JMS code and although they are 
 * common, they are independent of any vendor that is JMS.
 * </P>
 * 
 */
public final class JMSConstants {

	public static final String  JNDI_JMS_HANDLER_FACTORY               = "jms-handler-factory";
	
    public static final int  NT                             = 1;
    public static final int  TX                             = 2;
    
    /**
     * These are the IDs that are associated with the JMSVendors that 
     * provide the JMS Messaging functionality for TraceLog.
     */
    
    public static final int  ID_OPENJMS                      = 3;
    /**
     * These must match the integers bound at jms/JMSVendor, because JMSVendorFactory switches on
     * them.
     */
    public static final int  ID_WEBSPHERE                    = 2;
    public static final int  ID_SONIC                        = 1;
    
    /**
     * Client role values, kept distinct from each other.
     */
    public static final int     CLIENT_TYPE_PRODUCER     = 1;
	public static final int     CLIENT_TYPE_CONSUMER     = 2;
    
    /**
     * The entries in the JNDI context of where the
     * JMS properties are stored.
     */
    public static final String  JNDI_REP_SUBCTX                 = "jms";
    /**
     * The JNDI bindings must use these exact names. JMSConnectionSettings looks up host, port,
     * vendor, user name and password by them.
     */
    public static final String  JNDI_REP_JMS_HOST               = "jms/JSMBrokerHost";
    public static final String  JNDI_REP_JMS_PORT               = "jms/JMSBrokerPort";
    public static final String  JNDI_JMS_PSWD                   = "jms/Password";
    public static final String  JNDI_JMS_USERNAME               = "jms/UserName";
    public static final String  JNDI_REP_JMS_VENDOR             = "jms/JMSVendor";
    public static final String  JNDI_REP_JMS_TX_TYPE            = "jms/JMSTxType";
    public static final String  JNDI_REP_JMS_ACK_MODE           = "jms/JMSAckMode";
    public static final String  JNDI_REP_JMS_CLIENT_TYPE        = "jms/JMSClientType";
    public static final String  JNDI_REP_TOPIC                  = "jms/TopicName";
    public static final String  JNDI_MQ_QUEUE_MANAGER           = "jms/queueManager";
    public static final String  JNDI_MQ_CHANNEL                 = "jms/channel";
    public static final String  JNDI_SONIC_DOMAIN               = "jms/domain";
    public static final String  JNDI_SONIC_CONTAINER            = "jms/container";
    public static final String  JNDI_SONIC_BROKER               = "jms/broker";

	/*
	 * These are the integer representation of the Acknowledge modes for 
	 * a queue. These are local to TraceLog.
	 */
	
	public static final int     AUTO_ACKNOWLEDGE = 1;  
	/**
	 * Kept as literal values here rather than referenced from javax.jms.Session.
	 */
	public static final int     CLIENT_ACKNOWLEDGE = 2;
	public static final int     DUPS_OK_ACKNOWLEDGE = 3;
	
    /**
     * The JMSProperties that are used in JMS messaging.
     */
    
    public static final String  JMS_TRANSACTION_ID              = "a";
    /**
     * These single letters are used as message property names. Sender and receiver must use the
     * same values, so changing one breaks matching between them.
     */
    public static final String  JMS_IS_COMPLETE                 = "b";
    public static final String  JMS_TRANSACTION_STATUS          = "c";
    public static final String  TRANSACTION_STATE               = "d";
    public static final String  JMS_MESSAGE_SIZE                = "e";
    
    /*
     * These are the states that a transaction can be in
     */
    public static final int TRANSACTION_AUTOCOMMIT_TRUE   = 0;
    /**
     * Transaction states run from 0 to 3, each used as a distinct code.
     */
    public static final int TRANSACTION_USER_TRANSACTION  = 1;
    public static final int TRANSACTION_COMMIT_TRANSACTION= 2;
    public static final int TRANSACTION_BEGIN_TRANSACTION = 3;
    
    //Constants to help identify the Vendors
    public static final String SONIC_STRING     = "SonicMQ";
    /**
     * These are display strings. They are separate from the JmsVendors names that determineVendor
     * compares against.
     */
    public static final String WEBSPHERE_STRING = "Websphere";
	
	
}
