package com.renvivel.perfectlib.recommendation_handler;

public final class R {
    private R() {
    }
}
