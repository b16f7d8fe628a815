/*
 * Stand-in for the metaio AR SDK's GL surface view: one "GL thread" that runs queued events and,
 * while resumed, draws a frame every 40 ms by calling the activity's onDrawFrame().
 */
package com.metaio.sdk;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class MetaioSurfaceView {

	private final ScheduledExecutorService glThread = Executors
			.newSingleThreadScheduledExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable runnable) {
					Thread thread = new Thread(runnable, "GLThread");
					thread.setDaemon(true);
					return thread;
				}
			});

	private final ARELActivity renderer;

	private ScheduledFuture<?> frames = null;

	MetaioSurfaceView(ARELActivity renderer) {
		this.renderer = renderer;
	}

	public void queueEvent(Runnable event) {
		if (!glThread.isShutdown()) {
			glThread.execute(event);
		}
	}

	public synchronized void onResume() {
		if (frames == null && !glThread.isShutdown()) {
			frames = glThread.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					renderer.onDrawFrame();
				}
			}, 0, 40, TimeUnit.MILLISECONDS);
		}
	}

	public synchronized void onPause() {
		if (frames != null) {
			frames.cancel(false);
			frames = null;
		}
	}

	synchronized void release() {
		onPause();
		glThread.shutdown();
	}
}
