/*
 * Frames, authenticates and sends tunnel packets over a UDP socket, and receives, checks and
 * unwraps them. send takes the next number from a counter starting at 1 and writes the header with
 * a zeroed MAC slot. It then fills that slot with a MAC computed from txKey over the counter,
 * session id and payload. receive parses the same layout and verifies the MAC with rxKey. It then
 * checks the session id and runs the counter through a ReplayWindow, which accepts each counter at
 * most once within a span of 4096.
 */
package app.tunnel;

import errors.ControlSessionException;
import kotlin.text.Charsets;
import vpn.control.ControlUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class UdpTransport {
    public final DatagramSocket socket;

    public final String sessionId;

    public final byte[] txKey;

    public final byte[] rxKey;

    /**
     * Last counter sent; it is 0 before the first send, so the first frame carries 1.
     */
    public long sendCounter;

    /**
     * Shared by receive calls; every read or write of it happens inside synchronized(replay).
     */
    public final ReplayWindow replay;

    public UdpTransport(DatagramSocket socket, String sessionId, byte[] txKey, byte[] rxKey) {
        this.socket = socket;
        this.sessionId = sessionId;
        this.txKey = txKey;
        this.rxKey = rxKey;
        this.replay = new ReplayWindow();
    }

    // Frame layout: magic, version, session id length, counter, 32-byte MAC, session id, payload.
    public final int receive(byte[] buffer) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
        // A fresh 64 KiB buffer on each call, then trimmed to the datagram's actual length.
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        this.socket.receive(packet);
        byte[] receivedPacket = Arrays.copyOf(packet.getData(), packet.getLength());
        byte[] rxKey = this.rxKey;
        // 46 is the fixed header: 4 magic + 1 version + 1 id length + 8 counter + 32 MAC.
        if (receivedPacket.length < 46) {
            throw new ControlSessionException("UDP frame is too short.", null);
        }
        ByteBuffer frame = ByteBuffer.wrap(receivedPacket).order(ByteOrder.BIG_ENDIAN);
        // Must equal the constant that send writes.
        if (frame.getInt() != 1313887793) {
            throw new ControlSessionException("Unexpected UDP packet magic.", null);
        }
        if (frame.get() != 1) {
            throw new ControlSessionException("Unsupported UDP packet version.", null);
        }
        // Masked to 0–255, so a length byte above 127 is not read as negative.
        int sessionIdLength = frame.get() & 0xff;
        long packetNumber = frame.getLong();
        byte[] mac = new byte[32];
        frame.get(mac);
        // The frame must hold the header plus the id; an id length of 36 needs at least 82 bytes.
        // Everything after the id is payload, which may be empty.
        if (receivedPacket.length < sessionIdLength + 46) {
            throw new ControlSessionException("UDP frame was truncated.", null);
        }
        byte[] sessionIdBytes = new byte[sessionIdLength];
        frame.get(sessionIdBytes);
        int payloadLength = frame.remaining();
        byte[] payload = new byte[payloadLength];
        frame.get(payload);
        // The MAC is checked before the session id and counter, so a frame that fails
        // authentication never touches the replay window. The compare takes the same time
        // wherever the bytes differ, so its timing tells a sender nothing of the right MAC.
        if (!MessageDigest.isEqual(mac, ControlUtils.computeFrameMac(rxKey, packetNumber, sessionIdBytes, payload))) {
            throw new ControlSessionException("UDP packet authentication failed.", null);
        }
        // The authenticated id bytes are decoded as UTF-8 and must equal this transport's
        // sessionId.
        if (!new String(sessionIdBytes, Charsets.UTF_8).equals(this.sessionId)) {
            throw new ControlSessionException("Received UDP frame for another session.", null);
        }
        ReplayWindow replay = this.replay;
        // Sliding window over the last 4096 counters; bit n marks highestCounter - n as seen.
        synchronized (replay) {
            // Zero, and values that read as negative because their top bit is set, are rejected
            // before any state changes.
            if (packetNumber <= 0L) {
                throw new ControlSessionException("UDP packet counter must be greater than zero.", null);
            }
            // The first accepted counter becomes the window top, whatever its value.
            if (!replay.initialized) {
                replay.highestCounter = packetNumber;
                replay.bitmap[0] = 1L;
                replay.initialized = true;
            } else {
                long highest = replay.highestCounter;
                if (packetNumber > highest) {
                    long advance = packetNumber - highest;
                    // An advance of 4096 or more leaves no earlier counter inside the window, so
                    // the whole map is cleared.
                    if (advance >= 4096L) {
                        long[] bitmap = replay.bitmap;
                        Arrays.fill(bitmap, 0, bitmap.length, 0L);
                    } else {
                        // Shifts the 4096-bit map left by advance bits, with word 0 holding the
                        // lowest bits. For advance 70, wordShift is 1 and bitShift is 6, so word w
                        // takes word w-1 shifted left 6 plus the top 6 bits of word w-2. Bits
                        // moved past word 63 leave the window.
                        int shift = (int) advance;
                        long[] bitmap = replay.bitmap;
                        if (shift != 0) {
                            int wordShift = shift / 64;
                            int bitShift = shift % 64;
                            long[] shifted = new long[64];
                            for (int word = 63; -1 < word; word--) {
                                int source = word - wordShift;
                                if (source >= 0) {
                                    long value = shifted[word] = bitmap[source] << bitShift;
                                    // The carry is skipped when bitShift is 0, because Java masks
                                    // a shift by 64 to 0 and would OR in the whole word.
                                    if (bitShift != 0 && source > 0) {
                                        source--;
                                        shifted[word] = value | bitmap[source] >>> 64 - bitShift;
                                    }
                                }
                            }
                            System.arraycopy(shifted, 0, bitmap, 0, 64);
                        }
                    }
                    // Bit 0 now marks the new highest counter.
                    replay.bitmap[0] |= 1L;
                    replay.highestCounter = packetNumber;
                } else {
                    // With highest 5000 and counter 1000, age is 4000, which selects word 62, bit
                    // 32. Age 0 is the top counter itself, so a repeat of it is caught as a
                    // duplicate.
                    long age = highest - packetNumber;
                    if (age >= 4096L) {
                        throw new ReplayException("UDP packet counter " + packetNumber + " is outside the replay window.");
                    }
                    int word = (int) (age / 64L);
                    long bit = 1L << (int) (age % 64L);
                    long[] bitmap = replay.bitmap;
                    long current = bitmap[word];
                    if ((current & bit) != 0L) {
                        throw new ReplayException("UDP packet counter " + packetNumber + " was already accepted.");
                    }
                    bitmap[word] = bit | current;
                }
            }
        }
        // Checked after the counter is recorded, so an oversized frame still uses up its counter.
        if (payloadLength > buffer.length) {
            throw new ControlSessionException("Received Android UDP payload larger than tunnel buffer.", null);
        }
        System.arraycopy(payload, 0, buffer, 0, payloadLength);
        return payloadLength;
    }

    public final void send(byte[] payload, int payloadLength) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
        // The counter advances before any check, so a send that fails still consumes its number.
        long packetNumber = this.sendCounter + 1;
        this.sendCounter = packetNumber;
        byte[] sessionIdBytes = this.sessionId.getBytes(Charsets.UTF_8);
        // The length has to fit the one-byte length field in the header.
        if (sessionIdBytes.length > 255) {
            throw new IllegalArgumentException("Session ID is too long.");
        }
        byte[] frame = new byte[sessionIdBytes.length + 46 + payloadLength];
        ByteBuffer buffer = ByteBuffer.wrap(frame).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(1313887793);
        buffer.put((byte) 1);
        buffer.put((byte) sessionIdBytes.length);
        buffer.putLong(packetNumber);
        // The MAC sits inside the header but covers the counter, id and payload, so its slot is
        // zeroed first and filled in once the MAC is computed.
        int macOffset = buffer.position();
        for (int i = 0; i < 32; i++) {
            buffer.put((byte) 0);
        }
        buffer.put(sessionIdBytes);
        buffer.put(payload, 0, payloadLength);
        // The copy trims the caller's buffer to payloadLength, so the MAC covers exactly the bytes
        // that are sent.
        byte[] payloadCopy = Arrays.copyOf(payload, payloadLength);
        byte[] mac = ControlUtils.computeFrameMac(this.txKey, packetNumber, sessionIdBytes, payloadCopy);
        System.arraycopy(mac, 0, frame, macOffset, 32);
        DatagramPacket packet = new DatagramPacket(frame, frame.length);
        this.socket.send(packet);
    }
}
