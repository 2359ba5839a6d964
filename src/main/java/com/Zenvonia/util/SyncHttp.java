/*
 * Sends the same GET and form POST calls through Apache HttpClient 4, using a new
 * DefaultHttpClient per call with a 5 s connect timeout and a 7 s socket timeout. The
 * Authorization header is added only when DataApplication.TOKEN is not the empty string. A 200
 * reply returns its body, and any other status returns a fixed marker string followed by the code.
 * GET failures are wrapped in a new Exception, while POST failures propagate unchanged.
 * buildNameValuePair turns the Parameter list into form fields for both POST methods.
 */
package com.Zenvonia.util;

import android.util.Log;

import com.Zenvonia.domain.Parameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class SyncHttp{


	/**
	 * A 200 reply gives the entity text; any other status gives the marker with the code appended
	 * as decimal digits, so a 404 reply ends in "404".
	 */
	public static String httpGet(String url)
			throws Exception {
		Log.v("url", url);
		
		
		// These are milliseconds: 5 s to connect and 7 s of silence allowed while reading.
		int timeoutConnection = 5000;
		int timeoutSocket = 7000;
		HttpParams httpParameters = new BasicHttpParams();
		
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		HttpClient httpClient = new DefaultHttpClient(httpParameters); 
		HttpGet httpGet = new HttpGet(url);
		// Only the empty string skips the header; a null token is not equal to "", so it would
		// produce "Bearer null".
		if(!"".equals(DataApplication.TOKEN))
		httpGet.addHeader("Authorization", "Bearer "+DataApplication.TOKEN);
		String retSrc = "";
		
		try{
			 
			  HttpResponse response = httpClient.execute(httpGet);
			 int code = response.getStatusLine().getStatusCode();
			 if(code==HttpStatus.SC_OK){
			  retSrc  = EntityUtils.toString(response.getEntity());}
			 else{
				retSrc = "\ufffd\ufffd\ufffd\ufffd\ufffd\ub8fa" + code;
			 }
		}catch(Exception e){
		 // The original failure is kept as the cause of the new exception.
		 throw new Exception(e);
		}finally{
		 // Shutting down the per-call connection manager frees its connections on both success and
		 // failure.
		 httpClient.getConnectionManager().shutdown();
		}
		Log.v("response", retSrc);
		return retSrc;
	}	
	
	/**
	 * Same as httpGet(String), plus an X-ISBN header holding the isbn argument.
	 */
	public static String httpGet(String url,String isbn) throws Exception {
		Log.v("url", url);
		
		int timeoutConnection = 5000;
		int timeoutSocket = 7000;
		HttpParams httpParameters = new BasicHttpParams();
		
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		HttpClient httpClient = new DefaultHttpClient(httpParameters); 
		HttpGet httpGet = new HttpGet(url);
		if(!"".equals(DataApplication.TOKEN))
		httpGet.addHeader("Authorization", "Bearer "+DataApplication.TOKEN);
		httpGet.addHeader("X-ISBN", isbn);
		String retSrc = "";
		try{
			 
			  HttpResponse response = httpClient.execute(httpGet);
			 int code = response.getStatusLine().getStatusCode();
			 if(code==HttpStatus.SC_OK){
			  retSrc  = EntityUtils.toString(response.getEntity());}
			 else{
				retSrc = "\ufffd\ufffd\ufffd\ufffd\ufffd\ub8fa" + code;
			 }
		}catch(Exception e){
		 throw new Exception(e);
		}finally{
		 httpClient.getConnectionManager().shutdown();
		}
		Log.v("response", retSrc);
		return retSrc;
	}

	/**
	 * parameter must not be null, because its size() is read; the result is the body on 200 or the
	 * marker plus the status code.
	 */
	public static String httpPost(String url,List<Parameter> parameter) throws Exception {
		Log.v("url", url);
		
		int timeoutConnection = 5000;
		int timeoutSocket = 7000;
		HttpParams httpParameters = new BasicHttpParams();
		
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        
		HttpClient httpClient = new DefaultHttpClient(httpParameters); 
		HttpPost httpPost = new HttpPost(url);
		if(!"".equals(DataApplication.TOKEN))
		httpPost.addHeader("Authorization", "Bearer "+DataApplication.TOKEN);
		   
		// The condition holds for every list, so the form entity is always set; an empty list
		// sends an empty form.
		if(parameter.size() >= 0 ){
			httpPost.setEntity(new UrlEncodedFormEntity(buildNameValuePair(parameter), HTTP.UTF_8));	
		}
		// An exception from execute leaves this method directly, and the shutdown below is not
		// reached.
		HttpResponse response = httpClient.execute(httpPost);
		int code = response.getStatusLine().getStatusCode();
		Log.v("statusCode", code+"==");
		String retSrc = "";
		 if(code==HttpStatus.SC_OK){
			  
			 retSrc  = EntityUtils.toString(response.getEntity());}
			 else{
				retSrc = "\ufffd\ufffd\ufffd\ufffd\ufffd\ub8fa" + code;
			 }
		 Log.v("response", retSrc);
		 httpClient.getConnectionManager().shutdown();
		
		return retSrc;
	}
	
	/**
	 * Sends the same request as httpPost but returns the raw status code; the body is read only
	 * for logging.
	 */
	public static int httpPostInt(String url,List<Parameter> parameter) throws Exception {
		Log.v("url", url);
		
		int timeoutConnection = 5000;
		int timeoutSocket = 7000;
		HttpParams httpParameters = new BasicHttpParams();
		
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        
		HttpClient httpClient = new DefaultHttpClient(httpParameters); 
		HttpPost httpPost = new HttpPost(url);
		if(!"".equals(DataApplication.TOKEN))
		httpPost.addHeader("Authorization", "Bearer "+DataApplication.TOKEN);
		   
		if(parameter.size() >= 0 ){
			httpPost.setEntity(new UrlEncodedFormEntity(buildNameValuePair(parameter), HTTP.UTF_8));	
		}
		HttpResponse response = httpClient.execute(httpPost);
		int code = response.getStatusLine().getStatusCode();
		Log.v("statusCode", code+"==");
		String retSrc = "";
		 if(code==HttpStatus.SC_OK){
			  
			 retSrc  = EntityUtils.toString(response.getEntity());}
			 else{
				retSrc = "\ufffd\ufffd\ufffd\ufffd\ufffd\ub8fa" + code;
			 }
		 Log.v("response", retSrc);
		 httpClient.getConnectionManager().shutdown();
		
		return code;
	}	

	/**
	 * Keeps the list order and any duplicate names; an empty list gives an empty pair list.
	 */
	private static List<BasicNameValuePair> buildNameValuePair(List<Parameter> parameter){
		List<BasicNameValuePair> basicNameValuePairList = new ArrayList<BasicNameValuePair>();
		for (Parameter params : parameter) {
			basicNameValuePairList.add(new BasicNameValuePair(params.getName(),params.getValue()));			
		}
		return basicNameValuePairList;
	}

	
}
