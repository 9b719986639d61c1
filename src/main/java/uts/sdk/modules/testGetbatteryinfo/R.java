package uts.sdk.modules.testGetbatteryinfo;

public final class R {
	private R() {}
}
