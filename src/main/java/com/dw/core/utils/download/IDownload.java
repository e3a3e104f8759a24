/*
 * Drives one HTTP GET download as a fixed sequence of hooks that subclasses fill: isPrepared, URL
 * rewriting by the static interceptors, connecting with manual redirect handling, preData,
 * parseData, postData, and finally recycle. mStatus carries the outcome across the steps and is
 * polled through isCancelled between them. Runs that get past isPrepared end with notifyResult to
 * the global action listener from DownloadUtils, which also gets onStart and onError when those
 * points are reached, paired by the token that onStart returns. Every run ends with exactly one
 * downloadNotify.
 */
package com.dw.core.utils.download;

import android.text.TextUtils;

import com.dw.core.utils.ArrayUtils;
import com.dw.core.utils.CommUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public abstract class IDownload {
    /**
     * 下载缓冲区的大小
     */
    public static final int DOWNLOAD_MAX_BUFFER_SIZE = 1024 * 2;
    public int http_connect_timeout = 30000;
    public int http_read_timeout = 30000;
    public static List<OnDownloadUrlInterceptor> interceptors = null;

    public String mUrl;
    public int mStatus = STATUS_DEFAULT;
    /**
     * Taken from getContentLength after redirects, so it is -1 when the server sends no length.
     */
    public int mTotalSize = 0;
    public HttpURLConnection mConnection = null;

    /**
     * Removes a single occurrence matched by identity, searching from the end, so the most
     * recently added copy goes first.
     */
    public static void removeGlobalOnDownloadUrlInterceptor(OnDownloadUrlInterceptor interceptor) {
        if(!ArrayUtils.isNotEmpty(interceptors)){
            return;
        }
        try{
            for(int i = interceptors.size() - 1; i >= 0; i--){
                if(interceptors.get(i) == interceptor){
                    interceptors.remove(i);
                    break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    public static void addGlobalOnDownloadUrlInterceptor(OnDownloadUrlInterceptor interceptor) {
        if(interceptor == null){
            return;
        }
        if(interceptors == null){
            interceptors =  new ArrayList<>();
        }
        try{
            interceptors.add(interceptor);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public abstract boolean isPrepared();
    public abstract boolean isCancelled();
    public abstract void downloadNotify();
    public abstract void recycle();
    public abstract void onError(String url, String error);
    public abstract boolean parseData(InputStream in) throws IOException;

    public boolean preData() throws IOException {
        return true;
    }

    public boolean postData() {
        return true;
    }


    /**
     * Follows only the 301 and 302 responses that automatic following left in place, such as a
     * switch between http and https, and opens each Location target with the same settings. Depths
     * 0 to 4 may redirect, so at most five hops are taken; at depth 5, or on any failure, the
     * latest working connection is returned unchanged.
     */
    public final HttpURLConnection resolveRedirects(HttpURLConnection con, int depth) {
        if(con == null || depth >= 5){
            return con;
        }
        String redirectUrl;
        boolean redirected = false;
        try {
            int responseCode = con.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_MOVED_PERM && responseCode != HttpURLConnection.HTTP_MOVED_TEMP) {
                return con;
            }
            // get redirect url from "location" header field
            redirectUrl = con.getHeaderField("Location");
            if(TextUtils.isEmpty(redirectUrl)){
                return con;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return con;
        }
        try {
            // Only spaces are escaped; all other characters go to URL unchanged.
            redirectUrl = redirectUrl.trim().replace(" ","%20");
            // 执行重定向
            HttpURLConnection innerConnection = (HttpURLConnection) new URL(redirectUrl).openConnection();
            configureConnection(innerConnection);
            innerConnection.connect();
            redirected = true;
            return resolveRedirects(innerConnection,depth + 1);
        } catch (IOException e) {
            e.printStackTrace();
            return con;
        } finally {
            // the original connection is released once the redirect target was connected
            if(redirected){
                try{
                    con.disconnect();
                }catch (Exception e){}
            }
        }
    }


    /**
     * Every call ends with exactly one downloadNotify: directly on the two early returns, and
     * otherwise through notifyResult in the finally block.
     */
    public void download(){
        if (!isPrepared()) {
            downloadNotify();
            return;
        }
        // Clears any status left by an earlier run or by isPrepared, so a cancel only counts if it
        // arrives after this point.
        mStatus = IDownload.STATUS_DEFAULT;
        if (isCancelled()) {
            downloadNotify();
            return;
        }
        InputStream in = null;
        HttpURLConnection connection = null;
        Object token = null;
        int responseCode = -1;
        try {
            //try resolve url by interceptor
            if(ArrayUtils.isNotEmpty(interceptors)){
                try{
                    // Runs in list order, and each non-empty result replaces mUrl, so each
                    // interceptor sees the previous one's output. An exception stops the remaining
                    // interceptors but keeps the URL reached so far.
                    for(OnDownloadUrlInterceptor interceptor: interceptors){
                        String inneredUrl =  interceptor.onUrlResolvedBeforeDownload(mUrl);
                        if(!TextUtils.isEmpty(inneredUrl)){
                            mUrl = inneredUrl;
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            //check if cancel download manually
            //noinspection ConstantConditions
            if(isCancelled()){
                // This return skips notifyError, but the finally block still reports the cancelled
                // status through notifyResult.
                return;
            }
            String encodedUrl = mUrl.trim().replace(" ","%20");
            //create connection
            URL url = new URL(encodedUrl);
            token = notifyStart(url.getHost(), "GET");
            connection = (HttpURLConnection) url.openConnection();
            configureConnection(connection);
            connection.connect();
            // connection is the first hop; mConnection may be a later hop returned by
            // resolveRedirects, which has already disconnected the hops it replaced.
            mConnection = resolveRedirects(connection,0);
            responseCode = mConnection.getResponseCode();
            mTotalSize = mConnection.getContentLength();

            if(!preData()){
                notifyError(token, mUrl, "preData failed, cancel : " + isCancelled());
                return;
            }
            // 下载即可
            if(isCancelled()){
                notifyError(token, mUrl, "canceled manually");
                return;
            }
            in = mConnection.getInputStream();
            if(isCancelled()){
                notifyError(token, mUrl, "canceled manually");
                return;
            }
            if(!parseData(in)){
                notifyError(token, mUrl, "parseData failed, cancel : " + isCancelled());
                //in will recycled in finally
                return;
            }
            if(isCancelled()){
                notifyError(token, mUrl, "canceled manually");
                return;
            }
            if(!postData()){
                notifyError(token, mUrl, "postData failed");
                //in will recycled in finally
                return;
            }
            mStatus = STATUS_OK;
        } catch (MalformedURLException e) {
            // MalformedURLException and FileNotFoundException are subclasses of IOException, so
            // they must be caught before it to get their own status. HttpURLConnection throws
            // FileNotFoundException from getInputStream for 404 and 410 responses.
            e.printStackTrace();
            mStatus = STATUS_DOWNLOAD_PARAMS_ERROR;
            notifyError(token, mUrl, e);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mStatus = STATUS_NOT_FOUND;
            notifyError(token, mUrl, e);
        } catch (IOException e) {
            e.printStackTrace();
            // Failures during a cancel, such as one caused by cancel() disconnecting, keep the
            // cancelled status and are not reported as errors.
            if(!isCancelled()){
                mStatus = STATUS_READ_ERROR;
                notifyError(token, mUrl, e);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mStatus = STATUS_DOWNLOAD_PARAMS_ERROR;
            notifyError(token, mUrl, e);
        }catch (Exception e){
            e.printStackTrace();
            if(!isCancelled()){
                mStatus = STATUS_READ_ERROR;
                notifyError(token, mUrl, e);
            }
        }finally {
            // recycle runs before the stream closes and the first connection disconnects.
            // notifyResult comes last and gets responseCode -1 if no response code was read.
            recycle();
            CommUtils.closeSilently(in);

            if(connection != null){
                try {
                    connection.disconnect();
                }catch (Exception e){
                }
            }
            notifyResult(token, mTotalSize, mUrl, mStatus, responseCode);
        }
    }


    /**
     * Clears the size and status so the same object can run download() again.
     */
    public void reset(){
        mTotalSize = 0;
        mStatus = STATUS_DEFAULT;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    //common
    public static final int STATUS_OK = 0;
    //READ ERROR
    public static final int STATUS_READ_ERROR = 0x000000C8;
    public static final int STATUS_DEFAULT = 0x00000064;
    /**
     * As an int this is -1.
     */
    public static final int STATUS_CANCELLED = 0xFFFFFFFF;

    public static final int STATUS_NOT_FOUND = 0x0000006D;
    public static final int STATUS_DOWNLOAD_OUT_OF_MEMORY = 0x00000068;
    //download process error
    public static final int STATUS_DOWNLOAD_PARAMS_ERROR = 0x00000066;

    /**
     * Applied to the first connection and to every redirect hop, so all of them share the
     * timeouts.
     */
    public final void configureConnection(HttpURLConnection con){
        con.setConnectTimeout(http_connect_timeout);// 设置超时
        con.setReadTimeout(http_read_timeout);// 设置超时
        con.setDoInput(true);// 从连接中读取数据
        con.setInstanceFollowRedirects(true);
    }


    /**
     * Returns whatever the global listener's onStart gives, or null when no listener is set. The
     * same token is handed back in onError and onResult.
     */
    public final Object notifyStart(String host, String method){
        Object token = null;
        OnDownloadActionListener actionListener = DownloadUtils.getGlobalDownloadActionListener();
        if(actionListener != null){
            token = actionListener.onStart(host,method);
        }
        return token;
    }

    public final void notifyError(Object token, String host, Throwable e) {
        notifyError(token, host, e.getMessage());
    }

    /**
     * The global listener hears first, then the subclass's onError. download() passes the full URL
     * as host.
     */
    public final void notifyError(Object token, String host, String msg){
        OnDownloadActionListener actionListener = DownloadUtils.getGlobalDownloadActionListener();
        if(actionListener != null){
            actionListener.onError(token, host, msg);
        }
        onError(host, msg);
    }


    /**
     * After the global onResult, downloadNotify hands the final status to the subclass.
     */
    public final void notifyResult(Object token, long length, String host, int status_code, int response_code){
        OnDownloadActionListener actionListener = DownloadUtils.getGlobalDownloadActionListener();
        if(actionListener != null){
            actionListener.onResult(token,length,host,status_code,response_code);
        }
        downloadNotify();
    }
}
