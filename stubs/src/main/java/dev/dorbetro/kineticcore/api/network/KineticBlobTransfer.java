// Stand-in for the platform's large-payload transfer: the members this project calls.
package dev.dorbetro.kineticcore.api.network;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/** Splits a payload into parts for several packets and joins them again. */
public final class KineticBlobTransfer {
    private KineticBlobTransfer() {
    }

    /** The payload in parts of at most partSize bytes; an empty payload is one empty part. */
    public static List<byte[]> split(byte[] data, int partSize) {
        List<byte[]> parts = new ArrayList<>();
        for (int start = 0; start < data.length || parts.isEmpty(); start += partSize) {
            parts.add(java.util.Arrays.copyOfRange(data, start, Math.min(data.length, start + partSize)));
        }
        return parts;
    }

    /** Collects the parts of payloads by request, within a size limit and a time limit. */
    public static final class Assembler {
        private final int maxBytes;
        private final long timeoutMillis;
        private final Map<Integer, Pending> pending = new HashMap<>();

        public Assembler(int maxBytes, long timeoutMillis) {
            this.maxBytes = maxBytes;
            this.timeoutMillis = timeoutMillis;
        }

        /** Adds a part; returns the whole payload once every part is in, else null. */
        @Nullable
        public synchronized byte[] accept(int request, int index, int total, byte[] data) {
            long now = System.currentTimeMillis();
            pending.values().removeIf(p -> now - p.started > timeoutMillis);
            Pending p = pending.computeIfAbsent(request, r -> new Pending(total, now));
            if (total != p.parts.length || index < 0 || index >= total || p.parts[index] != null
                    || p.bytes + data.length > maxBytes) {
                pending.remove(request);
                return null;
            }
            p.parts[index] = data;
            p.bytes += data.length;
            if (++p.received < total) {
                return null;
            }
            pending.remove(request);
            ByteArrayOutputStream whole = new ByteArrayOutputStream(p.bytes);
            for (byte[] part : p.parts) {
                whole.writeBytes(part);
            }
            return whole.toByteArray();
        }

        /** The share of a request's parts received so far. */
        public synchronized float progress(int request) {
            Pending p = pending.get(request);
            return p == null ? 0 : p.received / (float) p.parts.length;
        }

        /** Drops the parts of a request. */
        public synchronized void cancel(int request) {
            pending.remove(request);
        }

        private static final class Pending {
            final byte[][] parts;
            final long started;
            int received;
            int bytes;

            Pending(int total, long started) {
                this.parts = new byte[Math.max(0, total)][];
                this.started = started;
            }
        }
    }
}
