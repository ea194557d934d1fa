/*
 * Passes data from a producer to a consumer through a fixed ring of 256 reusable 4096-byte
 * buffers. The producer claims a slot with getNextInputBuffer, fills it with Buffer.read, and
 * calls markComplete at the end. The consumer polls getNextOutputBuffer, which returns null when
 * nothing is ready. Both cursors only grow and are mapped onto slots by modulo, while inWaits and
 * outWaits count stalls on each side.
 */
package nextapp.websharing.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BufferRing {
    private static final int BUFFER_COUNT = 256;
    private static final int BUFFER_SIZE = 4096;
    
    private volatile int inCursor = -1;
    private volatile int outCursor = 0;
    private volatile boolean complete = false;
    private Object incrementLock = new Object();
    
    public int inWaits = 0;
    public int outWaits = 0;
    
    public class Buffer {
        public int length = 0;
        public byte[] data = new byte[BUFFER_SIZE];
        
        public boolean read(InputStream in)
        throws IOException {
            // A read may return fewer than 4096 bytes, and length records how many, so write sends
            // only those.
            length = in.read(data);
            
            // A value of -1 means EOF.
            return length != -1;
        }
        
        public void write(OutputStream out) 
        throws IOException {
            out.write(data, 0, length);
        }
    }
    
    private Buffer[] buffers = new Buffer[BUFFER_COUNT];
    
    public BufferRing() {
        for (int i = 0; i < buffers.length; i++) {
            buffers[i] = new Buffer();
        }
    }
    
    public void markComplete() {
        complete = true;
    }
    
    /**
     * Get the next buffer to write to.
     */
    public Buffer getNextInputBuffer() {
        // Waits in 10 ms steps while 254 slots ahead, e.g. inCursor 300 and outCursor 46, so
        // neither unread data nor the buffer the reader took last is overwritten.
        while ((inCursor - outCursor) >= BUFFER_COUNT - 2) {
            try {
                inWaits++;
                Thread.sleep(10);
            } catch (InterruptedException e) {
                
            }
        }
        synchronized (incrementLock) {
            ++inCursor;
        }
        
        // inCursor starts at -1, so the first call returns slot 0, and cursor 257 maps to slot 1.
        return buffers[inCursor % BUFFER_COUNT];
    }
    
    /**
     * Get the next buffer to read from.
     */
    public Buffer getNextOutputBuffer() {
        // While the reader has caught up, it gets null. With both cursors at 5, slot 5 may still
        // be filling, so it is handed out only once complete is set.
        if (outCursor >= inCursor) {
            if (outCursor != inCursor) {
                outWaits++;
                return null;
            } else if (!complete) {
                outWaits++;
                return null;
            }
        }
        
        Buffer buffer = buffers[outCursor % BUFFER_COUNT];
        synchronized (incrementLock) {
            ++outCursor;
        }           
        return buffer;
    }
    
    public boolean isComplete() {
        return complete;
    }
}
