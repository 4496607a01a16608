// Stand-in for the TinyLine utility library's GZIPInputStream, which no package registry serves.
// It hands the work on to the JDK's own gzip reader; Utilities.unzip calls only the constructor,
// read(byte[]) and close().
package com.tinyline.util;

import java.io.IOException;
import java.io.InputStream;

public class GZIPInputStream extends java.util.zip.GZIPInputStream {
	public GZIPInputStream(InputStream in) throws IOException {
		super(in);
	}
}
