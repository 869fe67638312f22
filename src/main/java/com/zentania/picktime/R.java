package com.zentania.picktime;

public final class R {
    private R() {}
}
