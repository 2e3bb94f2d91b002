/* Not in the real API: a plain Person the host makes from its data (id, display name, picture url). */
package com.google.android.gms.plus.model.people;

public class SimplePerson implements Person {
	private final String id;
	private final String displayName;
	private final String imageUrl;

	public SimplePerson(String id, String displayName, String imageUrl) {
		this.id = id;
		this.displayName = displayName;
		this.imageUrl = imageUrl;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public Image getImage() {
		return new Image() {
			@Override
			public String getUrl() {
				return imageUrl;
			}
		};
	}

	@Override
	public String toString() {
		return "Person{" + id + ", " + displayName + "}";
	}
}
