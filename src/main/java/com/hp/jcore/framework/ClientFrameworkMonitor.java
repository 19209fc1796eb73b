package com.hp.jcore.framework;

import java.util.Vector;

/**
 * Told of the progress of a framework's login and component startup.
 */
public interface ClientFrameworkMonitor
{
	/**
	 * A service matching the target was found.
	 */
	public void foundMatchingService();

	/**
	 * The login ended with logonStatus.
	 */
	public void loginComplete(int logonStatus);

	/**
	 * A component's files were downloaded, or failed to.
	 */
	public void componentDownloaded(ComponentInfo info, boolean bSuccess);

	/**
	 * The ComponentInfo of the components that will be downloaded.
	 */
	public void outOfDateComponents(Vector vInfo);

	/**
	 * The ComponentInfo of the components that will be loaded.
	 */
	public void componentsUpToDate(Vector vInfo);

	/**
	 * A component was loaded, or failed to.
	 */
	public void componentLoaded(ComponentInfo info, boolean bSuccess);

	/**
	 * A component was started, or failed to.
	 */
	public void componentStarted(ComponentInfo info, boolean bSuccess);

	/**
	 * A component was shut down.
	 */
	public void componentShutdown(ComponentInfo info);
}
