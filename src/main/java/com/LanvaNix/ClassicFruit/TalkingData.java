/*
 * Declares one public string constant, APP_ID.
 */
package com.LanvaNix.ClassicFruit;

public class TalkingData {
	public final static String APP_ID = "YOUR_TALKINGDATA_APP_ID";
}
