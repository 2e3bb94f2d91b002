/* Stand-in for Google Play services' Person (Google+ people service): a person's id, name and picture. */
package com.google.android.gms.plus.model.people;

public interface Person {
	interface Image {
		String getUrl();
	}

	String getId();

	String getDisplayName();

	Image getImage();
}
