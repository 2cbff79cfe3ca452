package it.galvotec.havanaecom.uistate;

public final class R {

	private R() {
	}

}
