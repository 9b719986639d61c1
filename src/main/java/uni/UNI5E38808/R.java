package uni.UNI5E38808;

public final class R {
	private R() {}
	public static final class drawable {
		private drawable() {}
		public static int icon = 0x7f0700d4;
	}
	public static final class string {
		private string() {}
		public static int app_name = 0x7f10001b;
	}
	public static final class style {
		private style() {}
		public static int DCloudActivityTheme = 0x7f110113;
		public static int DCloudTranslucentTheme = 0x7f110115;
	}
}
