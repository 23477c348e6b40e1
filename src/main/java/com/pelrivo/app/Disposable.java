/*
 * Declares the single dispose operation that AbstractDisposable implements.
 */
package com.pelrivo.app;

// Implemented by classes that need clean up when disposed.
public interface Disposable {
	public void dispose();
	
}
