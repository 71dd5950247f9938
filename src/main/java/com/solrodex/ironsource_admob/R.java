package com.solrodex.ironsource_admob;

public final class R
{

  private R()
  {

  }
}
