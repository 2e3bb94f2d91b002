/* Not in the real API: the Google account signed in on this device, given by the host, with what the Games service recorded for it. */
package com.google.android.gms.common.api;

import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SignedInAccount {
	/** The account signed in on this device; null when none is. */
	public static volatile SignedInAccount current;

	public final String id;
	public final String displayName;
	public final String imageUrl;
	public final String accountName;
	public final String token;
	/** The account's people (ids are 21-digit strings). */
	public final List<Person> people = Collections.synchronizedList(new ArrayList<Person>());
	/** Achievement ids unlocked by the Games service. */
	public final Set<String> unlockedAchievements = Collections.synchronizedSet(new LinkedHashSet<String>());
	/** Best score submitted per leaderboard id. */
	public final Map<String, Long> scores = Collections.synchronizedMap(new LinkedHashMap<String, Long>());

	public SignedInAccount(String id, String displayName, String imageUrl, String accountName, String token) {
		this.id = id;
		this.displayName = displayName;
		this.imageUrl = imageUrl;
		this.accountName = accountName;
		this.token = token;
	}
}
