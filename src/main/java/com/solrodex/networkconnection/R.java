package com.solrodex.networkconnection;

public final class R {

    private R() {
    }
}
