/*
 * Keeps a lazily created list of DisposeCallback objects registered through addDisposeCallback. On
 * dispose, runs them in the order they were added, then clears and drops the list.
 */
package com.pelrivo.app;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDisposable implements Disposable {
	public interface DisposeCallback {
		public void onDispose();
	}
	
	List<DisposeCallback> disposeCallbacks;
	
	public synchronized void addDisposeCallback(DisposeCallback onDisposeCallback) {
		if(disposeCallbacks == null) {
			disposeCallbacks = new ArrayList<>();
		}
		synchronized(disposeCallbacks) {
			disposeCallbacks.add(onDisposeCallback);	
		}
	}
	
	public synchronized void dispose() {
	
		if(disposeCallbacks != null) {
			synchronized(disposeCallbacks) {
				for(DisposeCallback onDisposeCallback : disposeCallbacks) {
					onDisposeCallback.onDispose();
				}
				disposeCallbacks.clear();
			}
		}
		// Nulling the list makes a second dispose do nothing and lets a later addDisposeCallback start a
		// fresh list.
		disposeCallbacks = null;	
	}

}
