/*
 * Checks HTTP Basic credentials on a request and, on failure, fills the response with a 401
 * challenge. auth returns true only when the decoded Authorization value equals username:password;
 * every failed check goes through unauthorized, which sets the WWW-Authenticate header, status and
 * a text body and returns false, so auth can return its result directly.
 */
package de.fentelix.android.rmbridge.httpserver.handler;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;

/**
 * Basic HTTP authentication.
 */
public class BasicAuthentication {

	private static int code = HttpStatus.SC_UNAUTHORIZED;

	private static String
		authorization = "Authorization",
		authenticate = "WWW-Authenticate",
		message = "Invalid credentials supplied";

	public static boolean auth(HttpRequest request, HttpResponse response, String realm, String username, String password) {

		Header authHeader = request.getFirstHeader(authorization);

		if (authHeader == null)
			return unauthorized(response, "Missing http header: "+authorization, realm);

		StringTokenizer st = new StringTokenizer(authHeader.getValue());
		// The first token must be the scheme basic in any letter case; an empty header value fails
		// here.
		if (!st.hasMoreTokens() || !st.nextToken().equalsIgnoreCase("basic"))
			return unauthorized(response, "Non-basic realm: "+authHeader.getValue(), realm);

		if (!st.hasMoreTokens())
			return unauthorized(response, message, realm);

		String auth = st.nextToken();

		// For example, a token decoding to admin:secret passes only when username is admin and
		// password is secret.
		String credentials = new String(Base64.decode(auth.getBytes(), Base64.DEFAULT));

		if (!credentials.equals(username+":"+password)) {
			return unauthorized(response, message, realm);
		}

		return true;
	}

	private static boolean unauthorized(HttpResponse response, String message, String realm) {
		response.addHeader(BasicAuthentication.authenticate, "basic realm=\"" + realm + "\"");
		response.setStatusCode(code);
		try {
			// An encoding failure is only logged, leaving the response without a body.
			response.setEntity(new StringEntity(message, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e("BroadLinkBridge", e.getMessage(), e);
		}
		return false;
	}
}
