package it.galvotec.havanaecom.model;

public final class R {
    private R() {
        // prevent instantiation
    }
}
