// Stand-in for the app's API server: file uploads (/file/upload and the block upload /file/block/upload/...).
package com.bravero.webser.stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.exception.RcException;
import com.bravero.webser.file.api.FileData;
import com.bravero.webser.file.api.FileDataRes;
import com.bravero.webser.file.api.FileType;

/**
 * Uploads of a signed-in user, kept in StubStore and served by the file farm.
 * /file/upload: the multipart part "file" in one request (params type, duration). The block
 * upload: /file/block/upload/start opens a file (its fid and secret); /file/block/upload (fid,
 * secret, index) takes one block as the part "file"; /file/block/upload/end (fid, secret, cancel,
 * count, ext) joins blocks 0..count-1, or with cancel drops them. Each answers the file data (the
 * block itself only rc).
 */
public class FileService extends JsonController {

	static final int RC_NO_FILE = 6002;
	static final int RC_MISSING_BLOCK = 6003;
	static final int RC_NOT_UPLOADING = 6004;
	/** The farm uploads go to. */
	private static final int FARM = 1;

	/** A block upload in progress. */
	private static class Pending {
		StubStore.StoredFile file;
		Integer duration;
		final TreeMap<Integer, byte[]> blocks = new TreeMap<Integer, byte[]>();
	}

	private final StubStore store;
	private final Map<Long, Pending> pending = new HashMap<Long, Pending>();

	public FileService(StubStore store) {
		this.store = store;
	}

	@Override
	protected CommonRes handle(HttpServletRequest request) {
		String path = request.getRequestURI();
		Integer duration = intParam(request, "duration");
		if (path.equals("/file/upload")) {
			Part part = readFilePart(request);
			return answer(store.addFile(part.bytes, extOf(part.filename), 0, 0), duration);
		}
		if (path.equals("/file/block/upload/start")) {
			synchronized (pending) {
				Pending upload = new Pending();
				upload.file = store.addFile(null, null, 0, 0);
				upload.duration = duration;
				pending.put(upload.file.fid, upload);
				FileDataRes res = new FileDataRes();
				res.setFileData(fileData(upload.file, null));
				return res;
			}
		}
		Pending upload = pendingOf(request);
		if (path.equals("/file/block/upload")) {
			byte[] bytes = readFilePart(request).bytes;
			synchronized (pending) {
				upload.blocks.put(Integer.parseInt(request.getParameter("index")), bytes);
			}
			return new CommonRes();
		}
		// /file/block/upload/end
		synchronized (pending) {
			pending.remove(upload.file.fid);
		}
		if (Boolean.parseBoolean(request.getParameter("cancel")))
			return new CommonRes();
		int count = Integer.parseInt(request.getParameter("count"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < count; i++) {
			byte[] block = upload.blocks.get(i);
			if (block == null)
				throw new RcException(RC_MISSING_BLOCK);
			out.write(block, 0, block.length);
		}
		StubStore.StoredFile file = upload.file;
		synchronized (store) {
			file.bytes = out.toByteArray();
			file.ext = request.getParameter("ext");
		}
		logger.info("file " + file.fid + " joined from " + count + " blocks, " + file.bytes.length + " bytes");
		return answer(file, upload.duration);
	}

	private Pending pendingOf(HttpServletRequest request) {
		String fid = request.getParameter("fid");
		synchronized (pending) {
			Pending upload = fid == null ? null : pending.get(Long.valueOf(fid));
			if (upload == null || !upload.file.secret.equals(request.getParameter("secret")))
				throw new RcException(RC_NOT_UPLOADING);
			return upload;
		}
	}

	/** Reads a picture's size and answers the file's data. */
	private FileDataRes answer(StubStore.StoredFile file, Integer duration) {
		synchronized (store) {
			try {
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(file.bytes));
				if (image != null) {
					file.width = image.getWidth();
					file.height = image.getHeight();
				}
			} catch (IOException e) {
				// not a picture
			}
		}
		FileDataRes res = new FileDataRes();
		res.setFileData(fileData(file, duration));
		return res;
	}

	private FileData fileData(StubStore.StoredFile file, Integer duration) {
		FileData data = new FileData();
		data.setFid(file.fid);
		data.setSecret(file.secret);
		data.setFarm(FARM);
		if (file.bytes != null) {
			data.setFileType(fileTypeOf(file.ext));
			data.setSize((long) file.bytes.length);
			if (file.width > 0) {
				data.setWidth(file.width);
				data.setHeight(file.height);
			}
			data.setDuration(duration);
		}
		return data;
	}

	/** The file type of the configuration with this extension (".jpg"), or null. */
	private Integer fileTypeOf(String ext) {
		if (ext != null) {
			for (FileType type : store.getFileConfig().getFileTypeList()) {
				if (ext.equalsIgnoreCase(type.getExt()))
					return type.getFileType();
			}
		}
		return null;
	}

	private static String extOf(String filename) {
		int dot = filename == null ? -1 : filename.lastIndexOf('.');
		return dot < 0 ? null : filename.substring(dot).toLowerCase();
	}

	private static Integer intParam(HttpServletRequest request, String name) {
		String value = request.getParameter(name);
		return value == null ? null : Integer.valueOf(value);
	}

	/** A part of a multipart/form-data body: its file name and bytes. */
	private static class Part {
		String filename;
		byte[] bytes;
	}

	/** The part named "file" of the request's multipart body; RC_NO_FILE without one. */
	private static Part readFilePart(HttpServletRequest request) {
		String type = request.getContentType();
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0)
			throw new RcException(RC_NO_FILE);
		String boundary = type.substring(at + "boundary=".length()).replace("\"", "").split(";")[0].trim();
		byte[] body;
		try (InputStream in = request.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			body = out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headerStart = start + delimiter.length + 2;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
			if (headerEnd < 0)
				break;
			String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headerEnd + 4);
			if (next < 0)
				break;
			if (headers.contains("name=\"file\"")) {
				Part part = new Part();
				int f = headers.indexOf("filename=\"");
				if (f >= 0)
					part.filename = headers.substring(f + 10, headers.indexOf('"', f + 10));
				part.bytes = new byte[next - (headerEnd + 4)];
				System.arraycopy(body, headerEnd + 4, part.bytes, 0, part.bytes.length);
				return part;
			}
			start = next + 2;
		}
		throw new RcException(RC_NO_FILE);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}
}
