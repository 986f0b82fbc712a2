/*
 * Turns file paths into DES-encrypted hex names and back, using the key from
 * SecretKeyProvider.getKey(). encodePath encrypts the part before the last dot, hex-encodes it
 * with toHex, prefixes a dot and keeps the extension. decodePath reverses these steps through
 * fromHex and decrypt. Both methods swallow failures and return null.
 */
package com.jd.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class PathCipher
{
    public static String encodePath(String strMing)
    {
        String strMi="";
        try
        {
            // Paths in common media folders are left as they are
            if(!strMing.contains("Camera")&&
               !strMing.contains("WeiXin")&&
               !strMing.contains("Screenshots")&&
               !strMing.contains("QQ_Images")&&
               !strMing.contains("Music")&&
               !strMing.contains("DCIM")&&
               !strMing.contains("Pictures"))
            {
                String key=SecretKeyProvider.getKey();
                // The last dot of the whole path is used, so a dot in a directory name also
                // counts, and ext > 0 encrypts a name like ".x" whole. For example, "a/b.jpg"
                // becomes "." + toHex(encrypt("a/b")) + ".jpg".
                int ext = strMing.lastIndexOf(".");
                if (ext>0)
                    strMi="."+toHex(encrypt(strMing.substring(0,ext).getBytes(), key.getBytes()))+strMing.substring(ext);
                else
                    strMi="."+toHex(encrypt(strMing.getBytes(), key.getBytes()));
            }
            else
                strMi= strMing;
        }
        catch(java.lang.Exception e)
        {
            // A null path, a key shorter than 8 bytes or a cipher failure all end here.
            strMi=null;
        }
        return strMi;
    }

    /**
     * Each byte becomes two uppercase hex digits, so the output is twice the input length. The &
     * 0xff drops sign extension, so byte -1 gives "FF" and 10 gives "0A".
     */
    public static String toHex(byte[] buf)
    {
        String strHex = "";
        for (int i = 0; i < buf.length; i++)
        {
            String cs = Integer.toHexString(buf[i] & 0xff);
            if (cs.length() == 1)
                strHex += "0" + cs;
            else
                strHex += cs;
        }
        return strHex.toUpperCase();
    }

    /**
     * DESKeySpec takes the first 8 bytes of key and throws InvalidKeyException if there are fewer.
     * The mode and padding are the provider's DES defaults.
     */
    public static byte[] encrypt(byte[] src, byte[] key) throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException
    {
        SecureRandom sr = new SecureRandom();
        DESKeySpec dks = new DESKeySpec(key);
        SecretKeyFactory keyFactory = SecretKeyFactory
                .getInstance("DES");
        SecretKey securekey = keyFactory.generateSecret(dks);
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);
        return cipher.doFinal(src);
    }

    public static String decodePath(String strMi)
    {
        String strMing=null;
        String key="";
        try
        {
            key=SecretKeyProvider.getKey();
            // Removes the dot that encodePath adds and drops a trailing slash. For ".3F2A.jpg",
            // ext is 4, so only "3F2A" goes to fromHex.
            if(strMi.startsWith("."))
            {
                strMi=strMi.substring(1,strMi.length());
            }
            if(strMi.endsWith("/"))
                strMi=strMi.substring(0,strMi.length()-1);
            int ext = strMi.lastIndexOf(".");
            if (ext>0)
                strMing=new String(decrypt(fromHex(strMi.substring(0,ext).getBytes()), key.getBytes()))+strMi.substring(ext);
            else
                strMing=new String(decrypt(fromHex(strMi.getBytes()), key.getBytes()));
        }
        catch(Exception e)
        {
        }
        // Stays null when any step failed, including for media paths that encodePath left
        // unchanged, since those are not hex.
        return strMing;
    }

    public static byte[] fromHex(byte[] buf)
    {
        // Odd-length input cannot form whole hex pairs. A non-hex pair instead makes parseInt
        // throw NumberFormatException.
        if (buf.length % 2!=0)
        {
            throw new IllegalArgumentException("??????????");
        }
        int nlen = buf.length/2;
        byte [] bRet = new byte[nlen];
        for (int i=0;i<buf.length;i+=2)
        {
            String s = new String(buf,i,2);
            int ival = Integer.parseInt(s,16);
            bRet[i/2]= (byte)ival;
        }
        return bRet;
    }

    /**
     * Mirrors encrypt with the same key derivation, so it must get the same key bytes that encrypt
     * got; the mode and padding are again the provider's DES defaults.
     */
    public static byte[] decrypt(byte[] src, byte[] key) throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException
    {
        SecureRandom sr = new SecureRandom();
        DESKeySpec dks = new DESKeySpec(key);

        SecretKeyFactory keyFactory = SecretKeyFactory
                .getInstance("DES");
        SecretKey securekey = keyFactory.generateSecret(dks);
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, securekey, sr);
        return cipher.doFinal(src);
    }
}
