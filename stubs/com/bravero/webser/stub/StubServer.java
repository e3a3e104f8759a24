// Stand-in for the app's API server: Spring MVC on embedded Tomcat at 127.0.0.1, data in memory.
package com.bravero.webser.stub;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.TomcatURLStreamHandlerFactory;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class StubServer {

	private final Tomcat tomcat;
	private final AnnotationConfigWebApplicationContext appContext;

	private StubServer(Tomcat tomcat, AnnotationConfigWebApplicationContext appContext) {
		this.tomcat = tomcat;
		this.appContext = appContext;
	}

	/** Starts on 127.0.0.1:port; 0 takes any free port. */
	public static StubServer start(int port) {
		configureLog();
		try {
			File base = Files.createTempDirectory("btime-stub").toFile();
			Tomcat tomcat = new Tomcat();
			tomcat.setBaseDir(base.getAbsolutePath());
			// No shutdown port; await() just waits.
			tomcat.getServer().setPort(-1);
			Connector connector = new Connector();
			connector.setPort(port);
			connector.setProperty("address", "127.0.0.1");
			tomcat.setConnector(connector);

			AnnotationConfigWebApplicationContext appContext = new AnnotationConfigWebApplicationContext();
			appContext.register(StubConfig.class);
			StandardContext context = (StandardContext) tomcat.addContext("", base.getAbsolutePath());
			// These leak checks only warn on Java 9+ without --add-opens.
			context.setClearReferencesObjectStreamClassCaches(false);
			context.setClearReferencesRmiTargets(false);
			context.setClearReferencesThreadLocals(false);
			Tomcat.addServlet(context, "dispatcher", new DispatcherServlet(appContext)).setLoadOnStartup(1);
			context.addServletMappingDecoded("/", "dispatcher");
			// Each Robolectric sandbox loads its own Tomcat; the JVM takes one URL handler factory.
			TomcatURLStreamHandlerFactory.disable();
			tomcat.start();
			StubServer server = new StubServer(tomcat, appContext);
			JsonController.logger.info("stand-in API server at " + server.getBaseUrl());
			return server;
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server did not start", e);
		}
	}

	public int getPort() {
		return tomcat.getConnector().getLocalPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/** Maps one more handler, behind the same interceptors. */
	public void addHandler(String path, Object handler) {
		appContext.getBean(StubHandlerMapping.class).addHandler(path, handler);
	}

	public void stop() {
		try {
			tomcat.stop();
			tomcat.destroy();
		} catch (LifecycleException e) {
			throw new IllegalStateException(e);
		}
	}

	private static synchronized void configureLog() {
		Logger root = Logger.getRootLogger();
		if (!root.getAllAppenders().hasMoreElements())
			root.addAppender(new ConsoleAppender(new PatternLayout("%d{HH:mm:ss} %-5p %c{1} - %m%n")));
	}

	public static void main(String[] args) {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		server.tomcat.getServer().await();
	}
}
