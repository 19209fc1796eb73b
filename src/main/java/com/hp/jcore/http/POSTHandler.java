package com.hp.jcore.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Handles the HTTP POST requests that HttpServer receives for the URIs it was added for.
 */
public interface POSTHandler
{
	/**
	 * Answers a POST request.
	 *
	 * @param out the stream to write the response to
	 * @param uri the request URI without the leading slash, query included
	 * @param attributes the request header fields
	 * @param content the request body
	 */
	public void doPost(OutputStream out, String uri, HashMap attributes, byte[] content) throws IOException;
}
