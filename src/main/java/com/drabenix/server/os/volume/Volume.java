/*
 * Holds one drive's letter, serial number, native drive-type code and its letter-plus-colon
 * literal, and maps drive-type codes to fixed lowercase names. There is no constructor taking
 * values: VolumeManager.listVolumes assigns the public fields and m_literal directly, and
 * getDriveTypeLiteral passes the stored code through forDriveType.
 */
package com.drabenix.server.os.volume;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

public class Volume {

	public char m_drive;
	public int m_serialNumber;
	public int m_driveType;
	
	/**
	 * This field is package-private so that VolumeManager can set it to the drive letter followed
	 * by a colon. Both getLiteral and VolumeManager.resolve return it unchanged.
	 */
	CharArrayReference				m_literal;
	
	/** Drive types */
	public static final int DRIVE_UNKNOWN     = 0;
	public static final int DRIVE_NO_ROOT_DIR = 1;
	public static final int DRIVE_REMOVABLE   = 2;
	public static final int DRIVE_FIXED       = 3;
	public static final int DRIVE_REMOTE      = 4;
	public static final int DRIVE_CDROM       = 5;
	public static final int DRIVE_RAMDISK     = 6;
	
	/**
	 * These are shared instances, so every volume of the same type gets the same object back from
	 * forDriveType.
	 */
	private static final CharArrayReference			LITERAL_UNKNOWN
		= new CharString("unknown"); 

	private static final CharArrayReference			LITERAL_NO_ROOT_DIR = 
		new CharString("no-root-dir");
	
	private static final CharArrayReference			LITERAL_REMOVABLE = 
		new CharString("removable"); 

	private static final CharArrayReference			LITERAL_FIXED = 
		new CharString("fixed"); 

	private static final CharArrayReference			LITERAL_REMOTE = 
		new CharString("remote"); 

	private static final CharArrayReference			LITERAL_CDROM = 
		new CharString("cdrom"); 

	private static final CharArrayReference			LITERAL_RAMDISK = 
		new CharString("ramdisk"); 

	/**
	 * @return the drive literal, e.g. "C:"
	 */
	public final CharArrayReference getLiteral() {
		return m_literal;
	}
	
	public final CharArrayReference getDriveTypeLiteral() {
		return forDriveType(m_driveType);
	}
	
	public static CharArrayReference forDriveType(int driveType) {
		CharArrayReference	literal;
		
		switch (driveType) {
		case DRIVE_CDROM:
			literal = LITERAL_CDROM;
			break;

		case DRIVE_NO_ROOT_DIR:
			literal = LITERAL_NO_ROOT_DIR;
			break;

		case DRIVE_FIXED:
			literal = LITERAL_FIXED;
			break;

		case DRIVE_REMOTE:
			literal = LITERAL_REMOTE;
			break;

		case DRIVE_RAMDISK:
			literal = LITERAL_RAMDISK;
			break;
			
		case DRIVE_REMOVABLE:
			literal = LITERAL_REMOVABLE;
			break;
			
		// Any code outside 1 to 6, such as 7 or -1, falls through to the unknown literal, so
		// forDriveType never returns null.
		case DRIVE_UNKNOWN:
		default:
			literal = LITERAL_UNKNOWN;
			break;
		}
		
		return literal;
	}
}
