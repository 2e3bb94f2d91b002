/* Stand-in for Google Play services' Plus (Google+ service): its API token, login scope and People API, answered from the signed-in account. */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.SignedInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.google.android.gms.plus.model.people.SimplePerson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Plus {
	public static final Api API = new Api("Plus.API");
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
	public static final People PeopleApi = new PeopleImpl();

	private static class PeopleImpl implements People {
		@Override
		public Person getCurrentPerson(GoogleApiClient client) {
			SignedInAccount account = connectedAccount(client);
			if (account == null) {
				return null;
			}
			return new SimplePerson(account.id, account.displayName, account.imageUrl);
		}

		@Override
		public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
			SignedInAccount account = connectedAccount(client);
			if (account == null) {
				return signInRequired();
			}
			// The pageToken is ignored and every stored person comes back in one result, whereas
			// the library returns visible people page by page.
			List<Person> people;
			synchronized (account.people) {
				people = new ArrayList<Person>(account.people);
			}
			return success(people);
		}

		@Override
		public PendingResult<LoadPeopleResult> load(GoogleApiClient client, Collection<String> personIds) {
			SignedInAccount account = connectedAccount(client);
			if (account == null) {
				return signInRequired();
			}
			List<Person> people = new ArrayList<Person>();
			synchronized (account.people) {
				for (String id : personIds) {
					for (Person person : account.people) {
						if (id != null && id.equals(person.getId())) {
							people.add(person);
							break;
						}
					}
				}
			}
			return success(people);
		}
	}

	private static SignedInAccount connectedAccount(GoogleApiClient client) {
		if (client == null || !client.isConnected()) {
			return null;
		}
		return SignedInAccount.current;
	}

	private static PendingResult<People.LoadPeopleResult> signInRequired() {
		return new PendingResult<People.LoadPeopleResult>(
				new LoadPeopleResultImpl(CommonStatusCodes.SIGN_IN_REQUIRED, new ArrayList<Person>()));
	}

	private static PendingResult<People.LoadPeopleResult> success(List<Person> people) {
		return new PendingResult<People.LoadPeopleResult>(new LoadPeopleResultImpl(CommonStatusCodes.SUCCESS, people));
	}

	private static class LoadPeopleResultImpl implements People.LoadPeopleResult {
		private final Status status;
		private final PersonBuffer buffer;

		LoadPeopleResultImpl(int statusCode, List<Person> people) {
			this.status = new Status(statusCode);
			this.buffer = new PersonBuffer(people);
		}

		@Override
		public Status getStatus() {
			return status;
		}

		@Override
		public PersonBuffer getPersonBuffer() {
			return buffer;
		}
	}
}
