// Stand-in for the Cocos2d-x engine's renderer view (no renderer here): it keeps the last
// one made for getInstance() and runs each queued event at once, in place of the GL thread.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

	private static Cocos2dxGLSurfaceView instance;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		instance = this;
	}

	public static Cocos2dxGLSurfaceView getInstance() {
		return instance;
	}

	@Override
	public void queueEvent(Runnable r) {
		r.run();
	}
}
