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
import com.bravero.webser.web.AdScreenImageControllerPublic;
import com.bravero.webser.web.FileControllerPublic;
import com.bravero.webser.web.IndexControllerPublic;
import com.bravero.webser.web.MediaFileControllerPublic;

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
	public MediaFileControllerPublic mediaFileControllerPublic() {
		return new MediaFileControllerPublic();
	}

	@Bean
	public DeviceAuthServicePublic deviceAuthServicePublic() {
		return new DeviceAuthServicePublic(authDAO());
	}

	@Bean
	public RelativeAddCurrentUserPublic relativeAddCurrentUserPublic() {
		return new RelativeAddCurrentUserPublic(authDAO(), authService(), stubStore());
	}

	@Bean
	public IdentificationServicePublic identificationServicePublic() {
		return new IdentificationServicePublic(authDAO(), authService(), stubStore());
	}

	@Bean
	public IdentificationService identificationService() {
		return new IdentificationService(authService(), stubStore());
	}

	@Bean
	public UserServicePublic userServicePublic() {
		return new UserServicePublic(authDAO(), authService(), stubStore());
	}

	@Bean
	public UserService userService() {
		return new UserService(authDAO(), authService(), stubStore());
	}

	@Bean
	public GrowthVaccineStore growthVaccineStore() {
		return new GrowthVaccineStore(stubStore());
	}

	@Bean
	public GrowthService growthService() {
		return new GrowthService(authService(), growthVaccineStore());
	}

	@Bean
	public VaccineService vaccineService() {
		return new VaccineService(authService(), growthVaccineStore());
	}

	@Bean
	public BabyService babyService() {
		return new BabyService(authService(), stubStore());
	}

	@Bean
	public BabyFamilyService babyFamilyService() {
		return new BabyFamilyService(authService(), stubStore());
	}

	@Bean
	public CommonsServicePublic commonsServicePublic() {
		return new CommonsServicePublic(authService(), stubStore());
	}

	@Bean
	public AdScreenServicePublic adScreenServicePublic() {
		return new AdScreenServicePublic(stubStore());
	}

	@Bean
	public FileServicePublic fileServicePublic() {
		return new FileServicePublic(stubStore());
	}

	@Bean
	public FileControllerPublic fileControllerPublic() {
		return new FileControllerPublic(stubStore());
	}

	@Bean
	public AdScreenImageControllerPublic adScreenImageControllerPublic() {
		return new AdScreenImageControllerPublic(stubStore());
	}

	@Bean
	public RemindService remindService() {
		return new RemindService(authService(), stubStore());
	}

	@Bean
	public FileService fileService() {
		return new FileService(stubStore());
	}

	@Bean
	public ActivityStore activityStore() {
		return new ActivityStore(stubStore());
	}

	@Bean
	public ActivityService activityService() {
		return new ActivityService(authService(), activityStore());
	}

	/** Every handler, each behind the two policy interceptors. A new endpoint is a bean and a line here. */
	@Bean
	public StubHandlerMapping handlerMapping() {
		Map<String, Object> urls = new LinkedHashMap<String, Object>();
		urls.put("/", indexControllerPublic());
		urls.put("/media/*", mediaFileControllerPublic());
		urls.put("/auth", deviceAuthServicePublic());
		urls.put("/baby/relative/add/current_user", relativeAddCurrentUserPublic());
		urls.put("/identification/phone/validate", identificationServicePublic());
		urls.put("/identification/phone/cert/code/send", identificationServicePublic());
		urls.put("/identification/phone/cert/code/check", identificationServicePublic());
		urls.put("/identification/phone/cert/code/login", identificationServicePublic());
		urls.put("/identification/phone/pwdreset/login", identificationServicePublic());
		urls.put("/identification/phone/rebind", identificationService());
		urls.put("/identification/email/rebind", identificationService());
		urls.put("/user/reg", userServicePublic());
		urls.put("/user/pwd/reset", userServicePublic());
		urls.put("/user/profile/get", userService());
		urls.put("/user/profile/update", userService());
		urls.put("/user/password/change", userService());
		urls.put("/user/has/pwd", userService());
		urls.put("/user/verify", userService());
		urls.put("/user/logout", userService());
		urls.put("/user/logout/all/devices", userService());
		urls.put("/user/unbind/phone", userService());
		urls.put("/user/unbind/email", userService());
		urls.put("/user/sns/list/get", userService());
		urls.put("/baby/info/get", babyService());
		urls.put("/baby/new", babyFamilyService());
		urls.put("/baby/list/get", babyFamilyService());
		urls.put("/baby/info/update", babyFamilyService());
		urls.put("/baby/invitation/code/reset", babyFamilyService());
		urls.put("/baby/relative/list/get", babyFamilyService());
		urls.put("/baby/relative/add", babyFamilyService());
		urls.put("/baby/relative/remove", babyFamilyService());
		urls.put("/baby/relative/info/update", babyFamilyService());
		urls.put("/baby/relative/recommend/get", babyFamilyService());
		urls.put("/baby/relative/recommend/clean", babyFamilyService());
		urls.put("/baby/visit", babyFamilyService());
		urls.put("/growth/get", growthService());
		urls.put("/growth/add", growthService());
		urls.put("/growth/update", growthService());
		urls.put("/growth/delete", growthService());
		urls.put("/vaccine/baby/data/get", vaccineService());
		urls.put("/vaccine/baby/item/add", vaccineService());
		urls.put("/vaccine/baby/item/update", vaccineService());
		urls.put("/vaccine/baby/item/remove", vaccineService());
		urls.put("/commons/feedback", commonsServicePublic());
		urls.put("/commons/app/update", commonsServicePublic());
		urls.put("/commons/client/config/get", commonsServicePublic());
		urls.put("/commons/recommend/report", commonsServicePublic());
		urls.put("/adscreen/item/get", adScreenServicePublic());
		urls.put("/adscreen/item/visit", adScreenServicePublic());
		urls.put("/adscreen/img/*", adScreenImageControllerPublic());
		urls.put("/file/config/get", fileServicePublic());
		urls.put("/files/**", fileControllerPublic());
		urls.put("/file/upload", fileService());
		urls.put("/file/block/upload/start", fileService());
		urls.put("/file/block/upload", fileService());
		urls.put("/file/block/upload/end", fileService());
		urls.put("/acti/get", activityService());
		urls.put("/acti/album/statis/get", activityService());
		urls.put("/acti/statis/get", activityService());
		urls.put("/acti/new", activityService());
		urls.put("/acti/update", activityService());
		urls.put("/acti/del", activityService());
		urls.put("/acti/comment/add", activityService());
		urls.put("/acti/comment/del", activityService());
		urls.put("/acti/quicklike/add", activityService());
		urls.put("/acti/quicklike/del", activityService());
		urls.put("/acti/item/like/add", activityService());
		urls.put("/acti/item/like/del", activityService());
		urls.put("/remind/user/config/set", remindService());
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
