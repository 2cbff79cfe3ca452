package it.galvotec.havanaecom.destination;

public final class R {
    private R() { }
}
