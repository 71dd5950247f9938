package com.renvolix.ironsource.chartboost;

public final class R
{
  private R()
  {
  }
}
