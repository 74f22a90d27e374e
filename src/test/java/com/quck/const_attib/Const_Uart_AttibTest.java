/*
 * Feeds hand-built frames straight into a Const_Uart_Attib, with no board behind it, to check the
 * search, partial arrival, both clears and the full-buffer rule.
 */
package com.quck.const_attib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Const_Uart_AttibTest {
    final Const_Uart_Attib uart = new Const_Uart_Attib();

    /**
     * Builds a frame in the layout the search expects, ending in 0xb5 and 0x16; two data bytes
     * make it 12 bytes long.
     */
    static byte[] frame(int count, int command, int... data) {
        byte[] f = new byte[data.length + 10];
        byte[] head = {0x68, 0x68, 0x68, (byte) count, (byte) data.length, (byte) (data.length >> 8), 0x68, (byte) command};
        System.arraycopy(head, 0, f, 0, 8);
        for (int i = 0; i < data.length; i++) {
            f[8 + i] = (byte) data[i];
        }
        f[f.length - 2] = (byte) 0xb5;
        f[f.length - 1] = 0x16;
        return f;
    }

    void put(byte[] bytes) {
        uart.Put_Rec_Data(bytes, bytes.length);
    }

    @Test
    public void frameIsFoundOnlyWhenWhole() {
        byte[] f = frame(0x20, 0x55, 0x90, 0x00);
        // With 9 of 12 bytes in, end (12) exceeds Rec_Len (9), so nothing is found until the last
        // three bytes arrive.
        uart.Put_Rec_Data(f, 9);
        assertEquals(0, uart.Search_Protocol_Frame(0x20, 0x55));
        uart.Put_Rec_Data(new byte[]{f[9], f[10], f[11]}, 3);
        assertEquals(12, uart.Search_Protocol_Frame(0x20, 0x55));
        assertArrayEquals(new int[]{0x90, 0x00}, uart.Get_Protocol_Frame_Data_Field());
    }

    @Test
    public void onlyTheFrameWithTheCountAndCommandIsFound() {
        put(frame(0x20, 0x54, 0x33));
        put(frame(0x21, 0x51, 0x02, 0x3B));
        assertEquals(0, uart.Search_Protocol_Frame(0x21, 0x54));
        assertEquals(0, uart.Search_Protocol_Frame(0x22, 0x51));
        assertTrue(uart.Search_Protocol_Frame(0x21, 0x51) > 0);
        assertArrayEquals(new int[]{0x02, 0x3B}, uart.Get_Protocol_Frame_Data_Field());
    }

    @Test
    public void clearBufferKeepsLaterFramesAndClearBufferRealDropsAll() {
        put(frame(0x14, 0x52, 0x01));
        put(frame(0x15, 0x54, 0x33));
        put(frame(0x14, 0x52, 0x3B, 0x31));
        assertTrue(uart.Search_Protocol_Frame(0x15, 0x54) > 0);
        // This drops the first 0x14 frame along with the matched 0x15 one, so the next 0x14 search
        // finds the later frame, data 3B 31.
        uart.Clear_Buffer();
        assertTrue(uart.Search_Protocol_Frame(0x14, 0x52) > 0);
        assertArrayEquals(new int[]{0x3B, 0x31}, uart.Get_Protocol_Frame_Data_Field());
        uart.Clear_Buffer_Real();
        assertEquals(0, uart.Search_Protocol_Frame(0x14, 0x52));
    }

    @Test
    public void busyWhenFullAndFurtherBytesDropped() {
        // 4095 zeros leave one free entry, taken by the frame's first 0x68; its other 10 bytes are
        // dropped, so it can't be found.
        put(new byte[4095]);
        assertFalse(uart.isBusy());
        put(frame(0x20, 0x58, 0x41));
        assertTrue(uart.isBusy());
        assertEquals(0, uart.Search_Protocol_Frame(0x20, 0x58));
    }
}
