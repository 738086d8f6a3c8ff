/*
 * Stand-in for org.videolan.vlc.LibVlcException, thrown by the native renderer (LibVLC) when it
 * cannot start.
 */
package org.videolan.vlc;

public class LibVlcException extends Exception {
	private static final long serialVersionUID = 1L;

	public LibVlcException(String message) {
		super(message);
	}
}
