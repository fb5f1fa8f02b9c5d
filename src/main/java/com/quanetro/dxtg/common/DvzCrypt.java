package com.quanetro.dxtg.common;

/*
    RC4 based decryption.
*/

public class DvzCrypt {
    
    public static void makeKey(int block, EncodedKeyData data, byte hashedPassword[])
    {
        byte digest[];
        //The key is built from 5 bytes of hashed password and a block number, which is used as a salt.
        byte buff[] = new byte[64];
        MessageDigest ctx = new MessageDigest();
        
        
        //The first five bytes are the hashed password.
        System.arraycopy(hashedPassword, 0, buff, 0, 5);
        
        //The block number follows the hashed password.
        buff[5] = (byte)(block & 0xff);
        buff[6] = (byte)(block >> 8 & 0xff);
        buff[7] = (byte)(block >> 16 & 0xff);
        buff[8] = (byte)(block >> 24 & 0xff);
        
        //MD5 padding: terminator byte, the rest stays zero
        buff[9]  = (byte)0x80;
        
        //Set "length" (hardcode 72 bits a.k.a 9 bytes)
        buff[56] = (byte)0x48; 
        
        //Run everything through MD5 to produce the key.
        ctx.MD5Update(buff, 64);
        digest = ctx.getDigest();
        
        //The 16 byte digest is the RC4 key.
        prepare_key(digest, 16, data);
        return;
    }
    
    public static void dvzdecode(byte[] pBuf, int pBufOffset, short pLength, EncodedKeyData pEncodedKeyData) {

        short temp; 
        short x, y, i;
        
        x = pEncodedKeyData.x;
        y = pEncodedKeyData.y;
        
        //each encrypted byte is XOR'd with one byte of the key stream
        for(i = 0; i < pLength; i++) {
            
            //Advance x
            x=(short)((x+1) % 256 & 0xff);
            //Advance y by the state at x
            y=(short)((pEncodedKeyData.state[x] + y) % 256 & 0xff);
            //swap them
            temp = pEncodedKeyData.state[x];
            pEncodedKeyData.state[x] = pEncodedKeyData.state[y];
            pEncodedKeyData.state[y] = temp;
            //The key stream byte is at (S(x) + S(y)) mod 256
            temp = (short)((pEncodedKeyData.state[x] + pEncodedKeyData.state[y]) % 256); 
            
            pBuf[pBufOffset + i] = (byte)(pBuf[pBufOffset + i] ^ pEncodedKeyData.state[temp] & 0xff);
        }
        
        //Save the key stream position
        pEncodedKeyData.x = x;
        pEncodedKeyData.y = y;
        return;
    }
    
    public static void dvzDummyDecode(short len, EncodedKeyData data)
    {
        short temp; 
        short x, y, i;
        
        x=data.x;
        y=data.y;
        
        //Advance the key stream by len bytes without decoding any data
        for (i = 0; i<len; i++) 
        {
            //Advance x
            x=(short)(((x + 1) % 256 )& 0xff);
            //Advance y by the state at x
            y=(short)(((data.state[x] + y) % 256)& 0xff);
            
            //Swap S(x) and S(y)
            temp = data.state[x];
            data.state[x] = data.state[y];
            data.state[y] = temp;
        }
        data.x = x;
        data.y = y;
    }
    
    /*
        RC4 key setup: initializes the state array and permutes it with the key
    */    
    public static void prepare_key(byte[] key_data, int key_data_len, EncodedKeyData pEncodedKeyData)
    {
        short t, counter;
        int keyindex;
        int stateindex; //this is still an index
        
        //Start the state array as the identity permutation.
        for (counter = 0; counter<256; counter++)
            pEncodedKeyData.state[counter] = counter;
        
        //Set both values to 0
        pEncodedKeyData.x = 0;
        pEncodedKeyData.y = 0;
        
        //Permute the state array with the key bytes
        
        for (counter = 0, keyindex = 0, stateindex=0; counter<256; counter++)
        {
            //Add the key byte, the current state and the state index, wrapped to a byte
            stateindex=(key_data[keyindex] + pEncodedKeyData.state[counter] + stateindex)%256 & 0xff;
            
            
            //This is the swap: S(i) <-> S(j)
            t = pEncodedKeyData.state[counter];
            pEncodedKeyData.state[counter] = pEncodedKeyData.state[stateindex];
            //Store S(j)
            pEncodedKeyData.state[stateindex] = t;
            //Next key byte, wrapping around
            keyindex =(keyindex +1) % key_data_len &0xff;
        }
        return;
    }
}
