/*
 * A ByteArrayOutputStream whose backing arrays are taken from a Volley ByteArrayPool and given
 * back to it. Each write first makes sure there is room, and growth swaps pooled buffers. close
 * and finalization hand the current buffer back to the pool.
 */
package app.net;

import com.android.volley.toolbox.ByteArrayPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PooledByteArrayOutputStream extends ByteArrayOutputStream {

    private final ByteArrayPool mPool;

    public PooledByteArrayOutputStream(ByteArrayPool pool, int size) {
        mPool = pool;
        // Every request asks the pool for at least 256 bytes.
        buf = pool.getBuf( Math.max(size, 256) );
    }

    private void ensureCapacity(int minCapacity) {
        // Is the existing buffer large enough?
        if (count + minCapacity <= buf.length) {
            // Yes. No need to resize.
            return;
        }

        // No, resize and copy result over.
        byte[] newbuf = mPool.getBuf( (count + minCapacity) * 2 );
        System.arraycopy(buf, 0, newbuf, 0, count);
        // The old buffer goes back to the pool only after its bytes have been copied.
        mPool.returnBuf( buf );
        buf = newbuf;
    }

    @Override
    public void close() throws IOException {
        mPool.returnBuf( buf );
        buf = null;
        super.close();
    }

    @Override
    public void finalize() {
        mPool.returnBuf(buf);
    }

    @Override
    public synchronized void write(int oneByte) {
        ensureCapacity(1);
        super.write(oneByte);
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int len) {
        ensureCapacity(len);
        super.write(buffer, offset, len);
    }

}
