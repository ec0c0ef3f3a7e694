package com.calravik.retail.android.internal.platform;

import com.calravik.retail.android.internal.store.ClientInfo;
import com.calravik.retail.android.internal.store.SettingsStore;
import com.calravik.retail.android.internal.util.Maybe;

/*
Installation id is retrieved from Settings if it is already set, otherwise a new one is generated and stored.
 */
public final class StoredInstallationIdProvider implements com.calravik.retail.android.internal.store.InstallationIdProvider {

	private final ClientInfo uuidGenerator;
	private final SettingsStore idStorage;

	public StoredInstallationIdProvider(ClientInfo uuidGenerator, SettingsStore idStorage) {
		this.uuidGenerator = uuidGenerator;
		this.idStorage = idStorage;
	}

	@Override
	public String getInstallationId() {
		Maybe<String> existingId = idStorage.getDeviceId();
		String idToUse;
		if (existingId.isAbsent()) {
			idToUse = uuidGenerator.randomId();
			idStorage.setDeviceId(idToUse);
		} else {
			idToUse = existingId.get();
		}
		return idToUse;
	}
}
