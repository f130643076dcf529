/*
 * Checks DataPacket framing end to end. It fills a logout request, verifies its checksum and
 * parses every field back. It then flips single bits to show that both the whole-packet check and
 * the head parse refuse them. It also shows that CRC.CRC8 can run over data in pieces, by passing
 * one piece's result as the seed for the next.
 */
package com.renledex.pillowsdk.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renledex.pillowsdk.bluetooth.DataPacket.MsgLogoutRequest;
import com.renledex.pillowsdk.bluetooth.DataPacket.PacketBody;
import com.renledex.pillowsdk.bluetooth.DataPacket.PacketHead;
import com.renledex.pillowsdk.bluetooth.DataPacket.PacketMsgType;
import com.renledex.pillowsdk.bluetooth.DataPacket.PacketType;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class DataPacketTest {

    private static ByteBuffer logoutRequest(int timestamp) {
        DataPacket pack = new DataPacket();
        // Message sequence 300 needs a short, while the head sequence 7 below is a byte.
        pack.msg = new PacketBody(PacketMsgType.MSG_LOGOUT, (short) 300, new MsgLogoutRequest(timestamp));
        assertTrue(pack.fill(PacketType.FA_REQUEST, (byte) 7));
        // Copies only up to limit, so the wrapped buffer holds exactly the packet and its limit
        // equals the length the head declares, 19 here.
        byte[] wire = Arrays.copyOf(pack.buffer.array(), pack.buffer.limit());
        return ByteBuffer.wrap(wire);
    }

    @Test
    public void filledPacketChecksAndParsesBack() {
        ByteBuffer wire = logoutRequest(123456);
        assertEquals(19, wire.limit());
        assertTrue(DataPacket.check(wire));

        DataPacket parsed = new DataPacket();
        assertTrue(parsed.parse(wire));
        assertEquals(PacketType.FA_REQUEST, parsed.head.type);
        assertEquals(7, parsed.head.senquence);
        assertEquals(19, parsed.head.length);
        assertEquals(PacketMsgType.MSG_LOGOUT, parsed.msg.type);
        assertEquals(300, parsed.msg.senquence);
        assertEquals(123456, ((MsgLogoutRequest) parsed.msg.content).timestamp);
    }

    @Test
    public void corruptedBytesAreRefused() {
        ByteBuffer wire = logoutRequest(1);
        // One bit changed inside the packet must fail the packet check.
        wire.array()[12] ^= 0x01;
        assertFalse(DataPacket.check(wire));

        // A fresh packet, because the one above was changed in place. Its first PacketHead.SIZE
        // bytes alone must parse, and must stop parsing once byte 7 is altered.
        byte[] head = Arrays.copyOf(logoutRequest(1).array(), PacketHead.SIZE);
        assertTrue(new PacketHead().parse(head));
        head[7] ^= 0x01;
        assertFalse(new PacketHead().parse(head));
    }

    @Test
    public void crc8Chains() {
        byte[] a = {0x12, (byte) 0xEF, 0x00};
        byte[] b = {0x13, 0x02, (byte) 0x80, 0x7F};
        byte[] ab = {0x12, (byte) 0xEF, 0x00, 0x13, 0x02, (byte) 0x80, 0x7F};
        // Seeding the second CRC with the first piece's result must equal one pass over the joined
        // bytes, which lets a CRC run over data that arrives in parts.
        assertEquals(CRC.CRC8((byte) 0, ab, ab.length), CRC.CRC8(CRC.CRC8((byte) 0, a, a.length), b, b.length));
    }
}
