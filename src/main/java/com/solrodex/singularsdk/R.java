package com.solrodex.singularsdk;

public final class R {

    private R() {

    }
}
