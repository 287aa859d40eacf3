// Stand-in for the Cocos2d-x engine's activity (the engine is not part of this project):
// only what the game calls. It shows the view that onCreateView() makes.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No renderer is set on the view, unlike the engine's activity.
		setContentView(onCreateView());
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}
}
