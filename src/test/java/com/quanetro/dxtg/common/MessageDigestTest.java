package com.quanetro.dxtg.common;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** The MD5 that derives the RC4 keys of password-protected Office 97 files. */
public class MessageDigestTest {
    @Test
    public void md5OfCallerPaddedBlocksMatchesTheStandardDigest() throws Exception {
        // The callers pad the message themselves (0x80, zeros, the bit length), as the
        // Office 97 key derivation does; the digest then equals the standard MD5.
        byte[] data = "password".getBytes(StandardCharsets.US_ASCII);
        byte[] block = new byte[64];
        System.arraycopy(data, 0, block, 0, data.length);
        block[data.length] = (byte) 0x80;
        block[56] = (byte) (data.length * 8);
        MessageDigest md5 = new MessageDigest();
        md5.MD5Update(block, 64);
        md5.MD5StoreDigest();
        assertArrayEquals(java.security.MessageDigest.getInstance("MD5").digest(data), md5.getDigest());
    }
}
