package de.galvetix.dentaurum.dentalproducts.es;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
