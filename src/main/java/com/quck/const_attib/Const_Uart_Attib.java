/*
 * Buffers serial bytes, at most 4096, and finds reply frames in them: three 0x68 bytes, a count, a
 * two-byte little-endian data length, 0x68, a command, the data, then two bytes ending in 0x16. A
 * sender searches for its count and command, reads the data field, then calls Clear_Buffer to drop
 * everything up to that frame. All methods share the object's lock.
 */
package com.quck.const_attib;

import java.util.Arrays;

import test.com.debug;

/**
 * The receive buffer of the serial link to the board. The caller's serial read thread hands every
 * received byte in through Put_Rec_Data; the senders search it for their reply frame.
 */
public class Const_Uart_Attib {
    static final String TAG = "Const_Uart_Attib";
    public static final int BIT_MASK = 0xFF;
    public static final int BIT_BYTE = 8;
    static final int BUFFER_SIZE = 4096;
    //最近发送命令的帧计数
    public int Current_Open_Count;
    int[] Rec_Buffer = new int[BUFFER_SIZE];
    int Rec_Len;
    //找到的帧的结束位置
    int Frame_End;
    int[] Frame_Data_Field = new int[0];

    //串口读线程收到的数据, 缓冲区满时丢弃
    public synchronized void Put_Rec_Data(byte[] buffer, int size) {
        for (int i = 0; i < size && Rec_Len < BUFFER_SIZE; i++) {
            // Masking stores bytes as 0..255 so they compare equal to 0x68 and 0x16; bytes past
            // the 4096th are dropped silently.
            Rec_Buffer[Rec_Len++] = buffer[i] & BIT_MASK;
        }
    }

    /**
     * Returns the frame length (data length + 10) when a whole frame with this count (the byte sent
     * on the wire) and command is in the buffer, and keeps its data field; else 0.
     */
    public synchronized int Search_Protocol_Frame(int count, int command) {
        for (int i = 0; i + 8 <= Rec_Len; i++) {
            if (Rec_Buffer[i] != 0x68 || Rec_Buffer[i + 1] != 0x68 || Rec_Buffer[i + 2] != 0x68 || Rec_Buffer[i + 6] != 0x68) {
                continue;
            }
            int len = Rec_Buffer[i + 4] | (Rec_Buffer[i + 5] << BIT_BYTE);
            int end = i + len + 10;
            // A frame not yet complete is passed over one byte at a time, so a later call finds it
            // once the rest arrives; the byte before the 0x16 is not checked.
            if (end > Rec_Len || Rec_Buffer[end - 1] != 0x16) {
                continue;
            }
            // A whole frame with another count or command is skipped as a unit, so 0x68 bytes
            // inside its data never start a match.
            if (Rec_Buffer[i + 3] == count && Rec_Buffer[i + 7] == command) {
                Frame_Data_Field = Arrays.copyOfRange(Rec_Buffer, i + 8, i + 8 + len);
                Frame_End = end;
                return len + 10;
            }
            //跳过整帧
            i = end - 1;
        }
        return 0;
    }

    public synchronized int[] Get_Protocol_Frame_Data_Field() {
        return Frame_Data_Field;
    }

    //丢弃缓冲区直到找到的帧结束, 之后收到的帧保留
    public synchronized void Clear_Buffer() {
        // Everything before Frame_End goes, earlier unmatched frames included; with no match since
        // the last clear Frame_End is 0 and nothing moves.
        System.arraycopy(Rec_Buffer, Frame_End, Rec_Buffer, 0, Rec_Len - Frame_End);
        Rec_Len -= Frame_End;
        Frame_End = 0;
    }

    //清空缓冲区
    public synchronized void Clear_Buffer_Real() {
        // Frame_Data_Field keeps the last match's data.
        Rec_Len = 0;
        Frame_End = 0;
    }

    //缓冲区满, 再收到的数据被丢弃
    public synchronized boolean isBusy() {
        return Rec_Len == BUFFER_SIZE;
    }

    public synchronized void debug_class() {
        StringBuilder strHEX = new StringBuilder();
        for (int i = 0; i < Rec_Len; i++) {
            strHEX.append(String.format(" %02x", Rec_Buffer[i]));
        }
        debug.d(TAG, "count=" + Current_Open_Count + " len=" + Rec_Len + " buffer:" + strHEX);
    }
}
