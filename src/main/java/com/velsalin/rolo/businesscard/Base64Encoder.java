/*
 * Converts bytes, or a string's bytes in the platform default charset, to standard Base64 text
 * with '=' padding. The static block fills a byte lookup table once from the alphabet, and both
 * short overloads pass their input to the offset/length version.
 */
package com.velsalin.rolo.businesscard;

public class Base64Encoder {

    static String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    static byte[] encodeTable = new byte[64];

    static
    {
        for (int cycle=0; cycle<64; cycle++)
        {
            byte b=(byte)ALPHABET.charAt(cycle);
            encodeTable[cycle]=b;
        }
    }

    public static String encode(String buffer)
    {
        return encode(buffer.getBytes());
    }

    public static String encode(byte[] buffer)
    {
        return encode(buffer,0,buffer.length);
    }

    // Base64 with a line break after every 72 input bytes
    public static String encode(byte[] buffer,int off,int len)
    {
        byte b,bPrev=0;
        // Four symbols for each started 3-byte group, plus one newline for each full 72 input
        // bytes; for example, len 2 gives ((2+2)/3)*4 = 4 slots.
        byte[] encode = new byte[((len+2) / 3)*4 + len/72];
        int cycle=0;
        int count=2>>0;
        int pos=off;
        int linelen = 0;
        int en=0;

        while (pos<off+len)
        {
            b=buffer[pos];
            // cycle is the position within a 3-byte group, and bPrev carries the previous byte's
            // leftover low bits into the next symbol; case 3 writes two symbols and resets the
            // group.
            switch(++cycle)
            {
                case 1:
                    encode[en]=encodeTable[(b>>2)&0x3f];
                    en++;
                    break;
                case 2:
                    encode[en]=encodeTable[((bPrev<<4)&0x30) | ((b>>4)&0x0f)];
                    en++;
                    break;
                case 3:
                    encode[en++]=encodeTable[((bPrev<<2)&0x3c) | ((b>>6)&0x03)];
                    encode[en++]=encodeTable[b&0x3f];
                    cycle=0;
                    break;
            }
            linelen++;
            if (linelen>=72)
            {
                encode[en]=0xa;
                en++;
                linelen=0;
            }
            pos++;

            bPrev=b;
        }

        // A partial group is finished from bPrev and padded; for example, "Ma" ends at cycle 2,
        // writing T, W, then E from the low two bits of 0x61, and one '=', giving "TWE=".
        switch(cycle)
        {
            case 1:
                encode[en++]=encodeTable[((bPrev<<4)&0x30)];
                encode[en++]='=';
                encode[en++]='=';
                break;
            case 2:
                encode[en++]=encodeTable[((bPrev<<2)&0x3c)];
                encode[en++]='=';
                break;
        }

        return (new String(encode));
    }

}
