package com.dralenia.peig.lib;

public final class R
{
	public static final class string
	{
		public static final int path_authenticate = 0x7f060004;
		public static final int path_authenticate_check = 0x7f060005;
		public static final int path_binder_authenticate = 0x7f060006;
		public static final int path_binder_authenticate_check = 0x7f060007;
		public static final int path_binder_is_authenticated = 0x7f060008;
		public static final int path_binder_is_verified_cf = 0x7f060009;
		public static final int path_binder_is_verified_pf = 0x7f06000a;
		public static final int path_binder_open = 0x7f06000b;
		public static final int path_binder_open_check = 0x7f06000c;
		public static final int path_binder_verify_cf = 0x7f06000d;
		public static final int path_binder_verify_cf_check = 0x7f06000e;
		public static final int path_binder_verify_pf = 0x7f06000f;
		public static final int path_binder_verify_pf_check = 0x7f060010;
	}

	public static final class style {
		public static final int Theme_Transparent = 0x7f070000;
	}

}
