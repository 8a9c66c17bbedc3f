/*
 * Packs a folder or a file into a zip beside it, and unpacks zips into a folder. zip walks the
 * source tree in sorted order and names each entry by its path relative to the folder, or to the
 * file's parent; folder entries end in /. unzip extracts each entry under the target folder and
 * refuses any entry whose normalised path would land outside it.
 */
package com.lc.ibps.base.core.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class ZipUtil {
	private ZipUtil() {
	}

	/** Zips the folder (or file) at path into path + ".zip" (entries relative to the folder); deleteSource removes it afterwards. */
	public static String zip(String path, boolean deleteSource) {
		File source = new File(path);
		if (!source.exists()) {
			throw new UncheckedIOException(new IOException("Not found: " + path));
		}
		String zipPath = path + ".zip";
		// For a single file the root is its parent, so the entry name is just the file name, e.g.
		// /tmp/a.txt gives the entry a.txt.
		Path root = source.isDirectory() ? source.toPath() : source.toPath().getParent();
		try (OutputStream out = Files.newOutputStream(new File(zipPath).toPath()); ZipOutputStream zos = new ZipOutputStream(out, StandardCharsets.UTF_8);
				Stream<Path> walk = Files.walk(source.toPath())) {
			// Sorting puts each folder before its contents and makes the entry order the same on
			// every run.
			List<Path> paths = walk.sorted().collect(Collectors.toList());
			for (Path p : paths) {
				// The root gets no entry of its own, so unzipping produces the folder's contents,
				// not the folder itself.
				if (p.equals(root)) {
					continue;
				}
				// Zip entry names use / whatever separator the operating system uses.
				String name = root.relativize(p).toString().replace(File.separatorChar, '/');
				if (Files.isDirectory(p)) {
					zos.putNextEntry(new ZipEntry(name + "/"));
				} else {
					zos.putNextEntry(new ZipEntry(name));
					Files.copy(p, zos);
				}
				zos.closeEntry();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// The source is deleted only after the streams are closed. A failed zip throws before
		// reaching this point, so the source is kept.
		if (deleteSource) {
			FileUtil.deleteDir(source);
		}
		return zipPath;
	}

	/** Unzips zipFile into targetDir (created when missing); names are read as UTF-8, else GBK. */
	public static void unzip(String zipFile, String targetDir) {
		try {
			unzip(zipFile, targetDir, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException | ZipException e) {
			// entry names not in UTF-8 (zips made on Chinese Windows)
			try {
				// Reads the zip again from the start; files written during the first attempt are
				// replaced.
				unzip(zipFile, targetDir, Charset.forName("GBK"));
			} catch (IOException e2) {
				throw new UncheckedIOException(e2);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void unzip(String zipFile, String targetDir, Charset charset) throws IOException {
		Path target = new File(targetDir).toPath().toAbsolutePath().normalize();
		try (ZipFile zip = new ZipFile(new File(zipFile), charset)) {
			Files.createDirectories(target);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				Path dest = target.resolve(entry.getName()).normalize();
				// Rejects entries such as ../x that would resolve outside the target folder.
				if (!dest.startsWith(target)) {
					throw new IOException("Bad zip entry: " + entry.getName());
				}
				if (entry.isDirectory()) {
					Files.createDirectories(dest);
					continue;
				}
				// Parent folders are created here because a zip does not have to list its folder
				// entries.
				Files.createDirectories(dest.getParent());
				try (InputStream in = zip.getInputStream(entry)) {
					Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
