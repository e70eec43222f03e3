package ralrarex.android.resource;

/**
 * A resource pack: entry e of pack p is the asset file "pack<p>/<e>".
 */
public class ResourceLoader {

    private int pack;
    private int next;

    private ResourceLoader(int pack) {
        this.pack = pack;
    }

    public static final ResourceLoader open(int pack) {
        return new ResourceLoader(pack);
    }

    public static final byte[] load(int pack, int entry) {
        return open(pack).readBytes(entry);
    }

    public final byte[] readBytes(int entry) {
        return AssetLoader.load("pack" + pack + "/" + entry);
    }

    // Reads the pack's entries in order, one per call.
    public final void advance() {
        readBytes(next++);
    }
}
