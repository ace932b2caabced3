/*
 * Writes trace messages to the console or to a file. Logging stays off until
 * enableDiagnosticComponent picks the destination. File mode recreates the file at the given path,
 * and if creation fails it falls back to System.out and logs a warning. The method trace helpers
 * format XML-like blocks numbered by a shared synchronized counter, and log prints only when
 * logging is enabled and a stream is set.
 */
package com.drabenix.xquery.tlx;

import com.drabenix.util.io.IO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class TLXQueryLogger {
	private final String m_filepath;
	private boolean m_isConsole;
	private FileOutputStream m_currentFile;
	private PrintStream m_toConsole;
	private PrintStream m_toFile;
	private PrintStream m_logStream;
	private boolean m_isEnable;
	/**
	 * Set by createFile on IOException; the warning itself is written by
	 * enableDiagnosticComponent.
	 */
	private boolean m_filedCreatedError;
	/**
	 * Shared by entry and exit traces, so their numbers interleave in call order.
	 */
	private int m_traceEntry;
	
	public TLXQueryLogger(final String filepath) {
		m_filepath = filepath;
		m_isConsole = true; // default
		m_isEnable = false;
		m_currentFile = null;
		m_toConsole = System.out;
		m_toFile = null;
		m_logStream = null;
		m_filedCreatedError = false;
	}
	
	/**
	 * Can be called again to switch destination; a file stream created earlier is reused unless
	 * close() has cleared it.
	 */
	public final boolean enableDiagnosticComponent(boolean trace2console) {
		m_isEnable = true;
		m_isConsole = trace2console;
		m_logStream = getPrintStream();
		
		if (m_filedCreatedError) {
			log("Warning: forcing to console logging due to file log in failed on initialized.");
		}
		
		return true;
	}
	public final void close() {
		IO.close(m_currentFile);
		m_currentFile = null;
		// Clearing m_toFile makes the next file-mode enable recreate the file, erasing its
		// previous contents.
		m_toFile = null;
	}
	
	public static String getTraceClass(Object obj){
		String className = obj.getClass().getName();
		// For "a.b.Cls" this returns "Cls"; a name with no dot gives lastIndexOf -1, which returns
		// the whole name.
		return className.substring(className.lastIndexOf('.') + 1, className.length());
	}
	
	public final synchronized int getTraceEntry() {
		// Pre-increment, so the first trace is numbered 1.
		return ++m_traceEntry;
	}
	public final void traceMethodEntry(Object obj, String methodName, String context) {
		StringBuilder builder = new StringBuilder();
		
		builder.append("  <EnterMethod>\n");
		builder.append("    <Number>").append(getTraceEntry()).append("</Number>\n");
		builder.append("    <Object>").append(getTraceClass(obj)).append("</Object>\n");
		builder.append("    <Method>").append(methodName).append("</Method>\n");
		builder.append("    <Context>").append(context).append("</Context>\n");
		builder.append("  </EnterMethod>\n");
		
		log(builder.toString());
	}
	public final void traceMethodEntry(Object obj, String methodName, NodeIndex nodeIndex) {
		if (nodeIndex != null) {
			this.traceMethodEntry(obj, methodName, nodeIndex.toString());
		} else {
			// A missing node index is logged as the text "null".
			this.traceMethodEntry(obj, methodName, "null");
		}
	}
	public final void traceMethodExit(Object obj, String methodName, NodeIndex nodeIndex) {
		StringBuilder builder = new StringBuilder();
		
		builder.append("  <ExitMethod>\n");
		builder.append("    <Number>").append(getTraceEntry()).append("</Number>\n");
		builder.append("    <Object>").append(getTraceClass(obj)).append("</Object>\n");
		builder.append("    <Method>").append(methodName).append("</Method>\n");
		builder.append(nodeIndex != null ? "    <NodeId>" + nodeIndex + "</NodeId>\n" : "    <NodeId>null</NodeId>\n");
		builder.append("  </ExitMethod>\n");
		
		log(builder.toString());
	}

	public synchronized void log(String message) {
		// Messages are dropped silently while logging is disabled.
		if (m_isEnable && (m_logStream != null)) {
			m_logStream.println(message);
		}		
	}
	public final boolean isEnabled() {
		return m_isEnable;
	}
	
	private PrintStream getPrintStream() {
		PrintStream stream;
		
		if (m_isConsole) {
			stream = m_toConsole;
		}
		else {
			if (m_toFile == null) {
				m_currentFile = createFile(m_filepath);
				// Auto-flush is on so each println reaches the file; on a creation failure the
				// console is used instead.
				m_toFile = (m_currentFile != null) ? new PrintStream(m_currentFile, true) : m_toConsole; 
			}
			
			stream = m_toFile;
		}
		
		return stream;
	}
	
	private FileOutputStream createFile(String filepath) {
		try {
			File file = new File(filepath);
			
			// An existing file is deleted so each run starts from an empty log.
			if (file.exists()) {
				file.delete();
			}
			
			file.createNewFile();
			return new FileOutputStream(file);
		} catch (IOException e) {
			m_filedCreatedError = true;
			return null;
		}
	}
}
