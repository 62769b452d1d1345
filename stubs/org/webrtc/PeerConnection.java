// Stand-in for the native WebRTC engine's PeerConnection (stubs/, test class path only). It takes
// the PC's offer, answers it with an answer made from it (only the codecs that the encoder factory
// offers, the directions turned around, its own ICE and DTLS values), reports one local host
// candidate, and once the PC's end (RemotePeer) accepts that answer, links the PC's data channels
// to this end in memory.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PeerConnection {
    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onDataChannel(DataChannel channel);

        default void onConnectionChange(PeerConnectionState newState) {
        }
    }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("ICE server without urls");
                return new IceServer(urls, username, password);
            }
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final Observer observer;
    private final Set<String> codecNames = new HashSet<>();
    final List<MediaStreamTrack> tracks = new ArrayList<>();
    private final List<DataChannel> channels = new ArrayList<>();
    private SessionDescription remote;
    private SessionDescription local;
    private volatile PeerConnectionState state = PeerConnectionState.NEW;

    PeerConnection(Observer observer, VideoCodecInfo[] codecs) {
        this.observer = observer;
        for (VideoCodecInfo codec : codecs) codecNames.add(codec.name.toUpperCase());
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (state == PeerConnectionState.CLOSED || track.isDisposed()) throw new IllegalStateException("closed");
        tracks.add(track);
        // Returns null, where WebRTC returns the RtpSender it makes for the added track.
        return null;
    }

    /**
     * Only an offer is taken as remote description, and the observer is called at once on the
     * caller's thread, whereas WebRTC also accepts answers and reports from its own signaling
     * thread.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        if (description.type != SessionDescription.Type.OFFER || !description.description.startsWith("v=0")) {
            sdpObserver.onSetFailure("remote description is not an offer");
            return;
        }
        remote = description;
        sdpObserver.onSetSuccess();
    }

    /**
     * The constraints are ignored; the answer is built as text from the stored offer by answer
     * below.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remote == null) {
            sdpObserver.onCreateFailure("no remote offer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, answer(remote.description)));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        if (remote == null || description.type != SessionDescription.Type.ANSWER) {
            sdpObserver.onSetFailure("no offer to answer");
            return;
        }
        local = description;
        state = PeerConnectionState.CONNECTING;
        // Recorded before success is reported, since the app then sends the answer to the PC.
        RemotePeer.answered.put(description.description, this);
        sdpObserver.onSetSuccess();
        String mid = value(description.description, "a=mid:");
        observer.onIceCandidate(new IceCandidate(mid, 0,
            "candidate:1 1 udp 2122260223 127.0.0.1 " + (49152 + RANDOM.nextInt(16000)) + " typ host"));
    }

    public SessionDescription getLocalDescription() {
        return local;
    }

    /** The PC set this end's answer: its channels open here. */
    synchronized void connect(Map<String, DataChannel> farEnds, List<String> labels) {
        if (state != PeerConnectionState.CONNECTING) throw new IllegalStateException("not connecting: " + state);
        state = PeerConnectionState.CONNECTED;
        observer.onConnectionChange(state);
        for (String label : labels) {
            DataChannel[] ends = DataChannel.pair(label);
            channels.add(ends[0]);
            farEnds.put(label, ends[1]);
            ends[0].open();
            ends[1].open();
            observer.onDataChannel(ends[0]);
        }
    }

    public void close() {
        if (state == PeerConnectionState.CLOSED) return;
        state = PeerConnectionState.CLOSED;
        RemotePeer.answered.values().remove(this);
        for (DataChannel channel : channels) channel.close();
        observer.onConnectionChange(PeerConnectionState.CLOSED);
    }

    /**
     * WebRTC's dispose also releases the native connection, its senders and its receivers; here it
     * only closes.
     */
    public void dispose() {
        close();
    }

    private static String value(String sdp, String prefix) {
        for (String line : sdp.split("\r?\n")) if (line.startsWith(prefix)) return line.substring(prefix.length());
        return null;
    }

    /**
     * The fingerprint is 32 random bytes with no certificate behind it, and no engine negotiates:
     * the answer is pieced together from the offer's lines.
     */
    private String answer(String offer) {
        byte[] fingerprint = new byte[32];
        RANDOM.nextBytes(fingerprint);
        StringBuilder print = new StringBuilder();
        for (byte b : fingerprint) print.append(print.length() == 0 ? "" : ":").append(String.format("%02X", b));
        String ice = "a=ice-ufrag:" + Long.toHexString(RANDOM.nextLong()).substring(0, 8)
            + "\r\na=ice-pwd:" + Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong())
            + "\r\na=fingerprint:sha-256 " + print + "\r\na=setup:active\r\n";
        StringBuilder out = new StringBuilder("v=0\r\no=- " + Math.abs(RANDOM.nextLong()) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        String bundle = value(offer, "a=group:BUNDLE ");
        if (bundle != null) out.append("a=group:BUNDLE ").append(bundle).append("\r\n");
        for (String section : offer.split("\r?\n(?=m=)")) {
            if (!section.startsWith("m=")) continue;
            String[] lines = section.split("\r?\n");
            String[] media = lines[0].substring(2).split(" ");
            String mid = value(section, "a=mid:");
            List<String> kept = new ArrayList<>();
            if (media[0].equals("video")) {
                for (String format : Arrays.asList(media).subList(3, media.length)) {
                    String map = value(section, "a=rtpmap:" + format + " ");
                    if (map != null && codecNames.contains(map.split("/")[0].toUpperCase())) kept.add(format);
                }
            }
            if (media[0].equals("application")) {
                out.append("m=application 9 ").append(media[2]).append(" webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\n")
                    .append("a=mid:").append(mid).append("\r\n").append(ice).append("a=sctp-port:5000\r\n");
            } else if (!kept.isEmpty()) {
                String direction = section.contains("a=recvonly") || section.contains("a=sendrecv") ? "sendonly" : "inactive";
                out.append("m=video 9 ").append(media[2]).append(" ").append(String.join(" ", kept))
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid).append("\r\n").append(ice)
                    .append("a=").append(direction).append("\r\na=rtcp-mux\r\n");
                for (String line : lines) {
                    for (String format : kept) {
                        if (line.matches("a=(rtpmap|fmtp|rtcp-fb):" + format + " .*")) out.append(line).append("\r\n");
                    }
                }
            } else {
                out.append("m=").append(media[0]).append(" 0 ").append(media[2]).append(" ")
                    .append(String.join(" ", Arrays.asList(media).subList(3, media.length)))
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid).append("\r\na=inactive\r\n");
            }
        }
        return out.toString();
    }
}
