// Stand-in for the app's API server: its Spring MVC beans (policy, handlers, URL map).
package com.bravero.webser.stub;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.mvc.SimpleControllerHandlerAdapter;

import com.bravero.webser.auth.AppData;
import com.bravero.webser.auth.AuthDAO;
import com.bravero.webser.auth.AuthService;
import com.bravero.webser.interceptor.AppSecurityPolicyInterceptor;
import com.bravero.webser.interceptor.OperationLogInterceptor;
import com.bravero.webser.web.IndexControllerPublic;

@Configuration
public class StubConfig {

	@Bean
	public StubStore stubStore() {
		return StubStore.load();
	}

	@Bean
	public AuthDAO authDAO() {
		AuthDAO dao = new AuthDAO();
		for (AppData app : stubStore().getApps())
			dao.addApp(app);
		dao.setWebClientAppKey(stubStore().getWebClientAppKey());
		return dao;
	}

	@Bean
	public AuthService authService() {
		return new AuthService();
	}

	@Bean
	public AppSecurityPolicyInterceptor appSecurityPolicyInterceptor() {
		return new AppSecurityPolicyInterceptor();
	}

	@Bean
	public IndexControllerPublic indexControllerPublic() {
		return new IndexControllerPublic();
	}

	@Bean
	public DeviceAuthServicePublic deviceAuthServicePublic() {
		return new DeviceAuthServicePublic(authDAO());
	}

	@Bean
	public RelativeAddCurrentUserPublic relativeAddCurrentUserPublic() {
		return new RelativeAddCurrentUserPublic(authDAO(), authService(), stubStore());
	}

	/** Every handler, each behind the two policy interceptors. A new endpoint is a bean and a line here. */
	@Bean
	public StubHandlerMapping handlerMapping() {
		Map<String, Object> urls = new LinkedHashMap<String, Object>();
		urls.put("/", indexControllerPublic());
		urls.put("/auth", deviceAuthServicePublic());
		urls.put("/baby/relative/add/current_user", relativeAddCurrentUserPublic());
		StubHandlerMapping mapping = new StubHandlerMapping();
		mapping.setUrlMap(urls);
		mapping.setInterceptors(appSecurityPolicyInterceptor(), new OperationLogInterceptor());
		return mapping;
	}

	@Bean
	public SimpleControllerHandlerAdapter handlerAdapter() {
		return new SimpleControllerHandlerAdapter();
	}

	@Bean
	public RcExceptionResolver rcExceptionResolver() {
		return new RcExceptionResolver();
	}
}
