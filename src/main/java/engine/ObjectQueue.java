package engine;

/**
 * Fixed-capacity circular queue of objects.
 * Provides queue operations (offer, poll) and iteration capabilities.
 *
 * @see Sprite
 */
public class ObjectQueue {

    /** Current item count in queue */
    private int size;

    /** Backing array of the queue */
    private Object[] array;

    /** Write pointer for offer operations (tail of queue) */
    private int tail;

    /** Read pointer for poll operations (front of queue) */
    private int front;

    /** Iterator position for circular traversal via next() */
    private int iteratePos;

    /**
     * Creates a queue from an existing object array.
     * The size is set to the array length (all slots considered filled).
     *
     * @param items Pre-populated object array to wrap
     */
    public ObjectQueue (Object[] items) {
        this.array = items;
        // Starts full with front and tail at 0: offer is ignored until a poll frees slot 0, which
        // the next offer then fills.
        this.size = items.length;
    }

    /**
     * Creates an empty queue with the given capacity.
     *
     * @param capacity Maximum number of objects the queue can hold
     */
    public ObjectQueue (int capacity) {
        // Capacity must be positive; with 0, poll and offer divide by zero and throw
        // ArithmeticException, even on an empty queue.
        this.array = new Object[capacity];
    }

    /**
     * Retrieves the object at a specific offset from the front.
     * Uses circular array indexing.
     *
     * @param index Offset from front position (0 = front, 1 = second, etc.)
     * @return Object at the computed position
     */
    public Object peekAt(int index) {
        // index is not checked against size, so offsets past the last item wrap around the backing
        // array.
        return this.array[(index + this.front) % this.array.length];
    }

    /**
     * Removes all objects from the queue by polling until empty,
     * then resets all pointers.
     */
    public void clear() {
        // Keep pulling objects until queue is empty
        while (this.poll() != null) {}

        // Reset all state
        this.size = 0;
        this.iteratePos = 0;
        this.tail = 0;
        this.front = 0;
    }

    /**
     * Returns the next object in circular iteration order.
     * Wraps around to start when reaching the end of the queue.
     *
     * @return Next object in the iteration sequence
     */
    public Object next() {
        // iteratePos counts from front and wraps to 0 after size items: with size 3 it returns
        // offsets 0, 1, 2, 0. On an empty queue it keeps returning the front slot.
        Object item = this.array[(this.front + this.iteratePos) % this.array.length];
        this.iteratePos = (this.iteratePos + 1) % this.array.length;

        // Reset to front if beyond end
        if (this.iteratePos > this.size - 1) {
            this.iteratePos = 0;
        }

        return item;
    }

    /**
     * Removes and returns the object at the front of the queue.
     * Clears the removed slot to allow garbage collection.
     *
     * @return Front object, or null if queue is empty
     */
    public Object poll() {
        int nextFront = (this.front + 1) % this.array.length;

        if (this.size > 0) {
            // Retrieve front object
            Object item = this.array[this.front];

            // Clear slot for GC and advance front pointer
            this.array[this.front] = null;
            this.front = nextFront;
            this.size--;

            return item;
        }

        return null;
    }

    /**
     * Adds an object to the end of the queue.
     * Only adds if the queue has not reached capacity.
     *
     * @param item Object to add to the queue
     */
    public void offer(Object item) {
        int nextBack = (this.tail + 1) % this.array.length;

        // A full queue drops the item without any signal.
        if (this.size < this.array.length) {
            this.array[this.tail] = item;
            this.tail = nextBack;
            this.size++;
        }
    }

    /**
     * Returns the current number of objects in the queue.
     *
     * @return Item count
     */
    public int size() {
        return this.size;
    }
}
