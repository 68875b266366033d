/*
 * Stand-in for plugin-x: the type of an in-app payment plug-in.
 */
package org.cocos2dx.plugin;

import java.util.Hashtable;

public interface InterfaceIAP {
	public void configDeveloperInfo(Hashtable<String, String> cpInfo);

	public void payForProduct(Hashtable<String, String> info);

	public void setDebugMode(boolean debug);

	public String getSDKVersion();

	public String getPluginVersion();
}
