package com.google.firebase.app;

public final class R {

  private R() {}
}
