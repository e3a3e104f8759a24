// Stand-in for the app's API server: its media files ("/media/<name>", from the media folder beside StubStore), with byte ranges as players ask.
package com.bravero.webser.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class MediaFileControllerPublic implements Controller {

	private static final Logger logger = Logger.getLogger("com.bravero.webser.stub");
	private static final Pattern NAME = Pattern.compile("/media/([A-Za-z0-9_.-]+)");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Matcher name = NAME.matcher(request.getRequestURI());
		byte[] file = name.matches() ? read(name.group(1)) : null;
		if (file == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return null;
		}
		int start = 0;
		int end = file.length - 1;
		String range = request.getHeader("Range");
		Matcher bytes = range == null ? null : RANGE.matcher(range);
		if (bytes != null && bytes.matches()) {
			start = Integer.parseInt(bytes.group(1));
			if (!bytes.group(2).isEmpty()) {
				end = Math.min(end, Integer.parseInt(bytes.group(2)));
			}
			if (start >= file.length || start > end) {
				response.setHeader("Content-Range", "bytes */" + file.length);
				response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
				return null;
			}
			response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
			response.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
		}
		logger.info("media " + name.group(1) + " bytes " + start + "-" + end);
		response.setHeader("Accept-Ranges", "bytes");
		response.setContentType(name.group(1).endsWith(".wav") ? "audio/wav" : "video/mp4");
		response.setContentLength(end - start + 1);
		response.getOutputStream().write(file, start, end - start + 1);
		return null;
	}

	private static byte[] read(String name) throws IOException {
		try (InputStream in = MediaFileControllerPublic.class.getResourceAsStream("/com/bravero/webser/stub/media/" + name)) {
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}
}
