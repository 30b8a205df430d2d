/*
 * Holds a list of TinyFlow records as one in-memory byte array that is Java-serialized and then
 * gzip-compressed, and writes that array with a length prefix when itself externalized. compress
 * calls shrink, which pushes the list through an object stream into a gzip stream. decompress
 * calls expand, which runs the same chain in reverse and rejects a buffer holding no array. The
 * byte array is the only state, and both shrink and readExternal replace it.
 */
package rs.zendenix.icmynet.flow.archiver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressedBuffer implements Externalizable {

    private byte[] compressed;

    public static CompressedBuffer compress(List<TinyFlow> buffer) throws IOException {

        CompressedBuffer cbuff = new CompressedBuffer();

        cbuff.shrink(buffer);

        return cbuff;
    }

    public List<TinyFlow> decompress() throws IOException, ClassNotFoundException {

        List<TinyFlow> list = expand();

        // expand returns null only when no array is held, as after the no-arg constructor with no
        // readExternal call.
        if (list == null) {

            throw new IllegalArgumentException("No compressed data found in buffer");
        }

        return list;
    }

    /**
     * Returns the length of the compressed data.
     *
     * @return length of compressed data
     */
    public int length() {

        if (compressed != null) {

            return compressed.length;
        }
        return 0;
    }

    private void shrink(List<TinyFlow> buffer) throws IOException {

        ByteArrayOutputStream cbaos = new ByteArrayOutputStream();
        // The 2048 is the gzip buffer size, and true turns on sync flush.
        GZIPOutputStream cgzos = new GZIPOutputStream(cbaos, 2048, true);
        ObjectOutputStream coos = new ObjectOutputStream(cgzos);

        coos.writeObject(buffer);
        // flush moves the object stream's buffered block data into the gzip stream, and finish
        // then writes the gzip trailer without closing the byte stream, so toByteArray gets a
        // complete gzip member that GZIPInputStream can read to its end.
        coos.flush();
        cgzos.finish();

        compressed = cbaos.toByteArray();
    }

    private List<TinyFlow> expand() throws IOException, ClassNotFoundException {

        List<TinyFlow> buffer = null;

        if (compressed != null) {

            ByteArrayInputStream bis = new ByteArrayInputStream(compressed);
            try (GZIPInputStream gzis = new GZIPInputStream(bis, 2048);
                    ObjectInputStream ois = new ObjectInputStream(gzis)) {

                // The cast is unchecked, so element types are not verified here.
                buffer = (List<TinyFlow>) ois.readObject();
            }
        }

        return buffer;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {

        // The length prefix lets readExternal size the array before reading it.
        out.writeInt(compressed.length);

        out.write(compressed);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

        int length = in.readInt();

        compressed = new byte[length];

        // readByte throws EOFException if the stream ends before length bytes.
        for (int i = 0; i < length; ++i) {

            compressed[i] = in.readByte();
        }
    }
}
