package fr.cysania.thd.sonyengine;

/**
 * Little lines to hold some constants
 *
 */
public class Constants {
	/**
	 * Version of the WS
	 */
	public static final String VERSION = "01.01";
}
