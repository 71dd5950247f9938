package com.renvolix.auth;

public final class R
{
  private R()
  {
  }
}
