/*
 * Stores ints in a fixed array with a top index; pushes past capacity are dropped, and pop or peek
 * on an empty stack return 0, the same as a pushed 0.
 */
package engine;

/**
 * 固定容量的整数堆栈
 */
public class IntStack {

    private int[] values;
    private int top;

    public IntStack(int capacity) {

        values = new int[capacity];
    }

    /**
     * Reads the raw slot without checking it against top.
     */
    public int get(int i) {
        return values[i];
    }

    public void clear() {
        top = 0;
    }

    public int peek() {
        if (top > 0) {
            return values[top - 1];
        }
        return 0;
    }

    public int pop() {

        if (top > 0) {
            return values[--top];
        }

        return 0;


    }

    public void push(int value) {

        // Pushes beyond the capacity are silently dropped.
        if (top < values.length) {
            values[top++] = value;
        }

    }

    public int size() {
        return top;
    }
}
