package com.aldaza.dy;

public final class R {
	private R() {}
	
	public static final class drawable {
		private drawable() {}
		public static int ic_launcher = 0x7f050058;
	}
	
	public static final class string {
		private string() {}
		public static int app_name = 0x7f0b0001; 
	}
	
	public static final class style {
		private style() {}
		public static int Theme_AldaZa = 0x7f0c002f;
	}
}
