package it.galvotec.havanaecom.persistence;

public final class R {
    private R() {
        // prevent instantiation
    }
}
