package br.lorbevex.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "br.lorbevex.app";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.1";
    public static final String SERVER_URL = "https://api.service.example";
    public static final String FLAVOR = "site";
    public static final boolean SELF_UPDATE = true;
}
