/*
 * Render loop: while the volatile run flag is set, it locks the surface canvas, lets the Panel
 * draw, and posts the frame. Set the flag true before start() and false to end the loop.
 */
package tw.com.brarario.app.taiwan_go.map;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Redraws the Panel into its surface for as long as it runs. Drawing holds the SurfaceHolder's
 * lock, which Panel also takes when it moves its offsets.
 */
public class CanvasThread extends Thread {
	private SurfaceHolder mSurfaceHolder;
	private Panel mPanel;
	private volatile boolean mRun = false;

	public CanvasThread(SurfaceHolder surfaceHolder, Panel panel) {
		mSurfaceHolder = surfaceHolder;
		mPanel = panel;
	}

	public SurfaceHolder getSurfaceHolder() {
		return mSurfaceHolder;
	}

	public void setRunning(boolean run) {
		mRun = run;
	}

	@Override
	public void run() {
		Canvas c;
		while (mRun) {
			c = null;
			try {
				c = mSurfaceHolder.lockCanvas(null);
				// lockCanvas gives null while the surface is not ready
				if (c != null) {
					synchronized (mSurfaceHolder) {
						mPanel.onDraw(c);
					}
				}
			} finally {
				// Only a canvas that was locked is posted, and doing it in finally keeps the
				// surface unlocked even if onDraw throws.
				if (c != null) {
					mSurfaceHolder.unlockCanvasAndPost(c);
				}
			}
		}
	}
}
