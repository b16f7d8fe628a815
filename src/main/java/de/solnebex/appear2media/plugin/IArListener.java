/*
 * Callbacks an Ar session sends to its host: it hands over an IArCallback on start, asks for scan
 * and download animations to be shown or hidden, reports pattern tracking by name and triggered
 * content, requests content package loads, and reports download progress in bytes and finish
 * results with a ResponseCode.
 */
package de.solnebex.appear2media.plugin;

import de.solnebex.appear2media.ResponseCode;
import de.solnebex.appear2media.content.Content;
import de.solnebex.appear2media.content.ContentPackage;

public interface IArListener {

	public void onArStarting(IArCallback callback);

	public void onRequestStartScanAnimation(String animationText);
	public void onRequestStopScanAnimation();

	public void onPatternTrackingStart(String name);
	public void onPatternTrackingEnd(String name);

	public void onContentTriggered(Content content);
	public void onRequestLoadContentPackage(String contentPackageKey);
	public void onRequestStartDownloadAnimation(String animationText);

	public void onFinishDownloadContentPackage(ResponseCode responseCode, ContentPackage contentPackage);
	public void onProgressUpdateDownloadContentPackage(Integer currentLengthInBytes, Integer totalLengthInBytes);

	public void onFinishLoadContentPackage(ResponseCode responseCode);

	public void onRequestStopDownloadAnimation();
}
