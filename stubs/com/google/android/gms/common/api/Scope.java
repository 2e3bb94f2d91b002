/* Stand-in for Google Play services' Scope: an OAuth scope a client asks for. */
package com.google.android.gms.common.api;

public class Scope {
	private final String scope;

	public Scope(String scope) {
		this.scope = scope;
	}

	@Override
	public String toString() {
		return scope;
	}
}
