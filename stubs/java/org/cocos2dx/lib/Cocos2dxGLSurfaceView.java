/* Stand-in for the Cocos2d-x engine's GL view (outside code, not part of this project):
 * a GLSurfaceView that, unless given a renderer, gets one that clears the screen to black. */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private boolean mHasRenderer = false;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}

	@Override
	public void setRenderer(Renderer renderer) {
		super.setRenderer(renderer);
		mHasRenderer = true;
	}

	@Override
	protected void onAttachedToWindow() {
		// Set late, so the EGL config chooser can still be set after construction.
		if (!mHasRenderer) {
			setRenderer(new ClearRenderer());
		}
		super.onAttachedToWindow();
	}

	private static class ClearRenderer implements Renderer {
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			GLES20.glClearColor(0f, 0f, 0f, 1f);
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			GLES20.glViewport(0, 0, width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		}
	}
}
