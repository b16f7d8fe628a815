/*
 * Commands an Ar session accepts: load a content package by key and source, pause, resume, report
 * State, toggle the torch.
 */
package de.solnebex.appear2media.plugin;

public interface IArCallback {

	// Current State of Ar
	public enum State {
		NOT_STARTED, UPDATING, READY, ERROR
	}

	public void loadContentPackage(String contentPackageKey, String sourceKey);

	public void pauseAr();

	public void resumeAr();

	public State getArState();

	public void startTorch();
	
	public void stopTorch();

}
