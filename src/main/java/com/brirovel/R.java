package com.brirovel;

public final class R {
  private R() {
  }
}
