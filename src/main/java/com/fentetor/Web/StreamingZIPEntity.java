package com.fentetor.Web;

import com.fentetor.Common.MemoryUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.tools.zip.ZipOutputStream;

/**
 * The zip of some files or of a directory, written while it is sent. Entries are named as
 * MemoryUtils.zipFiles and MemoryUtils.zipDirectory name them, whose code writes them.
 */
public class StreamingZIPEntity extends AbstractHttpEntity {

	private File[] mFiles;
	private File mBase;
	private String mDirectory;

	// the files, named relative to base
	public StreamingZIPEntity(File[] files, File base) {
		mFiles = files;
		mBase = base;
		setContentType("application/zip");
	}

	// the directory, named relative to itself
	public StreamingZIPEntity(String directory) {
		mDirectory = directory;
		setContentType("application/zip");
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public long getContentLength() {
		return -1;
	}

	@Override
	public InputStream getContent() throws IOException {
		throw new UnsupportedOperationException("The zip is only written to a stream");
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(outstream);
		if (mDirectory != null)
			MemoryUtils.zipDirectory(mDirectory, null, zos);
		else
			MemoryUtils.zipFiles(mFiles, mBase, zos);
		zos.finish();
		zos.flush();
	}

	@Override
	public boolean isStreaming() {
		return false;
	}
}
