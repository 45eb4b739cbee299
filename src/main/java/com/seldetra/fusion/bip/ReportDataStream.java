package com.seldetra.fusion.bip;

import com.seldetra.core.err.FdbcError;
import com.seldetra.core.util.Base64s;
import com.seldetra.core.util.Strings;
import com.seldetra.core.xml.XmlScan;

import java.io.IOException;
import java.io.InputStream;

/**
 * A report's output kept on the server under a {@code reportFileID}, read chunk by chunk with
 * downloadReportDataChunk as the reader asks for it. Each answer carries a base-64
 * {@code reportDataChunk} and the {@code reportDataOffset} to ask from next; -1, an empty offset
 * or an empty chunk ends the output.
 */
public final class ReportDataStream extends InputStream {

    private final BiCatalogClient client;
    private final String fileId;
    private final long chunkSize;
    /**
     * The chunk starts empty and the offset at 0, so the first read fetches from the start of the
     * output.
     */
    private byte[] chunk = new byte[0];
    private int at;
    /** Where the next chunk begins; -1 once the last has been fetched. */
    private long offset;

    public ReportDataStream(BiCatalogClient client, String fileId, long chunkSize) {
        this.client = client;
        this.fileId = fileId;
        this.chunkSize = chunkSize;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // The byte is masked to 0-255 so that 0xff is not returned as -1, which would mean the
        // end.
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int from, int length) throws IOException {
        // A zero-length read returns 0 without fetching, as InputStream requires.
        if (length == 0) {
            return 0;
        }
        // Each fetch leaves either a non-empty chunk or an offset of -1, so this loop ends after
        // one fetch.
        while (at >= chunk.length) {
            if (offset < 0) {
                return -1;
            }
            fetch();
        }
        int n = Math.min(length, chunk.length - at);
        System.arraycopy(chunk, at, buffer, from, n);
        at += n;
        return n;
    }

    private void fetch() throws IOException {
        BiResponse r = client.downloadReportDataChunk(fileId, offset, chunkSize);
        if (!r.isSuccess()) {
            throw new IOException(r.fault().faultString());
        }
        String data = XmlScan.text(r.body(), "reportDataChunk");
        byte[] bytes = Strings.isEmpty(data) ? new byte[0] : Base64s.decodeMimeBytes(data);
        if (bytes == null) {
            throw new IOException(FdbcError.OUTPUT_NOT_BASE64.summary());
        }
        String next = Strings.trimToNull(XmlScan.text(r.body(), "reportDataOffset"));
        try {
            // An empty chunk ends the output even when an offset came with it, so the same offset
            // is never asked for again and again.
            offset = bytes.length == 0 || next == null ? -1 : Long.parseLong(next);
        } catch (NumberFormatException e) {
            throw new IOException("unreadable reportDataOffset [" + next + "]", e);
        }
        // The chunk is replaced only after its offset has parsed. On a failure the old position
        // stays, and the next read asks for the same chunk again.
        chunk = bytes;
        at = 0;
    }
}
