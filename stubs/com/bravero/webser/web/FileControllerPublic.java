// Stand-in for the app's API server: its file farm (/files/[s|q<size>/]<fid>_<secret><ext>), pictures drawn, media from the media folder.
package com.bravero.webser.web;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

import com.bravero.webser.stub.StubStore;

/**
 * An uploaded file is its bytes, at any size. A media file in its own extension is its bytes
 * (served as /media/NAME serves them, ranges included). A picture, a video's picture (its
 * thumbnail extension) and any sized copy (s: longer side, q: square) is a PNG in the file's
 * colour with a white disc, at the file's proportions.
 * 404 for an unknown file or a wrong secret.
 */
public class FileControllerPublic implements Controller {

	private static final Logger logger = Logger.getLogger("com.bravero.webser.stub");
	private static final Pattern PATH = Pattern.compile("/files(?:/([sq])(\\d+))?/(\\d+)_([A-Za-z0-9]+)(\\.[a-z0-9]+)");

	private final StubStore store;

	public FileControllerPublic(StubStore store) {
		this.store = store;
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Matcher path = PATH.matcher(request.getRequestURI());
		StubStore.StoredFile file = path.matches() ? store.getFile(Long.parseLong(path.group(3))) : null;
		if (file == null || !file.secret.equals(path.group(4))) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return null;
		}
		if (file.bytes != null) {
			// an uploaded file: its own bytes at any size
			logger.info("file " + request.getRequestURI() + " uploaded, " + file.bytes.length + " bytes");
			response.setContentType(contentType(file.ext));
			response.setContentLength(file.bytes.length);
			response.getOutputStream().write(file.bytes);
			return null;
		}
		if (path.group(1) == null && file.media != null && file.media.endsWith(path.group(5))) {
			request.getRequestDispatcher("/media/" + file.media).forward(request, response);
			return null;
		}
		if (file.color == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return null;
		}
		int width = file.width;
		int height = file.height;
		if (path.group(1) != null) {
			int size = Integer.parseInt(path.group(2));
			if (path.group(1).equals("q")) {
				width = size;
				height = size;
			} else if (width >= height) {
				height = Math.max(1, height * size / width);
				width = size;
			} else {
				width = Math.max(1, width * size / height);
				height = size;
			}
		}
		logger.info("file " + request.getRequestURI() + " picture " + width + "x" + height);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.decode(file.color));
		g.fillRect(0, 0, width, height);
		int disc = Math.min(width, height) / 2;
		g.setColor(Color.WHITE);
		g.fillOval((width - disc) / 2, (height - disc) / 2, disc, disc);
		g.dispose();
		response.setContentType("image/png");
		ImageIO.write(image, "png", response.getOutputStream());
		return null;
	}

	private static String contentType(String ext) {
		if (".png".equals(ext))
			return "image/png";
		if (".jpg".equals(ext) || ".jpeg".equals(ext))
			return "image/jpeg";
		if (".gif".equals(ext))
			return "image/gif";
		if (".mp4".equals(ext))
			return "video/mp4";
		return "application/octet-stream";
	}
}
