package thesis.project.checkcontext;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
