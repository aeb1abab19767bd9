package unnamed;

import java.io.IOException;

/**
 * The packs this project ships are stored unencoded, so decode hands its bytes back unchanged.
 */
public final class ByteCodec {

    /**
     * Hands back the very array it was given, not a copy, so later writes to either are seen by
     * both.
     */
    public static byte[] decode(final byte[] data) throws IOException {
        return data;
    }
}
