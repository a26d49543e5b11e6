package com.obrelio.hotel.shared;

public final class R {
  private R() {}
}
