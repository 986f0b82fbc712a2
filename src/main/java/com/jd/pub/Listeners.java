/*
 * Groups callback interfaces, each extending EventListener, for entry text by index, named
 * entries, progress with completion, and a boolean result.
 */
package com.jd.pub;

import java.util.EventListener;

public class Listeners {
	public interface EntryListener extends EventListener {
		void onEntry(int index, String text);
	}

	public interface NamedEntryListener extends EventListener {
		void onNamedEntry(int index, String text);
	}

	public interface ProgressListener extends EventListener {
		void onComplete();

		void onProgress(int progress);
	}

	public interface ResultListener extends EventListener {
		void onResult(boolean result);
	}

}
