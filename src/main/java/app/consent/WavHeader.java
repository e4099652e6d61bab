/*
 * Holds the fields of a 44-byte WAV header and writes them in RIFF order into a byte array, with
 * multi-byte numbers little-endian. Callers must fill the size and format fields before calling
 * toBytes(). Nothing here derives one field from another, so riffSize, byteRate and blockAlign
 * must be kept consistent by the caller.
 */
package app.consent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * description: wav文件头定义类
 */
public class WavHeader {

    //资源交换文件标识符
    public final char[] riffId = {'R', 'I', 'F', 'F'};
    //下个地址开始到文件尾的总字节数
    public int riffSize;
    //wave文件标识符
    public char[] waveId = {'W', 'A', 'V', 'E'};
    //波形格式标识符
    public char[] fmtId = {'f', 'm', 't', ' '};
    //fmt块大小
    public int fmtChunkSize;
    //格式种类
    public short audioFormat;
    //通道数
    public short numChannels;
    //采样率
    public int sampleRate;
    //传输速率
    public int byteRate;
    //一个样本的字节数
    public short blockAlign;
    //每个采样点的bit数
    public short bitsPerSample;
    //数据标识符
    public char[] dataId = {'d', 'a', 't', 'a'};
    //数据块长度
    public int dataSize;

    /**
     * 按小端序写出的wav文件头
     */
    public byte[] toBytes() throws IOException {
        // The write order is the byte layout: 12 bytes of RIFF header, a 24-byte fmt chunk, then
        // an 8-byte data chunk header, 44 bytes in total.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        writeChars(bos, riffId);
        writeInt(bos, riffSize);
        writeChars(bos, waveId);
        writeChars(bos, fmtId);
        writeInt(bos, fmtChunkSize);
        writeShort(bos, audioFormat);
        writeShort(bos, numChannels);
        writeInt(bos, sampleRate);
        writeInt(bos, byteRate);
        writeShort(bos, blockAlign);
        writeShort(bos, bitsPerSample);
        writeChars(bos, dataId);
        writeInt(bos, dataSize);
        bos.flush();
        byte[] r = bos.toByteArray();
        bos.close();
        return r;
    }

    /**
     * Takes an int but writes only its low 16 bits, low byte first. For 0x1234 the shifts leave
     * 0x34 in buf[0] and 0x12 in buf[1]; the byte cast drops the sign extension from >>.
     */
    public final void writeShort(ByteArrayOutputStream bos, int s) throws IOException {
        byte[] buf = new byte[2];
        buf[1] = (byte) ((s << 16) >> 24);
        buf[0] = (byte) ((s << 24) >> 24);
        bos.write(buf);
    }

    /**
     * Writes four bytes little-endian, each shift pair isolating one byte: 0x01020304 becomes 04
     * 03 02 01, and a negative value keeps its two's-complement bytes.
     */
    public final void writeInt(ByteArrayOutputStream bos, int n) throws IOException {
        byte[] buf = new byte[4];
        buf[3] = (byte) (n >> 24);
        buf[2] = (byte) ((n << 8) >> 24);
        buf[1] = (byte) ((n << 16) >> 24);
        buf[0] = (byte) ((n << 24) >> 24);
        bos.write(buf);
    }

    /**
     * Writes one byte per char, keeping only its low 8 bits, so each ASCII tag takes exactly 4
     * bytes.
     */
    public final void writeChars(ByteArrayOutputStream bos, char[] id) {
        for (char c : id) {
            bos.write(c);
        }
    }
}
