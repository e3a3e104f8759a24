/*
 * Checks a request before its controller runs. Handlers whose class is in the web package go
 * through checkPolicyWeb; all others go through checkPolicyAPI. checkPolicyAPI requires a known
 * appKey for an app whose name has one of two allowed prefixes and verifies the request signature.
 * Unless the handler is an AuthServicePublic class, it also resolves a session token and enforces
 * login rules. The API path reports failures by throwing RcException with a numeric code, while
 * the web path catches any failure, forwards to "/" and stops the chain. The loaded session is
 * copied into the object from authService.getSession().
 */
package com.bravero.webser.interceptor;

import com.bravero.webser.auth.AppData;
import com.bravero.webser.auth.AppSessionData;
import com.bravero.webser.auth.AuthDAO;
import com.bravero.webser.auth.AuthService;
import com.bravero.webser.exception.RcException;
import com.bravero.webser.util.CookieUtil;
import com.bravero.webser.util.Signature;
import com.bravero.webser.util.Util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * APP请求安全策略Interceptor
 *  
 */
public class AppSecurityPolicyInterceptor extends HandlerInterceptorAdapter{

	@Autowired
	private AuthDAO appDAO;
	@Autowired
	private AuthService authService;
	Logger logger = Logger.getLogger(this.getClass().getName());
	
	@Override
	public boolean preHandle(HttpServletRequest request,
			   HttpServletResponse response, Object handler) throws Exception{

		// If the base adapter's preHandle refuses the request, stop before running any check.
		if(!super.preHandle(request, response, handler))
			return false;
		boolean valid = false;
		// The handler's runtime class name picks the path; e.g.
		// com.bravero.webser.web.FooControllerPublic takes the web path, and any class outside
		// that package takes the API path.
		String className = handler.getClass().getName();
		if(className.startsWith("com.bravero.webser.web")){//web
			valid = checkPolicyWeb(request, response, handler, className);
		}else{
			valid = checkPolicyAPI(request, response, handler, className);
		}
		return valid;
	}
 	
	private boolean checkPolicyAPI(HttpServletRequest request, HttpServletResponse response, Object handler, String className) {
		// appKey is mandatory; a missing or empty key fails with code 1002 before any lookup.
		String key = request.getParameter("appKey");
		if(key==null || key.isEmpty())
			throw new RcException(1002);
		//Client的版本号
		String versionCodeStr = request.getParameter("versionCode");
		// An unparseable versionCode is ignored, so the lookup gets null exactly as when the
		// parameter is absent.
		Integer versionCode = null;
		if(versionCodeStr!=null){
			try{
				versionCode = Integer.parseInt(versionCodeStr);
			}catch(Exception e){}
		}
		AppData app = appDAO.loadbyAppKey(key, versionCode);
		// An unknown key and an app whose name starts with neither allowed prefix are both
		// rejected with 1002.
		if(app==null || (!app.getAppName().startsWith("btime")&&!app.getAppName().startsWith("qbb6")))
			throw new RcException(1002);

		// The signature is verified before any token handling, so AuthServicePublic handlers,
		// which skip the session, still need a valid sign.
		checkSignature(request, app);
		if(className.indexOf("AuthServicePublic")==-1){
			String token = request.getParameter("token");
			if(token==null || token.isEmpty()){
				//为兼容HTML中请求，此处从cookie中读取
				token = CookieUtil.readCookie(request, "btime.session.token");
			}
			// No token from either source gives 1007; a token with no stored session gives 1008.
			if(token==null || token.isEmpty())
				throw new RcException(1007);
			AppSessionData sessionData = this.appDAO.loadbyToken(token);
			if(sessionData==null)
				throw new RcException(1008);
			// Login rules run before the session is bound to the app, so a rejected request leaves
			// the getSession() object untouched.
			checkSignin(sessionData, className, app);
			sessionData.setAppData(app);
			sessionData.setAppID(app.getAppid());
			// The getSession() object is filled from the loaded session, and signin is true
			// exactly when that session has a UID.
			AppSessionData ar = authService.getSession();
			ar.InitData(sessionData);
			ar.setSignin(sessionData.getUID() != null);
			// channel is optional, and an unparseable value becomes null just like an absent one.
			String channelStr = request.getParameter("channel");
			Integer channel = null;
			if(channelStr!=null){
				try{
					channel = Integer.parseInt(channelStr);
				}catch(Exception e){}
			}
			ar.setChannel(channel);
		}
		return true;
	}

	/**
	 * 检查是否需要登录
	 * @param sessionData
	 * @param className
	 * @param appData
	 */
	private void checkSignin(AppSessionData sessionData, String className, AppData appData){
		// A name containing Public drops the login requirement. A name containing Internal also
		// drops it, but first requires the caller's appKey to equal the web client key (else
		// 1005), even if the name contains Public too. Otherwise a session without a UID fails
		// with 1006.
		boolean needssign = true; //默认接口都需要登录
		if(className.indexOf("Public")>=0){
			needssign = false;
		}
		if(className.indexOf("Internal")>=0){ //内部接口只能由Web客户端调用
			if(!appData.getAppKey().equals(appDAO.getWebClientAppKey()))
				throw new RcException(1005);
			needssign = false;
		}
		if(needssign){
			if(sessionData.getUID()==null)
				throw new RcException(1006);
		}
	}
	
	/**
	 * 检查签名
	 * @param request
	 * @param appData
	 */
	private void checkSignature(HttpServletRequest request, AppData appData){
		String signValue = null;
		List<String> list = new ArrayList<String>();
		Enumeration<?> enumeration = request.getParameterNames();
		String paramName = null;
		String paramValue = null;
		// Collects the value of every parameter except sign (name matched case-insensitively).
		// Names are not included, so the values are sorted lexicographically on their own.
		while (enumeration.hasMoreElements()) {
			paramName = (String) enumeration.nextElement();
			if(paramName.equalsIgnoreCase("sign"))
				continue;
			paramValue = request.getParameter(paramName);
			list.add(paramValue);
		}
		Collections.sort(list, new Comparator<String>() {

			@Override
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});
		
		// Primary form: secret, then each sorted value URI-decoded, then secret again, all keyed
		// with the secret. E.g. a=2, b=1 and secret S give the string S12S.
		String signStr = appData.getAppSecret();
		for (String param : list) {
			signStr = signStr+Util.paramURIDecode(param);
		}
		signStr = signStr+appData.getAppSecret();
		String hmac = Signature.calculateRFC2104HMAC(signStr, appData.getAppSecret());
		if(signMatches(hmac, request.getParameter("sign"))){
			return;
		}
		//备用签名方式：参数不解码，仅将%25替换为%
		signValue = appData.getAppSecret();
		for (String param : list) {
			signValue = signValue+param;
		}
		// The %25-to-% replacement applies to the whole concatenated string, secrets included,
		// before it is hashed.
		signValue = Signature.calculateRFC2104HMAC((signValue+appData.getAppSecret()).replaceAll("%25", "%"), appData.getAppSecret());
		if(signMatches(signValue, request.getParameter("sign")))
			return;
		// If neither form matches, which includes a missing sign parameter, the request fails with
		// 1005.
		throw new RcException(1005);
	}

	/**
	 * Null on either side counts as a mismatch; otherwise the UTF-8 bytes of both strings are
	 * compared with MessageDigest.isEqual.
	 */
	private static boolean signMatches(String expected, String actual){
		if(expected==null || actual==null)
			return false;
		Charset utf8 = Charset.forName("UTF-8");
		return MessageDigest.isEqual(expected.getBytes(utf8), actual.getBytes(utf8));
	}
	
	/**
	 * Web handlers whose class name contains ControllerPublic use the web session from
	 * authService. All other web handlers must pass the full API check, appKey and signature
	 * included.
	 */
	private boolean checkPolicyWeb(HttpServletRequest request, HttpServletResponse response, Object handler, String className) {
		boolean valid = true;
		try{
			//判断是否登录口公共调用
			boolean isPublic = className.indexOf("ControllerPublic")>0;
			if(!isPublic){
				valid = checkPolicyAPI(request, response, handler, className);
			}else{
				AppSessionData appSession = this.authService.getWebAppSession(request, response);
				// A missing web session leaves the getSession() object untouched; a present one is
				// copied in along with its signin flag.
				if(appSession==null){
					if(!isPublic)
						throw new RcException(1008);
				}else{
					if(appSession.getUID()==null && className.indexOf("Public")==-1)
						throw new RcException(1006);
					AppSessionData ar = authService.getSession();
					ar.InitData(appSession);
					ar.setSignin(appSession.getUID()!=null);
				}
			}
			return valid;
		}catch(Exception ex){
			// A failure here, including an RcException from the API check, is not propagated. The
			// request is forwarded to the root path and false stops the handler chain; errors from
			// the forward itself are ignored.
			try {
				request.getRequestDispatcher("/").forward(request, response);
			} catch (ServletException e) {
			} catch (IOException e) {
			}
			valid = false;
		}
		return valid;
	}

	/**
	 * Returns the first usable value among x-forwarded-for, Proxy-Client-IP, WL-Proxy-Client-IP
	 * and the remote address. A header that is null, empty or "unknown" in any case is skipped,
	 * and the value is returned as is, so x-forwarded-for may yield a comma-separated list.
	 */
	public String getIpAddr(HttpServletRequest request) {   
	      String ip = request.getHeader("x-forwarded-for");   
	      if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {   
	         ip = request.getHeader("Proxy-Client-IP");   
	     }   
	      if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {   
	          ip = request.getHeader("WL-Proxy-Client-IP");   
	      }   
	      if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {   
	          ip = request.getRemoteAddr();   
	      }   
	      return ip;   
	 }   
}
