/*
 * Starts the application and passes it to GameHelper once at process start.
 */
package com.bravitia.sobvn;

import android.app.Application;

import com.torratra.lib.GameHelper;

public class GameApplication extends Application {

	@Override
	public void onCreate() {
	    super.onCreate();
	    GameHelper.onAppCreate(this);
	}
	
}
