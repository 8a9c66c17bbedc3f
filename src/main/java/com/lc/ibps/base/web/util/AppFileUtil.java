package com.lc.ibps.base.web.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.springframework.web.multipart.MultipartFile;

import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.base.core.util.ZipUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;

/** Files of the program live under <java.io.tmpdir>/bpm-provider. */
public final class AppFileUtil {
	public static final String TEMP_PATH = "temp";
	/**
	 * Resolved once, when the class loads.
	 */
	private static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "bpm-provider");

	private AppFileUtil() {
	}

	/** Absolute path of path (e.g. "/temp") under the program's folder. */
	public static String getRealPath(String path) {
		// A null path gives the folder itself.
		return path == null ? ROOT.getAbsolutePath() : new File(ROOT, path).getAbsolutePath();
	}

	/** Unzips the upload into a new folder under the temp folder and returns that folder's path. */
	public static String unZipFile(MultipartFile file) {
		// A new id per call keeps concurrent unzips in separate folders.
		File dir = new File(getRealPath(TEMP_PATH), "unzip_" + UniqueIdUtil.getId());
		// The zip sits beside the folder, not inside it, so it is not part of the result.
		File zip = new File(dir.getPath() + ".zip");
		try {
			Files.createDirectories(dir.toPath());
			try (InputStream in = file.getInputStream()) {
				Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			ZipUtil.unzip(zip.getPath(), dir.getPath());
			return dir.getAbsolutePath();
		} catch (IOException e) {
			// On failure the half-filled folder is removed before rethrowing.
			FileUtil.deleteDir(dir);
			throw new UncheckedIOException(e);
		} catch (RuntimeException e) {
			FileUtil.deleteDir(dir);
			throw e;
		} finally {
			// The zip is deleted whether or not unzipping succeeded.
			FileUtil.deleteFile(zip.getPath());
		}
	}
}
