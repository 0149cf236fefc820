package com.alsavio;

public final class R {

    private R() {}

}
