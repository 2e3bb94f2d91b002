/*
 * An immutable value object holding one person's id, display name and avatar URL, which the
 * constructor sets and the getters read back.
 */
package com.elrenix.devsdk;

/**
 * A person from the player's Google circles.
 */
public class GoogleUser {
	private String id;
	private String name;
	private String avatarURL;
	
	public GoogleUser(String id, String name, String avatarURL) {
		this.id = id;
		this.name = name;
		this.avatarURL = avatarURL;
	}
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getAvatarURL() {
		return avatarURL;
	}
}
