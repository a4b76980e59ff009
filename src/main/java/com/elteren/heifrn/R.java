package com.elteren.heifrn;

public final class R {
  private R() {
  }
}
