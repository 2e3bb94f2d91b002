/* Stand-in for Google Play services' Result: anything an API call delivers, with its status. */
package com.google.android.gms.common.api;

public interface Result {
	Status getStatus();
}
