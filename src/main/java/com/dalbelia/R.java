package com.dalbelia;

public final class R {
	public static final class id  {
		public static final int view1 = 0x7f0e0000;
		public static final int view2 = 0x7f0e0001;
	}
	public static final class style  {
		public static final int WebStyle = 0x7f0a0130;
	}
	public static final class string  {
		public static final int app_name = 0x7f08002b;
		public static final int time = 0x7f080082;
		public static final int toast_flash = 0x7f080088;
		public static final int title_activity_show_result = 0x7f080086;
		public static final int title_activity_information = 0x7f080084;
		public static final int toast_camera = 0x7f080087;
		public static final int unit_price = 0x7f08008a;
		public static final int action_settings = 0x7f080027;
		public static final int hint_editText = 0x7f08006a;
		public static final int free = 0x7f080068;
		public static final int only = 0x7f080072;
		public static final int External_Call = 0x7f080016;
		public static final int hello_world = 0x7f080069;
		public static final int pay = 0x7f080074;
		public static final int times = 0x7f080083;
		public static final int title_activity_scan_camera = 0x7f080085;
		public static final int toast_momery = 0x7f080089;
		public static final int Product_Name = 0x7f080017;
		public static final int exit = 0x7f080066;
	}
	public static final class dimen  {
		public static final int activity_vertical_margin = 0x7f090055;
		public static final int activity_horizontal_margin = 0x7f09001d;
	}
	public static final class color  {
		public static final int colorPrimaryDark = 0x7f0d0025;
		public static final int colorPrimary = 0x7f0d0024;
		public static final int colorAccent = 0x7f0d0023;
	}
}
