/*
 * Keeps one Volley request queue for the whole process. The queue is built from the context passed
 * to the first getInstance call, and later calls ignore their context and reuse it.
 */
package com.android.volley;

import android.content.Context;

import com.android.volley.toolbox.Volley;

public class VolleySingleton {
	private static VolleySingleton instance;
	private final RequestQueue queue;

	private VolleySingleton(Context ctx) {
		queue = Volley.newRequestQueue(ctx);
	}

	public static synchronized VolleySingleton getInstance(Context ctx) {
		if (instance == null)
			instance = new VolleySingleton(ctx);
		return instance;
	}

	public <T> void addToRequestQueue(Request<T> request) {
		queue.add(request);
	}
}
