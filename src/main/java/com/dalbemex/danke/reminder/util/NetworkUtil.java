/*
 * Reports whether the device can actually reach a remote host, not merely whether Android believes
 * a network is up. Each method asks ConnectivityManager for the active network and requires it to
 * be available, connected or connecting, and in the CONNECTED state. Only then does it send one
 * HTTP GET to a fixed host on port 80. The two methods share no state, block the calling thread
 * during the request and differ only in the host and path they probe.
 */
package com.dalbemex.danke.reminder.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetworkUtil{
	/**
	 * 网络已连接时，再请求服务器页面判断网络是否真正可用
	 */
	public static boolean isInternate(Context context) {
		boolean isConnected = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// A null active network means there is no connection, so no request is made and false is
		// returned.
		if (activeNetInfo != null && activeNetInfo.isAvailable()) {
			if (activeNetInfo != null
					&& activeNetInfo.isConnectedOrConnecting()) {
				if (activeNetInfo.getState() == NetworkInfo.State.CONNECTED) {
					HttpParams httpParams = new BasicHttpParams();
					// Both timeouts are 1000 ms, so a dead route fails after about one second to
					// connect plus one second waiting for data.
					HttpConnectionParams.setConnectionTimeout(httpParams, 1000);
					HttpConnectionParams.setSoTimeout(httpParams, 1000);
					HttpClient httpClient = new DefaultHttpClient(httpParams);
					HttpGet httpGet = new HttpGet("/DaServer/index.html");
					try {
						// Any response counts as reachable, whatever its status code, because only
						// a thrown error skips setting the flag.
						httpClient.execute(new HttpHost("api.reminder.example", 80),
								httpGet);
						isConnected = true;
					} catch (Throwable e) {
						e.printStackTrace();
					} finally {
						// Each call builds its own client, so aborting and shutting down here
						// releases the connection on success and on failure alike.
						httpGet.abort();
						httpClient.getConnectionManager().shutdown();
					}
				}
			}
		} else
			isConnected = false;
		return isConnected;
	}
	
	/**
	 * 网络已连接时，再请求百度首页判断网络是否真正可用
	 */
	public static boolean isInternateForBaidu(Context context) {
		// Runs the same three-step check as the method above; only the probed host and the root
		// path differ.
		boolean isConnected = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null && activeNetInfo.isAvailable()) {
			if (activeNetInfo != null
					&& activeNetInfo.isConnectedOrConnecting()) {
				if (activeNetInfo.getState() == NetworkInfo.State.CONNECTED) {
					HttpParams httpParams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, 1000);
					HttpConnectionParams.setSoTimeout(httpParams, 1000);
					HttpClient httpClient = new DefaultHttpClient(httpParams);
					HttpGet httpGet = new HttpGet("/");
					try {
						httpClient.execute(new HttpHost("www.baidu.com", 80),
								httpGet);
						isConnected = true;
					} catch (Throwable e) {
						e.printStackTrace();
					} finally {
						httpGet.abort();
						httpClient.getConnectionManager().shutdown();
					}
				}
			}
		} else
			isConnected = false;
		return isConnected;
	}

}
