// Stand-in for the app's API server: the ad images (/adscreen/img/NAME), drawn in the colour its data names.
package com.bravero.webser.web;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

import com.bravero.webser.stub.StubStore;

/**
 * A 1280 x 720 PNG: the ad's colour with a white band where the ad is tapped. 404 for an image
 * the data does not name.
 */
public class AdScreenImageControllerPublic implements Controller {

	private static final Logger logger = Logger.getLogger("com.bravero.webser.stub");

	private final StubStore store;

	public AdScreenImageControllerPublic(StubStore store) {
		this.store = store;
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		logger.info("policy ok " + request.getRequestURI() + " handler=" + getClass().getName());
		String uri = request.getRequestURI();
		String color = store.getAdImageColor(uri.substring(uri.lastIndexOf('/') + 1));
		if (color == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return null;
		}
		BufferedImage image = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.decode(color));
		g.fillRect(0, 0, 1280, 720);
		g.setColor(Color.WHITE);
		g.fillRect(128, 504, 1024, 144);
		g.dispose();
		response.setContentType("image/png");
		ImageIO.write(image, "png", response.getOutputStream());
		return null;
	}
}
