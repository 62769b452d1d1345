// Stand-in for the native WebRTC engine's DataChannel (stubs/, test class path only): the two ends
// of a channel are linked in memory, so a test can play the PC's end.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DataChannel {
    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final String label;
    private volatile State state = State.CONNECTING;
    private DataChannel other;
    private Observer observer;
    private final List<Buffer> waiting = new ArrayList<>();

    private DataChannel(String label) {
        this.label = label;
    }

    /** Two linked ends of one channel; both open at once. */
    static DataChannel[] pair(String label) {
        DataChannel near = new DataChannel(label);
        DataChannel far = new DataChannel(label);
        near.other = far;
        far.other = near;
        return new DataChannel[] {near, far};
    }

    void open() {
        state = State.OPEN;
        Observer current = observer;
        if (current != null) current.onStateChange();
    }

    public synchronized void registerObserver(Observer observer) {
        this.observer = observer;
        // Messages that came before an observer are handed over, as the engine does.
        for (Buffer buffer : waiting) observer.onMessage(buffer);
        waiting.clear();
    }

    public synchronized void unregisterObserver() {
        observer = null;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    /**
     * Always 0 in this stub, whereas the real channel reports the bytes still queued for sending.
     */
    public long bufferedAmount() {
        return 0;
    }

    /**
     * Goes straight to CLOSED and notifies the observer at once, with no CLOSING step. It also
     * closes the linked end, whereas the real engine closes asynchronously.
     */
    public void close() {
        if (state == State.CLOSED) return;
        state = State.CLOSED;
        Observer current = observer;
        if (current != null) current.onStateChange();
        other.close();
    }

    public boolean send(Buffer buffer) {
        if (state != State.OPEN || other.state != State.OPEN) return false;
        ByteBuffer copy = ByteBuffer.allocate(buffer.data.remaining());
        copy.put(buffer.data.duplicate()).flip();
        other.receive(new Buffer(copy, buffer.binary));
        return true;
    }

    private void receive(Buffer buffer) {
        Observer current;
        synchronized (this) {
            current = observer;
            if (current == null) {
                waiting.add(buffer);
                return;
            }
        }
        current.onMessage(buffer);
    }

    public void dispose() {
        close();
    }
}
