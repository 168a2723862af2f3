/*
 * Sends one form-encoded POST and reads the whole reply as a string, turning every failure into
 * null. The body is built from the params first. Then the connection is opened, the headers are
 * set, the body is written, and the reply is read only when the code is 200.
 */
package com.dravizo.reviewikea;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class HttpPostUtil {
	
	/**
	 * No instances are made; the class only holds the static helper.
	 */
	private HttpPostUtil() {}
	
	
	/**
	 * Posts the params form-encoded (UTF-8), with the headers when they are not null, and returns
	 * the body of a 200 answer. Any other answer or failure gives null.
	 */
	public static String postData(String url, List<NameValuePair> params, List<NameValuePair> headers) {
		try {
			StringBuilder body = new StringBuilder();
			for (NameValuePair param : params) {
				// An ampersand goes before every pair but the first, so params a=1 and b="x y"
				// give a=1&b=x+y.
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			// This is set before the caller's headers, so a Content-Type entry in headers replaces
			// it.
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			if (headers != null) {
				for (NameValuePair header : headers) {
					connection.setRequestProperty(header.getName(), header.getValue());
				}
			}
			OutputStream output = connection.getOutputStream();
			output.write(body.toString().getBytes("UTF-8"));
			output.close();
			// Any code but 200, even another 2xx such as 201, gives null without reading the body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			
			InputStream input = connection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream, and each pass copies only the n bytes just
			// read.
			for (int n = input.read(buffer); n != -1; n = input.read(buffer)) {
				response.write(buffer, 0, n);
			}
			input.close();
			return response.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
