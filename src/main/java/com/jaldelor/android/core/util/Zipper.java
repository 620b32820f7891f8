/*
 * Compresses and decompresses gzip data through a 1024-byte buffer. The File overloads open the
 * streams and hand them to the stream overloads, which close both streams in a finally block once
 * copying starts.
 */
package com.jaldelor.android.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class Zipper {

	private static final int BUFFER_SIZE = 1024;
	
	public static void gzip(File in, File out) throws FileNotFoundException, IOException {
		final InputStream ins = new FileInputStream(in);
		final OutputStream os;
		try {
			// If the output cannot be opened, the input that is already open is closed before the
			// exception is rethrown.
			os = new FileOutputStream(out);
		} catch (FileNotFoundException e) {
			ins.close();
			throw e;
		}
		gzip(ins, os);
	}
	
	public static void gzip(InputStream ins, OutputStream os) throws IOException {
		final byte data[] = new byte[BUFFER_SIZE]; 
		BufferedInputStream origin = new BufferedInputStream(ins);
		GZIPOutputStream zout = new GZIPOutputStream(new BufferedOutputStream(os));
		try {
			int count;
			// read returns -1 at end of stream, and with a non-empty buffer it never returns 0, so
			// the loop ends only when the input is exhausted.
			while((count = origin.read(data)) > 0) { 
				zout.write(data, 0, count); 
			} 
		} finally {
			// Closing zout writes the gzip trailer and closes os through the buffer.
			zout.close();
			origin.close();
		}
	}
	
	public static void gunzip(File in, File out) throws FileNotFoundException, IOException {
		final InputStream ins = new FileInputStream(in);
		final OutputStream os;
		try {
			os = new FileOutputStream(out);
		} catch (FileNotFoundException e) {
			ins.close();
			throw e;
		}
		gunzip(ins, os);
	}
	
	public static void gunzip(InputStream ins, OutputStream os) throws IOException {
		final byte data[] = new byte[BUFFER_SIZE]; 
		GZIPInputStream unzipper;
		try {
			// The GZIPInputStream constructor reads the gzip header, so input that is not gzip
			// fails here with an IOException, and both streams are closed before it is rethrown.
			unzipper = new GZIPInputStream(new BufferedInputStream(ins));
		} catch (IOException e) {
			ins.close();
			os.close();
			throw e;
		}
		BufferedOutputStream out = new BufferedOutputStream(os);
		try {
			int count;
			while((count = unzipper.read(data)) > 0) { 
				out.write(data, 0, count); 
			} 
		} finally {
			out.close();
			unzipper.close();
		}
	}
}
