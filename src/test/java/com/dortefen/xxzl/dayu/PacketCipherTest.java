package com.dortefen.xxzl.dayu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortefen.xxzl.dayu.cipher.RandomKeyCipher;
import com.dortefen.xxzl.dayu.cipher.ShiftPaddingCipher;
import com.dortefen.xxzl.dayu.protocol.Ciphers;
import com.dortefen.xxzl.dayu.util.ResponseParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device server's packets: the first byte picks the cipher that reads them back. */
@RunWith(RobolectricTestRunner.class)
public class PacketCipherTest {

    @Test
    public void eachPacketDecodesThroughTheCipherItsFirstByteNames() throws Exception {
        byte[] body = "{\"code\":0,\"token\":\"t-1\"}".getBytes("UTF-8");
        for (Ciphers.Cipher2 cipher : new Ciphers.Cipher2[]{new RandomKeyCipher(), new ShiftPaddingCipher()}) {
            byte[] packet = cipher.encode(body);
            byte[] back = Ciphers.create(packet[0]).decode(packet);
            assertArrayEquals(body, back);
            JSONObject json = (JSONObject) ResponseParser.parseResponse(back, "UTF-8");
            assertEquals("t-1", json.getString("token"));
        }
        // an unknown first byte passes the data through unchanged
        assertArrayEquals(body, Ciphers.create((byte) 11).decode(body));
    }

    @Test
    public void aCutPacketDecodesToNothing() throws Exception {
        byte[] packet = new ShiftPaddingCipher().encode(new byte[]{1, 2, 3});
        byte[] cut = new byte[]{packet[0], packet[1], packet[2]};
        assertEquals(0, new ShiftPaddingCipher().decode(cut).length);
        assertEquals(0, new RandomKeyCipher().decode(new byte[]{5}).length);
        assertTrue(ResponseParser.parseResponse("plain".getBytes("UTF-8"), "UTF-8") instanceof String);
    }
}
