/*
 * Stand-in for the SonicMQ client's topic connection type (no registry serves SonicMQ).
 */
package progress.message.jclient;

public interface TopicConnection extends javax.jms.TopicConnection {
}
