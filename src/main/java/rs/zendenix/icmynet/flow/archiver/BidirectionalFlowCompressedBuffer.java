/*
 * Wraps a list of flows either as a GZIP-compressed, Java-serialized byte array, built by compress
 * and read back by decompress, or as CSV rows built by toCSV. writeExternal writes any CSV rows as
 * bracketed strings followed by the byte array, and readExternal reads objects until the end of
 * that custom data, rebuilding whichever form was written.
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
import java.io.OptionalDataException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/* 
 * Class representing list of buffer data. 
 * Class implements Externalizable interface. 
 * 
 * Holds either GZIP compressed serialized flows or their csv representation. 
 */
public class BidirectionalFlowCompressedBuffer implements Externalizable
{
	/**
	 * Set by shrink or readExternal; when readExternal loads it, csvLines is cleared.
	 */
	private byte[] compressed;
	private List<String[]> csvLines;

	/**
	 * Compress netflow storage list
	 * 
	 * @throws IOException 
	 */
	public static BidirectionalFlowCompressedBuffer compress(List<BidirectionalTinyFlow> buffer) throws IOException {
		BidirectionalFlowCompressedBuffer cbuff = new BidirectionalFlowCompressedBuffer();
		cbuff.shrink(buffer);
		return cbuff;
	}   // compress

	/**
	 * Decompress content
	 * 
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public List<BidirectionalTinyFlow> decompress() throws IOException, ClassNotFoundException {
		List<BidirectionalTinyFlow> list = expand();
		// expand returns null only when no compressed bytes are held, as for a buffer built by
		// toCSV.
		if (list== null) {
			throw new IllegalArgumentException("No compressed data found in buffer");
		} else {
			return list;
		}
	}   // decompress

	/**
	 * Byte count of the compressed form; 0 for a CSV-only buffer.
	 */
	public int length() {
		if (compressed != null) {
			return compressed.length;
		}
		return 0;
	}
	
	private void shrink(List<BidirectionalTinyFlow> buffer)
			throws IOException {
		ByteArrayOutputStream cbaos = new ByteArrayOutputStream();
		GZIPOutputStream cgzos = new GZIPOutputStream(cbaos, 2048, true);	// 2k, true = sync
		ObjectOutputStream coos = new ObjectOutputStream(cgzos);

		// write object
		coos.writeObject(buffer);
		// Flushing the object stream pushes its buffered bytes into GZIP; finish then writes the
		// GZIP trailer, so toByteArray copies a complete stream.
		coos.flush();

		// finish gzip output stream
		cgzos.finish();
		compressed = cbaos.toByteArray();
	}   // shrink

	@SuppressWarnings("unchecked")
	private List<BidirectionalTinyFlow> expand()
			throws IOException, ClassNotFoundException {

		List<BidirectionalTinyFlow> buffer = null;
		if (compressed != null) {
			ByteArrayInputStream bis = new ByteArrayInputStream(compressed);
			try (GZIPInputStream gzis = new GZIPInputStream(bis, 2048);
					ObjectInputStream ois = new ObjectInputStream(gzis)) {
				buffer = (List<BidirectionalTinyFlow>) ois.readObject();
			}
		}

		return buffer;
	}   // expand

	public BidirectionalFlowCompressedBuffer() {
		super();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		if (this.csvLines != null) {
			for (String[] lineList : this.csvLines) {
				// Arrays.toString renders a row as [a, b, c], an empty row as [] and a null row as
				// null; readExternal reverses these three shapes.
				String csv = Arrays.toString(lineList);
				out.writeObject(csv);
			}
		}
		if (this.compressed != null) {
			out.writeObject(this.compressed);
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		csvLines = new ArrayList<>();
		while (true) {
			Object obj;
			try {
				// Reading past the written objects raises OptionalDataException with eof set,
				// which marks the end of this object's data; any other OptionalDataException is
				// rethrown.
				obj = in.readObject();
			} catch (OptionalDataException e) {
				if (!e.eof) {
					throw e;
				}
				break;
			}
			if (obj instanceof byte[]) {
				// A byte array means the compressed form; csvLines is dropped so the buffer holds
				// that form alone.
				compressed = (byte[]) obj;
				csvLines = null;
				continue;
			}
			String csv = (String) obj;
			// Strips the brackets and splits on comma-space; the -1 limit keeps trailing empty
			// strings, so [1, , ] gives the three fields 1, empty and empty.
			String[] csvLine = "null".equals(csv) ? null
					: csv.length() == 2 ? new String[0] : csv.substring(1, csv.length() - 1).split(", ", -1);
			csvLines.add(csvLine);
		}
	}

	/**
	 * Produces a list of strings with csv representation of netflows
	 *
	 * @throws IOException
	 */
	public static BidirectionalFlowCompressedBuffer toCSV(List<BidirectionalTinyFlow> buffer) throws IOException {
		BidirectionalFlowCompressedBuffer cbuff = new BidirectionalFlowCompressedBuffer();
		cbuff.addCSVs(buffer);
		return cbuff;
	}

	/**
	 * A null buffer still leaves an empty, non-null row list.
	 */
	private void addCSVs(List<BidirectionalTinyFlow> buffer) {
		this.csvLines = new ArrayList<>();

		if(Objects.isNull(buffer)){
			return;
		}

		for(BidirectionalTinyFlow flow : buffer){
			csvLines.add(flow.toCSVRow());
		}
	}

	public List<String[]> getCsvLines() {
		return csvLines;
	}

}   // BidirectionalFlowCompressedBuffer
