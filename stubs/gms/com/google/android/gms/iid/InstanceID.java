// Stand-in for Google Play Services' InstanceID: an ID made once and kept while the app runs;
// a token joins it with the sender ID.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private static final InstanceID INSTANCE = new InstanceID();
	private final String id = UUID.randomUUID().toString();

	public static InstanceID getInstance(Context context) {
		return INSTANCE;
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		if (authorizedEntity == null || authorizedEntity.isEmpty()) {
			throw new IOException("INVALID_SENDER");
		}
		return id + ":" + authorizedEntity;
	}
}
