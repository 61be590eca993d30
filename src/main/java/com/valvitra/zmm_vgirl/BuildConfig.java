package com.valvitra.zmm_vgirl;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
