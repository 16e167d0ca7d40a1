/*
 * Converts numbers to and from byte arrays in big- or little-endian order, renders bytes as
 * uppercase hex, and builds framed packets. All methods are static and keep no state. The three
 * createMessage overloads and createSingleMeassage share one frame: a 0xA5 start byte, the
 * payload, a one-byte additive checksum that wraps modulo 256, and a 0x5A end byte. float2byte and
 * byte2float are inverse little-endian encodings of a float's IEEE 754 bits.
 */
package com.jason.atom2.utils;

import android.util.Log;

public class DataTransformUtils {

    public static final String TAG = "DataTransformUtils";

    /**
     * Writes big-endian into the first min(4, len) bytes and leaves any later bytes zero;
     * 0x01020304 with len 2 gives {01, 02}, the two high bytes.
     */
    public static byte[] intToByteArray(int intSource, int len){
        byte[] intBuf = new byte[len];
        for(int i = 0 ; i < 4 && i < len ; i ++){
            int temp = (3-i)*8;
            intBuf[i] = (byte)((intSource >> temp) & 0xFF);
        }
        return intBuf;
    }

    /**
     * Reads up to four bytes big-endian, left-aligned, so {01, 02} yields 0x01020000 rather than
     * 0x0102; each byte is masked to 0..255 before shifting.
     */
    public static int byte2Int(byte[] b) {
        int intValue = 0;
        for (int i = 0; i < b.length; i++) {
            intValue += (b[i] & 0xFF) << (8 * (3 - i));
        }
        return intValue;
    }

    /**
     *  从index处读取两个字节 小端模式
     * @param data
     * @param index
     * @return
     */
    public static int bytesToInt(byte[] data, int index){
        // Both bytes are masked, so the result is always 0..65535; {0x34, 0x12} at index 0 gives
        // 0x1234. Needs index + 1 to be within data.
        int low = data[index] & 0xFF;
        return ((data[index + 1] << 8) & 0xFF00) | low;
    }

    /**
     *  将float转换成为byte[]
     * @param source
     * @return
     */
    public static byte[] float2byte(final float source){
        // Lays the raw float bits out big-endian, then reverses the copy to little-endian; 1.0f
        // has bits 0x3F800000 and comes out as {00, 00, 80, 3F}.
        int num = Float.floatToIntBits(source);
        byte buf[] = new byte[4];
        for(int i=0;i<4;i++){
            buf[i] = (byte)(num >> 24-i*8);
        }
        byte mBuf[] = new byte[4];
        System.arraycopy(buf, 0, mBuf, 0, 4);
        for(int i=0;i<mBuf.length/2;i++){
            byte mTemp = mBuf[i];
            mBuf[i] = mBuf[mBuf.length-1-i];
            mBuf[mBuf.length-1-i] = mTemp;
        }
        return mBuf;
    }

    /**
     * 将整型转换为字节数组 小端模式
     * @param intSource
     * @param len
     * @return
     */
    public static byte[] intToBytes(int intSource,int len){
        // Fills len bytes lowest first; 0x1234 with len 2 gives {34, 12}. Every call is logged at
        // info level.
        Log.i(TAG, "intToBytes: intSource= "+intSource+",len = "+len);
        byte[] intBuf = new byte[len];
        for(int i = 0 ; i < len ; i ++){
            intBuf[i] = (byte)((intSource >> i*8) & 0xFF);
        }
        return intBuf;
    }

    /**
     *  小端模式
     * @param data
     * @return
     */
    public static int twoByteToInt(byte[] data){
        // Bytes are added signed, without the 0xFF mask that bytesToInt applies; {0x34, 0x12}
        // gives 0x1234.
        int i1 = data[0];
        int i2 = (data[1]<<8);
        return i2+i1;
    }

    /**
     * 字节数据转换为16进制数据
     * @param data
     * @return
     */
    public static String byteArrayToHexStr(byte[] data){
        // An empty array gives an empty string; the 0xFF mask turns a negative byte into an index
        // 0..255, so {0x0A, (byte)0xFF} gives "0AFF".
        if(data==null) return null;
        char[] chars = "0123456789ABCDEF".toCharArray();
        char[] result = new char[2*data.length];
        for(int i=0;i<data.length;i++){
            int bi = (0xFF & data[i]);
            result[2*i] = chars[bi >>> 4];
            result[2*i+1] = chars[bi & 0x0F];
        }
        return new String(result);
    }

    /**
     * 字节数据转换为16进制数据
     * @param data
     * @return
     */
    public static String byteArrayToHexStr(byte data){
        // Same two-character encoding for one byte: (byte)0xA5 gives "A5".
        char[] chars = "0123456789ABCDEF".toCharArray();
        char[] result = new char[2];
        int bi = (0xFF & data);
        result[0] = chars[bi >>> 4];
        result[1] = chars[bi & 0x0F];
        return new String(result);
    }

    public static float byte2float(byte[] b, int index) {
        // Assembles four bytes from index little-endian; each mask clears the sign-extension bits
        // a negative byte spreads upward, and the int compound assignment drops bits above 32.
        // {00, 00, 80, 3F} decodes to 1.0f.
        int l;
        l = b[index + 0];
        l &= 0xff;
        l |= ((long) b[index + 1] << 8);
        l &= 0xffff;
        l |= ((long) b[index + 2] << 16);
        l &= 0xffffff;
        l |= ((long) b[index + 3] << 24);
        return Float.intBitsToFloat(l);
    }

    public static byte[] createSingleMeassage(byte data1, byte data2) {
        try {
            // Produces A5 06 data1 data2 checksum 5A, the checksum being the wrapped sum of 06,
            // data1 and data2; data1 = 1, data2 = 2 gives 09. Any exception yields null.
            byte mCode[] = new byte[3];
            mCode[0] = 0x06;
            mCode[1] = data1;
            mCode[2] = data2;
            //提取校验位
            int len = mCode.length;
            byte mCheckSum = 0x00;
            for (int i = 0; i < len; i++) {
                mCheckSum += mCode[i];
            }
            byte[] mPkg = new byte[6];
            mPkg[0] = (byte)0xA5;
            System.arraycopy(mCode, 0, mPkg, 1, 3);
            mPkg[4] = mCheckSum;
            mPkg[5] = (byte)0x5A;
            return mPkg;
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] createMessage(byte function,byte[] body) {
        //组装报文
        byte[] data = new byte[body.length+2];
        data[0] = (byte)(body.length+5);
        data[1] = function;
        for(int i = 0; i < body.length; i ++){
            data[i+2] = body[i];
        }
        //提取校验位
        int len = data.length;
        byte mCheckSum = 0x00;
        for (int i = 0; i < len; i++) {
            mCheckSum += data[i];
        }
        byte[] mPkg = new byte[body.length + 5];
        mPkg[0] = (byte)0xA5;
        mPkg[mPkg.length-2] = mCheckSum;
        mPkg[mPkg.length-1] = (byte)0x5A;
        System.arraycopy(data, 0, mPkg, 1, len);
        return mPkg;
    }

    public static byte[] createMessage(byte[] function,byte[] body) {
        //组装报文
        byte[] data = new byte[body.length+function.length];
        System.arraycopy(function, 0, data, 0, function.length);
        System.arraycopy(body, 0, data, function.length, body.length);

        //提取校验位
        byte mCheckSum = (byte)(function.length+4+body.length);
        for (int i = 0; i < data.length; i++) {
            mCheckSum += data[i];
        }
        byte[] mPkg = new byte[function.length+body.length+4];
        mPkg[0] = (byte)0xA5;
        mPkg[1] = (byte)(data.length+4);
        mPkg[mPkg.length-2] = mCheckSum;
        mPkg[mPkg.length-1] = (byte)0x5A;
        for(int i = 0; i < data.length; i++){
            mPkg[i+2] = data[i];
        }
        return mPkg;
    }

    public static byte[] createMessage(byte function,String bodyStr) {
        // Encodes the string with the platform default charset, then frames it as the byte-array
        // overload does.
        byte[] body = bodyStr.getBytes();
        //组装报文
        byte[] data = new byte[body.length+2];
        data[0] = (byte)(body.length+5);
        data[1] = function;
        for(int i = 0; i < body.length; i ++){
            data[i+2] = body[i];
        }
        //提取校验位
        int len = data.length;
        byte mCheckSum = 0x00;
        for (int i = 0; i < len; i++) {
            mCheckSum += data[i];
        }
        byte[] mPkg = new byte[body.length + 5];
        mPkg[0] = (byte)0xA5;
        mPkg[mPkg.length-2] = mCheckSum;
        mPkg[mPkg.length-1] = (byte)0x5A;
        System.arraycopy(data, 0, mPkg, 1, len);
        return mPkg;
    }

    /**
     * b1 is masked but b2 is shifted signed, so (0x34, 0x12) gives 0x1234 while (0x00, (byte)0xFF)
     * gives -256.
     */
    public static int convertTwoBytesToInt1(byte b1,byte b2){
        //小端模式
        return ((b1 & 0xff) ) | (b2 << 8);
    }

    /**
     * Keeps only the low 16 bits; 70000 (0x11170) becomes {70, 11}.
     */
    public static byte[] intTo2Byte(int integer){
        byte[] bytes = new byte[2];
        //小端模式 低字节在前
        bytes[0] = (byte)(integer&0xff);
        bytes[1] = (byte)((integer>>8)&0xff);
        return bytes;
    }
}
