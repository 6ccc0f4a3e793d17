package com.velsalin.rolo.businesscard;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The Base64 encoder the business card (vCard photo) is written with. */
public class Base64EncoderTest {

    @Test
    public void padsTheLastGroup() {
        assertEquals("TWFu", Base64Encoder.encode("Man"));
        assertEquals("TWE=", Base64Encoder.encode("Ma"));
        assertEquals("TQ==", Base64Encoder.encode("M"));
    }

    @Test
    public void breaksTheLineAfter72InputBytes() {
        byte[] data = new byte[73];
        String out = Base64Encoder.encode(data);
        assertEquals(96, out.indexOf('\n'));
        assertEquals(100 + 1, out.length());
    }
}
