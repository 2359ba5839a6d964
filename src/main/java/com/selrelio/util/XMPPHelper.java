/*
 * Takes the part of a jid before the first '@'; a string with no '@' comes back whole.
 */
package com.selrelio.util;

public class XMPPHelper {

	// "user@server" -> "user"
	public static String splitJidAndServer(String jid) {
		return jid.split("@")[0];
	}
}
