/*
 * Computes an MD5-style digest incrementally. MD5Update copies input bytes into the 64-byte buffer
 * mIn, and each time it fills, packs it into sixteen little-endian 32-bit words and runs
 * Transform, which mixes them through 64 steps into the four state words in mBuf. mI keeps a
 * running bit count, whose low bits give the buffer fill level across calls. getDigest writes the
 * state words out as 16 bytes with no padding or length block appended, so bytes of an unfinished
 * 64-byte block are not reflected in the result. Values are held in longs and masked to 32 bits to
 * emulate unsigned arithmetic.
 */
package com.quanetro.dxtg.common;

/**
 * implements MD5 algorithm as described in RFC1321.
 */
public class MessageDigest
{

	public MessageDigest()
	{
		// The bit counter starts at zero, so the first MD5Update begins filling mIn at index 0.
		mI[1] = mI[0] = 0;

		// Load magic initialization constants.
		mBuf[0] = (long) 0x67452301;
		// Values with bit 31 set need the L suffix, because as int literals they would sign-extend
		// to negative longs.
		mBuf[1] = 0xefcdab89L;
		mBuf[2] = 0x98badcfeL;
		mBuf[3] = (long) 0x10325476;

	}

	/**
	 * Rewrites mDigest from the current state on each call and returns that same array, so a later
	 * call after more MD5Update input overwrites bytes a caller may still hold.
	 */
	public byte[] getDigest()
	{
		MD5StoreDigest();
		return mDigest;
	}

	// MD5 simple transformation functions
	// Note: To make words with high order bits set (byte>128, short>32768,
	// int>2^31)
	// we first 0 extend into a larger word, then or some stuff in the high
	// order
	// bits which would otherwise disappear. The high order bits are then
	// cleared.

	private long F(long x, long y, long z)
	{
		// ~x on a long also sets bits 32 to 63, so each of these helpers masks its result back to
		// 32 bits.
		return (0xFFFFFFFFL & ((x & y) | ((~x) & z)));
	}

	private long G(long x, long y, long z)
	{
		return (0xFFFFFFFFL & ((x & z) | (y & (~z))));
	}

	private long H(long x, long y, long z)
	{
		return (0xFFFFFFFFL & (x ^ y ^ z));
	}

	private long ROTATE_LEFT(long x, long n)
	{
		// Correct only when x fits in 32 bits, so that the right shift brings in zeros; the result
		// can carry bits above bit 31, which FF to II remove with their outer mask.
		return ((x << n) | (x >> (32 - n)));
	}

	private long I(long x, long y, long z)
	{
		return (0xFFFFFFFFL & ((y ^ (x | (~z)))));
	}

	private long FF(long a, long b, long c, long d, long x, long s, long ac)
	{
		// Addition binds tighter than &, so the inner mask applies to the whole sum F+a+x+ac and
		// keeps it to 32 bits before the rotation; high bits left by the rotation do not change
		// the low 32 bits of the sum with b, which the outer mask keeps.
		return (0xFFFFFFFFL & (0xFFFFFFFFL & ROTATE_LEFT((0xFFFFFFFFL & F(b, c, d) + a + x + ac), s) + b));
	}

	private long GG(long a, long b, long c, long d, long x, long s, long ac)
	{
		return (0xFFFFFFFFL & (0xFFFFFFFFL & ROTATE_LEFT((0xFFFFFFFFL & G(b, c, d) + a + x + ac), s) + b));
	}

	private long HH(long a, long b, long c, long d, long x, long s, long ac)
	{
		return (0xFFFFFFFFL & (0xFFFFFFFFL & ROTATE_LEFT((0xFFFFFFFFL & H(b, c, d) + a + x + ac), s) + b));
	}

	private long II(long a, long b, long c, long d, long x, long s, long ac)
	{
		return (0xFFFFFFFFL & (0xFFFFFFFFL & ROTATE_LEFT((0xFFFFFFFFL & I(b, c, d) + a + x + ac), s) + b));
	}

	public void MD5Update(byte[] inBuf, int inLen)
	{
		long[] in = new long[16];
		int mdi;
		int i, ii;

		// compute number of bytes mod 64
		mdi = (mI[0] >> 3) & 0x3F;

		// update number of bits
		if ((mI[0] + (inLen << 3)) < mI[0])
		{
			// Carries into the high counter word when adding this input's bit count wraps the low
			// word.
			mI[1]++;
		}
		// inLen << 3 converts bytes to bits, and inLen >> 29 recovers the bits that shift pushed
		// out of a 32-bit int into the high word; for example, 100 bytes add 800 to mI[0] and 0 to
		// mI[1].
		mI[0] += (inLen << 3);
		mI[1] += (inLen >> 29);
		int inBufPosition = 0;
		// mdi was taken from the bit count before this update: bits >> 3 gives bytes and & 0x3F
		// gives bytes mod 64, so 1000 bits means 125 bytes and mdi 61.
		while (--inLen >= 0)
		{
			// add new character to buffer, increment mdi
			mIn[mdi] = inBuf[inBufPosition++];

			// transform if necessary
			if (++mdi == 0x40)
			{
				for (i = 0, ii = 0; i < 16; i++, ii += 4)
				{
					// Packs four bytes low byte first, masking each with 0xFF to undo sign
					// extension, so bytes 01 02 03 04 become 0x04030201.
					in[i] = (long) (((long) (mIn[ii + 3] & (long) 0xFF) << 24)
							| ((long) (mIn[ii + 2] & (long) 0xFF) << 16)
							| ((long) (mIn[ii + 1] & (long) 0xFF) << 8) | ((long) (mIn[ii] & (long) 0xFF)));
					in[i] = (long) (0xFFFFFFFFL & in[i]);
				}
				Transform(mBuf, in);
				// The buffer is refilled from index 0 for the next block.
				mdi = 0;
			}
		}
	}

	/**
	 * Writes the current state words into the digest bytes, low byte first.
	 */
	public void MD5StoreDigest()
	{
		// Emits each state word low byte first, so an mBuf[0] of 0x67452301 becomes bytes 01 23 45
		// 67.
		int ii = 0;
		for (int i = 0; i < 4; ++i)
		{
			mDigest[ii] = (byte) (mBuf[i] & (long) 0xFF);
			mDigest[ii + 1] = (byte) ((mBuf[i] >> 8) & (long) 0xFF);
			mDigest[ii + 2] = (byte) ((mBuf[i] >> 16) & (long) 0xFF);
			mDigest[ii + 3] = (byte) ((mBuf[i] >> 24) & (long) 0xFF);
			ii += 4;
		}
	}

	// MD5 basic transformation. Transforms mBuf based on in.
	private void Transform(long[] buf, long[] in)
	{
		// Works on copies a to d; the shift amounts repeat in groups of four within each round,
		// and the four variables rotate roles so each step's result feeds the following steps.
		long a = buf[0], b = buf[1], c = buf[2], d = buf[3];
		long S11 = 7, S12 = 12, S13 = 17, S14 = 22;
		long S21 = 5, S22 = 9, S23 = 14, S24 = 20;
		long S31 = 4, S32 = 11, S33 = 16, S34 = 23;
		long S41 = 6, S42 = 10, S43 = 15, S44 = 21;

		/* Round 1 */
		a = FF(a, b, c, d, in[0], S11, 0xD76AA478L); /* 1 */
		d = FF(d, a, b, c, in[1], S12, 0xE8C7B756L); /* 2 */
		c = FF(c, d, a, b, in[2], S13, 0x242070DBL); /* 3 */
		b = FF(b, c, d, a, in[3], S14, 0xC1BDCEEEL); /* 4 */
		a = FF(a, b, c, d, in[4], S11, 0xF57C0FAFL); /* 5 */
		d = FF(d, a, b, c, in[5], S12, 0x4787C62AL); /* 6 */
		c = FF(c, d, a, b, in[6], S13, 0xA8304613L); /* 7 */
		b = FF(b, c, d, a, in[7], S14, 0xFD469501L); /* 8 */
		a = FF(a, b, c, d, in[8], S11, 0x698098D8L); /* 9 */
		d = FF(d, a, b, c, in[9], S12, 0x8B44F7AFL); /* 10 */
		c = FF(c, d, a, b, in[10], S13, 0xFFFF5BB1L); /* 11 */
		b = FF(b, c, d, a, in[11], S14, 0x895CD7BEL); /* 12 */
		a = FF(a, b, c, d, in[12], S11, 0x6B901122L); /* 13 */
		d = FF(d, a, b, c, in[13], S12, 0xFD987193L); /* 14 */
		c = FF(c, d, a, b, in[14], S13, 0xA679438EL); /* 15 */
		b = FF(b, c, d, a, in[15], S14, 0x49B40821L); /* 16 */

		/* Round 2 */
		a = GG(a, b, c, d, in[1], S21, 0xF61E2562L); /* 17 */
		d = GG(d, a, b, c, in[6], S22, 0xC040B340L); /* 18 */
		c = GG(c, d, a, b, in[11], S23, 0x265E5A51L); /* 19 */
		b = GG(b, c, d, a, in[0], S24, 0xE9B6C7AAL); /* 20 */
		a = GG(a, b, c, d, in[5], S21, 0xD62F105DL); /* 21 */
		d = GG(d, a, b, c, in[10], S22, 0x02441453L); /* 22 */
		c = GG(c, d, a, b, in[15], S23, 0xD8A1E681L); /* 23 */
		b = GG(b, c, d, a, in[4], S24, 0xE7D3FBC8L); /* 24 */
		a = GG(a, b, c, d, in[9], S21, 0x21E1CDE6L); /* 25 */
		d = GG(d, a, b, c, in[14], S22, 0xC33707D6L); /* 26 */
		c = GG(c, d, a, b, in[3], S23, 0xF4D50D87L); /* 27 */
		b = GG(b, c, d, a, in[8], S24, 0x455A14EDL); /* 28 */
		a = GG(a, b, c, d, in[13], S21, 0xA9E3E905L); /* 29 */
		d = GG(d, a, b, c, in[2], S22, 0xFCEFA3F8L); /* 30 */
		c = GG(c, d, a, b, in[7], S23, 0x676F02D9L); /* 31 */
		b = GG(b, c, d, a, in[12], S24, 0x8D2A4C8AL); /* 32 */

		/* Round 3 */
		a = HH(a, b, c, d, in[5], S31, 0xFFFA3942L); /* 33 */
		d = HH(d, a, b, c, in[8], S32, 0x8771F681L); /* 34 */
		c = HH(c, d, a, b, in[11], S33, 0x6D9D6122L); /* 35 */
		b = HH(b, c, d, a, in[14], S34, 0xFDE5380CL); /* 36 */
		a = HH(a, b, c, d, in[1], S31, 0xA4BEEA44L); /* 37 */
		d = HH(d, a, b, c, in[4], S32, 0x4BDECFA9L); /* 38 */
		c = HH(c, d, a, b, in[7], S33, 0xF6BB4B60L); /* 39 */
		b = HH(b, c, d, a, in[10], S34, 0xBEBFBC70L); /* 40 */
		a = HH(a, b, c, d, in[13], S31, 0x289B7EC6L); /* 41 */
		d = HH(d, a, b, c, in[0], S32, 0xEAA127FAL); /* 42 */
		c = HH(c, d, a, b, in[3], S33, 0xD4EF3085L); /* 43 */
		b = HH(b, c, d, a, in[6], S34, 0x04881D05L); /* 44 */
		a = HH(a, b, c, d, in[9], S31, 0xD9D4D039L); /* 45 */
		d = HH(d, a, b, c, in[12], S32, 0xE6DB99E5L); /* 46 */
		c = HH(c, d, a, b, in[15], S33, 0x1FA27CF8L); /* 47 */
		b = HH(b, c, d, a, in[2], S34, 0xC4AC5665L); /* 48 */

		/* Round 4 */
		a = II(a, b, c, d, in[0], S41, 0xF4292244L); /* 49 */
		d = II(d, a, b, c, in[7], S42, 0x432AFF97L); /* 50 */
		c = II(c, d, a, b, in[14], S43, 0xAB9423A7L); /* 51 */
		b = II(b, c, d, a, in[5], S44, 0xFC93A039L); /* 52 */
		a = II(a, b, c, d, in[12], S41, 0x655B59C3L); /* 53 */
		d = II(d, a, b, c, in[3], S42, 0x8F0CCC92L); /* 54 */
		c = II(c, d, a, b, in[10], S43, 0xFFEFF47DL); /* 55 */
		b = II(b, c, d, a, in[1], S44, 0x85845DD1L); /* 56 */
		a = II(a, b, c, d, in[8], S41, 0x6FA87E4FL); /* 57 */
		d = II(d, a, b, c, in[15], S42, 0xFE2CE6E0L); /* 58 */
		c = II(c, d, a, b, in[6], S43, 0xA3014314L); /* 59 */
		b = II(b, c, d, a, in[13], S44, 0x4E0811A1L); /* 60 */
		a = II(a, b, c, d, in[4], S41, 0xF7537E82L); /* 61 */
		d = II(d, a, b, c, in[11], S42, 0xBD3AF235L); /* 62 */
		c = II(c, d, a, b, in[2], S43, 0x2AD7D2BBL); /* 63 */
		b = II(b, c, d, a, in[9], S44, 0xEB86D391L); /* 64 */

		// Adds the mixed values back into the state modulo 2^32, so each block builds on the state
		// left by the previous one.
		buf[0] = (0xFFFFFFFFL & (buf[0] + a));
		buf[1] = (0xFFFFFFFFL & (buf[1] + b));
		buf[2] = (0xFFFFFFFFL & (buf[2] + c));
		buf[3] = (0xFFFFFFFFL & (buf[3] + d));
	}

	/**
	 * Read as signed ints, counts past 2^31 turn negative, but the >> 3 and & 0x3F in MD5Update
	 * still yield the right byte position mod 64.
	 */
	int[] mI = new int[2]; // number of _bits_ handled mod 2^64 (lsb is
							// mI[0])
	long[] mBuf = new long[4]; // state words A, B, C, D
	byte[] mIn = new byte[64]; // input buffer
	byte[] mDigest = new byte[16]; // actual digest after MD5StoreDigest call
									// later.
}
