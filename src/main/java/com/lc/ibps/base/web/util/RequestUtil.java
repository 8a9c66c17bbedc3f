package com.lc.ibps.base.web.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;

public final class RequestUtil {
	private RequestUtil() {
	}

	/**
	 * Streams the file as an attachment named fileName and closes the response stream, so whatever the
	 * handler returns afterwards is not written into the download.
	 */
	public static void downLoadFile(HttpServletRequest request, HttpServletResponse response, String path, String fileName) throws IOException {
		File file = new File(path);
		// Checked before any header is set, so a missing file or a directory can still get an
		// error response.
		if (!file.isFile()) {
			throw new FileNotFoundException(path);
		}
		response.setContentType("application/octet-stream");
		// The name is encoded as UTF-8 so non-ASCII file names survive.
		response.setHeader(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename(fileName, StandardCharsets.UTF_8).build().toString());
		// The length comes from the file, so the client knows when the download is complete.
		response.setContentLengthLong(file.length());
		try (OutputStream out = response.getOutputStream()) {
			Files.copy(file.toPath(), out);
			out.flush();
		}
	}
}
