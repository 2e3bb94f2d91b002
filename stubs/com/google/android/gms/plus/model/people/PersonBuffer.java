/* Stand-in for Google Play services' PersonBuffer (Google+ people service): the people a load returned; unusable once closed. */
package com.google.android.gms.plus.model.people;

import java.util.ArrayList;
import java.util.List;

public class PersonBuffer {
	private List<Person> people;

	public PersonBuffer(List<Person> people) {
		this.people = new ArrayList<Person>(people);
	}

	public int getCount() {
		return people == null ? 0 : people.size();
	}

	public Person get(int position) {
		if (people == null) {
			throw new IllegalStateException("PersonBuffer is closed");
		}
		return people.get(position);
	}

	public void close() {
		people = null;
	}
}
