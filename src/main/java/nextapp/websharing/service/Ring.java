/*
 * Copies an input stream to an output stream through a fixed ring of buffers, reading on the
 * caller's thread in process while an inner thread writes. inCursor is the slot the reader claimed
 * last and outCursor the next slot to write, both moved under incrementLock; each side waits on
 * its own monitor and wakes the other after moving. setProgressListener must be called before
 * process, which returns after the writer ends and rethrows an IOException from either side.
 */
package nextapp.websharing.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Ring {

    private ProgressListener progressListener;

    /**
     * Starts at -1 for no slot claimed, so before the first read inCursor - outCursor is -1.
     */
    private volatile int inCursor = -1;
    private volatile int outCursor = 0;
    private boolean readComplete = false;

	private final Object incrementLock = new Object();
	private final Object inWaiter = new Object();
	private final Object outWaiter = new Object();
	
    /**
     * Counts of how often the reader and the writer had to wait.
     */
    public int inWaits = 0;
    public int outWaits = 0;
    
    private IOException exception = null;
    private boolean error = false;
    
	private InputStream in;
    private OutputStream out;
    
	private OutputThread outputThread;
    
    private Buffer[] buffers;
    
    public Ring(InputStream in, OutputStream out, int bufferSize, int bufferCount) {
    	this.in = in;
    	this.out = out;
    	
    	outputThread = new OutputThread();
    	
    	buffers = new Buffer[bufferCount];
    	for (int i = 0; i < buffers.length; i++) {
			buffers[i] = new Buffer(bufferSize);
		}
    }

    /**
	 * Always returns false; cancellation is not supported.
	 */
	public boolean isCanceled() {
		return false;
	}

	public void process() throws IOException {    
        outputThread.start();
        
		// Wait until the output thread is actually running before continuing,
		// otherwise our ability to check for exceptions in the output thread
		// becomes compromised.
        while (true) {
        	if (outputThread.ready) {
        		break;
        	} else {
        		try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// Don't care
				}
        	}
        }
        
        try {
	        while (!readComplete) {
	        	if (isCanceled())
	        		break;
	        	
	        	// Keeps the reader off the writer's slot: with 4 buffers inCursor can reach 3
	        	// while outCursor is 0, using slots 3 and 0; one more step would map to slot 0.
	        	while (inCursor - outCursor >= buffers.length - 1) {
	    			if (exception != null) {
	    				throw exception;
	    			}
	    			
	    			try {
	    				inWaits++;
	    				synchronized (inWaiter) {
	    				    // The one-second timeout rechecks the cursors and the writer's
	    				    // exception even if a notify came before this wait began.
	    				    inWaiter.wait(1000);
	    				}
	    			} catch (InterruptedException e) {
	    				// Don't care
	    			}

	    			if (isCanceled())
	    				return;
	    		}
	        	
	        	// The slot is claimed before it is filled, and the writer only writes slots below
	        	// inCursor, so it never sends a buffer still being read into.
	        	synchronized (incrementLock) {
	        		++inCursor;
	        	}
	        	
	    
	        	Buffer buffer = buffers[inCursor % buffers.length];
	        	buffer.length = in.read(buffer.data);
	        	if (buffer.length == -1) {
	        		readComplete = true;
				}
	        	
	        	synchronized (outWaiter) {
	        		outWaiter.notifyAll();
	        	}
	        	
	        	// Called once per read with the byte count, and with -1 for the last read at end
	        	// of input.
	        	progressListener.progress(buffer.length);
	        }
        } catch (IOException ex) {
        	// Tells the writer to stop; the join in finally waits for it before the exception
        	// leaves.
        	error = true;
        	throw ex;
        } finally {
        	try {
				outputThread.join();
			} catch (InterruptedException e) {
				// Don't care
			}
        }
        // A writer failure that the wait loop did not see, as with input shorter than the ring,
        // is rethrown once the writer has ended.
        if (exception != null) {
        	throw exception;
        }
    }

	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	private class OutputThread extends Thread {

		private boolean ready = false;
		
		@Override
		public void run() {
			try {
				ready = true;
				write();
			} catch (IOException ex) {
				exception = ex;
			}
		}
	}
	
	private void write() throws IOException {
		int available;
		boolean readStarted;
		synchronized (incrementLock) {
			available = inCursor - outCursor;
			if (inCursor > -1) {
				readStarted = true;
			} else {
				readStarted = false;
			}
		}
		
		while (true) {
			// A positive gap means finished slots are waiting; the slot at inCursor is held back
			// until the reader moves on, so the end-of-input slot is never written.
			if (available > 0) {
				if (error || isCanceled()) {
					return;
				}
				Buffer buffer = buffers[outCursor % buffers.length];
				out.write(buffer.data, 0, buffer.length);
				
				synchronized (incrementLock) {
					++outCursor;
					available = inCursor - outCursor;
					if (inCursor > -1) {
						readStarted = true;
					} else {
						readStarted = false;
					}
				}
				
				synchronized (inWaiter) {
				    inWaiter.notifyAll();
				}
			} else if (readComplete) {
				return;
			} else {
				if (error || isCanceled()) {
					return;
				}
				// available is -1 before reading starts; once it has, a negative value could only
				// mean the writer passed the reader.
				if (readStarted && available != 0) {
					throw new IOException("Output cursor advanced beyond input cursor, should never occur: In=" + inCursor + ", Out=" + outCursor);
				}
				
				++outWaits;
				try {
					synchronized (outWaiter) {
					    outWaiter.wait(1000);
					}
				} catch (InterruptedException e) {
					// Don't care
				}
				
				synchronized (incrementLock) {
					available = inCursor - outCursor;
					if (inCursor > -1) {
						readStarted = true;
					} else {
						readStarted = false;
					}
				}
			}
		}
	}
	
	public class Buffer {
		public int length = 0;
		public byte[] data;
		
		public Buffer(int size) {
			data = new byte[size];
		}
	}

	
	public interface ProgressListener {
		public void progress(int readThisLoop);
	}
}
