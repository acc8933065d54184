package de.galvetix.pdfview.pdf;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Limited queue which will delete old enqueued elements. Used for limit count of enqueued elements
 */
public class LimitedLinkedBlockingQueue extends LinkedBlockingQueue<Runnable> {


    private static final long serialVersionUID = -7203683528098339596L;
    private int sizeLimit;

    public LimitedLinkedBlockingQueue(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    @Override
    public boolean offer(Runnable e) {
        // Drops the oldest queued tasks from the head so the newest one is kept. sizeLimit must be
        // at least 1, otherwise remove() throws on an empty queue.
        while (size()>=sizeLimit){
            remove();
        }
        return super.offer(e);
    }


}
