package com.renvolix.analytics;

public final class R
{
    private R()
    {
    }
}
