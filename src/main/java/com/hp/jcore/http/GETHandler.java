package com.hp.jcore.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Handles the HTTP GET requests that HttpServer receives for the URIs it was added for.
 */
public interface GETHandler
{
	/**
	 * Answers a GET request.
	 *
	 * @param out the stream to write the response to
	 * @param uri the request URI without the leading slash, query included
	 * @param attributes the request header fields
	 */
	public void doGet(OutputStream out, String uri, HashMap attributes) throws IOException;
}
