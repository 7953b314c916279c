// Stand-in for Google Play services' Plus: the signed-in account's name and profile (null while no account is signed in).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api API = new Api();
    public static final Account AccountApi = new Account();
    public static final People PeopleApi = new People();

    public static final class Account {
        public String getAccountName(GoogleApiClient client) {
            return client.getAccountName();
        }
    }

    public static final class People {
        public Person getCurrentPerson(GoogleApiClient client) {
            return client.isConnected() ? new Person(client.getAccountName()) : null;
        }
    }
}
