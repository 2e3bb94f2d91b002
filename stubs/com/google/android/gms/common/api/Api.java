/* Stand-in for Google Play services' Api: a token naming a service a client is built with. */
package com.google.android.gms.common.api;

public class Api {
	private final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
