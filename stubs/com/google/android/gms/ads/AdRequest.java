/*
 * Stand-in for the ad request of Google's ads service, which is not rebuilt here: only the members
 * the app calls. It is handed to the stand-in AdView, which loads nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "DEVICE_ID_EMULATOR";

	public static class Builder {

		/**
		 * Ignores the id, unlike the library's builder, which registers it as a test device.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
