package org.telnotix;

public final class R {
    private R() {}
}
