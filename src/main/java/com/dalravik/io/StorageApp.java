/*
 * Application subclass exposing the external storage directory path with a trailing slash,
 * computed once at class load.
 */
package com.dalravik.io;

import android.app.Application;
import android.os.Environment;

public final class StorageApp extends Application {

	public static final String storageRoot = Environment
			.getExternalStorageDirectory().getPath() + "/";

}
