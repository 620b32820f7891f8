/*
 * Contract for adapters that carry a file and its content type.
 */
package com.jaldelor.hookt.serverapi;

import java.io.File;

public interface IFileAdapter {
	public File getFile();
	public void setFile(final File file, final String contentType);
    public String getContentType();
}
