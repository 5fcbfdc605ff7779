package download;

/** Holds the download engine's one MessageStation. */
public final class JsBridge {
    public static final MessageStation instance = new MessageStation();
}
