// The PC's end of a stand-in peer connection (stubs/, test class path only; no such class is in
// the WebRTC library). A test or a try plays the PC with it: it makes the offer that the PC site
// sends through the relay, accepts the phone's answer read back from the relay, and then holds
// the PC's ends of the data channels, keeping what the phone sends on each.
package org.webrtc;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RemotePeer {
    /** Phone ends that set an answer as local description, by that answer. */
    static final Map<String, PeerConnection> answered = new ConcurrentHashMap<>();
    private final List<String> labels;
    private final Map<String, DataChannel> ends = new ConcurrentHashMap<>();
    private final Map<String, List<DataChannel.Buffer>> received = new ConcurrentHashMap<>();

    public RemotePeer(String... labels) {
        this.labels = Arrays.asList(labels);
    }

    /** The PC's offer: screen video to receive (VP8, VP9, H264) and the data channels' SCTP. */
    public String offer() {
        return "v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "a=group:BUNDLE 0 1\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96 98 102\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\n"
            + "a=ice-ufrag:pcpc\r\na=ice-pwd:pcpcpcpcpcpcpcpcpcpcpcpc\r\na=setup:actpass\r\na=recvonly\r\na=rtcp-mux\r\n"
            + "a=rtpmap:96 VP8/90000\r\na=rtcp-fb:96 nack\r\na=rtpmap:98 VP9/90000\r\n"
            + "a=rtpmap:102 H264/90000\r\na=fmtp:102 profile-level-id=42e01f;packetization-mode=1\r\n"
            + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:1\r\n"
            + "a=ice-ufrag:pcpc\r\na=ice-pwd:pcpcpcpcpcpcpcpcpcpcpcpc\r\na=setup:actpass\r\na=sctp-port:5000\r\n";
    }

    /** Sets the phone's answer; the channels open on both ends. */
    public void accept(String answer) {
        PeerConnection phone = answered.remove(answer);
        if (phone == null) throw new IllegalStateException("no phone end set this answer");
        phone.connect(ends, labels);
        for (Map.Entry<String, DataChannel> entry : ends.entrySet()) {
            List<DataChannel.Buffer> list = received.computeIfAbsent(entry.getKey(), k -> new CopyOnWriteArrayList<>());
            entry.getValue().registerObserver(new DataChannel.Observer() {
                @Override
                public void onBufferedAmountChange(long previousAmount) {
                }

                @Override
                public void onStateChange() {
                }

                @Override
                public void onMessage(DataChannel.Buffer buffer) {
                    list.add(buffer);
                }
            });
        }
    }

    public DataChannel channel(String label) {
        return ends.get(label);
    }

    public boolean send(String label, String text) {
        return channel(label).send(new DataChannel.Buffer(
            java.nio.ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), false));
    }

    /** What the phone sent on a channel, in order. */
    public List<DataChannel.Buffer> received(String label) {
        return received.getOrDefault(label, new ArrayList<>());
    }

    /** The text messages among them. */
    public List<String> texts(String label) {
        List<String> texts = new ArrayList<>();
        for (DataChannel.Buffer buffer : received(label)) {
            if (!buffer.binary) texts.add(StandardCharsets.UTF_8.decode(buffer.data.duplicate()).toString());
        }
        return texts;
    }

    public void close() {
        for (DataChannel channel : ends.values()) channel.close();
    }
}
