/*
 * Receives streamed download chunks: data's first size bytes are valid; may throw IOException.
 */
package com.zenlavik.download;

import java.io.IOException;

public interface OnDownloaded {
	public void dataDownloaded(byte [] data, int size) throws IOException;
}
