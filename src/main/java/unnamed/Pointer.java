package unnamed;

public final class Pointer {
    public static int retryCount;
    public static int pageCount;

    public Pointer() {
    }
}
