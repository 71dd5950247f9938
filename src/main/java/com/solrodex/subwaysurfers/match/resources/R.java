package com.solrodex.subwaysurfers.match.resources;

public final class R {

    private R() {

    }
}
