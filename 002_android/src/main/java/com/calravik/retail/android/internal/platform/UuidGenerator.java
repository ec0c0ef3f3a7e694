/*
 * Returns a new random identifier on each call, in the standard string form of a random UUID.
 */
package com.calravik.retail.android.internal.platform;

import com.calravik.retail.android.internal.store.ClientInfo;

import java.util.UUID;

public final class UuidGenerator implements ClientInfo {

	public UuidGenerator() {}

	public final String randomId() {
		return UUID.randomUUID().toString();
	}

}
