package uts.sdk.modules.simpleTest;

public final class R {
	private R() {}
}
