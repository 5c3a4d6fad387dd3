package com.dralenia.peig.lib;

public final class R {

	public static final class string {
		public static final int path_authenticate = 2131165335;
		public static final int path_authenticate_check = 2131165336;
	}

	public static final class style {
		public static final int Theme_Transparent = 2131492864;
	}

}
