package net.welrelix.youhuiquan;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
