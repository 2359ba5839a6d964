/*
 * Sends GET, DELETE and form POST requests through Commons HttpClient 3, creating a new client for
 * each call and adding a bearer Authorization header built from DataApplication.TOKEN. Transport
 * errors are printed and swallowed, so the status stays at 0 and callers get null or 0 back rather
 * than an exception. The GET methods return the body only for a 200 reply, httpPost returns the
 * body whatever the status, and the Int and DELETE variants return the status. Each method
 * releases its connection before returning.
 */
package com.Zenvonia.util;

import android.util.Log;

import com.Zenvonia.domain.Parameter;

import java.io.IOException;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class NewHttp {
	/**
	 * Returns the body of a 200 reply, otherwise null; a failed connection leaves statusCode at 0,
	 * which also gives null.
	 */
	public static String httpGet(String url) throws Exception {
		String response = null;
		Log.v("url", url);
		GetMethod getMethod = new GetMethod(url);
		getMethod.addRequestHeader("Authorization", "Bearer "+ DataApplication.TOKEN);
		HttpClient client = new HttpClient();
		// 60 * 1000 ms is a 60-second limit; only the connect phase is bounded here.
		client.setConnectionTimeout(60 * 1000);
		// 0 means no reply was received, because no real HTTP status is 0.
		int statusCode = 0;
		try {
			statusCode = client.executeMethod(getMethod);
		} catch (HttpException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// The finally block releases the connection even when reading the body throws.
		try {
			if (statusCode == HttpStatus.SC_OK) {
				response = getMethod.getResponseBodyAsString();
			}
		} finally {
			getMethod.releaseConnection();
		}
		return response;
	}

	/**
	 * Returns the HTTP status, or 0 when the request could not be sent; the reply body is never
	 * read.
	 */
	public static int httpDelete(String url) throws Exception {
		Log.v("url", url);
		DeleteMethod deleteMethod = new DeleteMethod(url);
		deleteMethod.addRequestHeader("Authorization", "Bearer "+ DataApplication.TOKEN);
		HttpClient client = new HttpClient();
		client.setConnectionTimeout(60 * 1000);
		int statusCode = 0;
		try {
			statusCode = client.executeMethod(deleteMethod);
		} catch (HttpException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// The connection is released after every attempt, whether it succeeded or not.
		deleteMethod.releaseConnection();
		return statusCode;
	}
	
	public static String httpGet(String url,String isbn) throws Exception {
		String response = null;
		Log.v("url", url);
		GetMethod getMethod = new GetMethod(url);
		getMethod.addRequestHeader("Authorization", "Bearer "+DataApplication.TOKEN);
		// Same as httpGet(String), plus an X-ISBN header carrying the ISBN.
		getMethod.addRequestHeader("X-ISBN", isbn);
		HttpClient client = new HttpClient();
		client.setConnectionTimeout(60 * 1000);
		int statusCode = 0;
		try {
			statusCode = client.executeMethod(getMethod);
		} catch (HttpException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			if (statusCode == HttpStatus.SC_OK) {
				response = getMethod.getResponseBodyAsString();
			}
		} finally {
			getMethod.releaseConnection();
		}
		return response;
	}

	/**
	 * Each Parameter becomes one UTF-8 form field; a null list sends the POST with no body.
	 */
	public static String httpPost(String url, List<Parameter> parameter) throws Exception {
		String response;
		Log.v("url", url);

		PostMethod postMethod = new PostMethod(url);
		postMethod.addRequestHeader("Authorization", "Bearer "+ DataApplication.TOKEN);
		HttpMethodParams param = new HttpMethodParams();
		param.setContentCharset("utf-8");
		postMethod.setParams(param);
		if (parameter != null) {
			// The array matches the list in size and order, so two parameters give two pairs in
			// the same sequence.
			NameValuePair[] namevaluepairs = new NameValuePair[parameter.size()];
			for (int i = 0; i < parameter.size(); i++) {
				Log.v("name", parameter.get(i).getName());
				Log.v("value", parameter.get(i).getValue());
				namevaluepairs[i] = new NameValuePair(parameter.get(i).getName(),parameter.get(i).getValue());
			}
			postMethod.setRequestBody(namevaluepairs);
		}
		// No connection timeout is set on this client, unlike the GET and DELETE clients.
		HttpClient httpClient = new HttpClient();
		int statusCode = 0;
		try {
			statusCode = httpClient.executeMethod(postMethod);
		} catch (HttpException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// The body is read whatever the status, so error replies come back as text exactly like
		// successful ones.
		response = postMethod.getResponseBodyAsString();
		postMethod.releaseConnection();
		return response;

	}

	/**
	 * Sends the same form POST as httpPost but returns the status code, or 0 when the request
	 * could not be sent.
	 */
	public static int httpPostInt(String url, List<Parameter> parameter) throws Exception {
		Log.v("url", url);
		PostMethod postMethod = new PostMethod(url);
		postMethod.addRequestHeader("Authorization", "Bearer "+ DataApplication.TOKEN);
		HttpMethodParams param = new HttpMethodParams();
		param.setContentCharset("utf-8");
		postMethod.setParams(param);
		if (parameter != null) {
			NameValuePair[] namevaluepairs = new NameValuePair[parameter.size()];
			for (int i = 0; i < parameter.size(); i++) {
				Log.v("name", parameter.get(i).getName());
				Log.v("value", parameter.get(i).getValue());
				namevaluepairs[i] = new NameValuePair(parameter.get(i).getName(),parameter.get(i).getValue());
			}
			postMethod.setRequestBody(namevaluepairs);
		}
		HttpClient httpClient = new HttpClient();
		int statusCode = 0;
		try {
			statusCode = httpClient.executeMethod(postMethod);
		} catch (HttpException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// The body is read only for logging; appending "" turns a null body into the text "null".
		String response = postMethod.getResponseBodyAsString();
		Log.v("response", response + "");
		Log.v("status", statusCode+"");
		postMethod.releaseConnection();
		return statusCode;
	}

}
