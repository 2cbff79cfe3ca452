package it.galvotec.havanaecom.navigation;

public final class R {
    private R() {
        // prevent instantiation
    }
}
