package it.galvotec.havanaecom.web;

public final class R {

	private R() {
    }

	public static final class string {
		private string() {}

		public static int share_title = 2131624185;
	}
}
