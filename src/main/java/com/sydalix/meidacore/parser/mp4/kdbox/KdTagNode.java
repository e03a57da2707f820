/*
 * Holds a tag name, a type code such as "U32" or "CHAR", an element count and a generic payload,
 * and serialises the header into a caller's ByteBuffer. The constructor fixes name and type, and
 * setData sets the payload and count. write emits only the header, never the payload, which
 * callers fetch separately through getDataByteArray.
 */
package com.sydalix.meidacore.parser.mp4.kdbox;

import com.coremedia.iso.IsoTypeWriter;

import java.nio.ByteBuffer;

/**
 * One named, typed tag. write emits only its fixed 44-byte header: a 32-byte name, an 8-byte type
 * and a 4-byte count (isoparser's writeUInt32BE puts it least significant byte first).
 */
public class KdTagNode<T> {

    /**
     * 8位无符号整型
     */
    public static final String KD_TAG_STR_UINT8 = "U8";

    /**
     * 16位无符号整型
     */
    public static final String KD_TAG_STR_UINT16 = "U16";

    /**
     * 32位无符号整型
     */
    public static final String KD_TAG_STR_UINT32 = "U32";

    /**
     * 64位无符号整型
     */
    public static final String KD_TAG_STR_UINT64 = "U64";

    /**
     * 8位有符号整型
     */
    public static final String KD_TAG_STR_SINT8 = "S8";

    /**
     * 16位有符号整型
     */
    public static final String KD_TAG_STR_SINT16 = "S16";

    /**
     * 32位有符号整型
     */
    public static final String KD_TAG_STR_SINT32 = "S32";

    /**
     * 64位有符号整型
     */
    public static final String KD_TAG_STR_SINT64 = "S64";

    /**
     * 浮点
     */
    public static final String KD_TAG_STR_FLOAT = "FLOAT";

    /**
     * 双精度浮点
     */
    public static final String KD_TAG_STR_DOUBLE = "DOUBLE";

    /**
     * char类型
     */
    public static final String KD_TAG_STR_CHAR = "CHAR";
    
    /**
     * 布尔类型
     */
    public static final String KD_TAG_STR_BOOL = "BOOL";


    String chTagName;//最长32个字节
    String strType;//8个字节 如U8,S8,FLOAT,CHAR
    /**
     * Element count written as the header's last field; stays 0 unless set by setData(data,
     * count), or by setData(data) with a String payload.
     */
    long u32TypeCount;
    T data;

    public String getName(){
        return this.chTagName;
    }

    public KdTagNode(String chTagName, String strType){
        this.chTagName = chTagName;
        this.strType = strType;
    }

    public T getData(){
        return this.data;
    }

    /**
     * A String payload is encoded with the platform default charset and a byte[] payload is
     * returned as is; any other payload, or null, gives null.
     */
    public byte[] getDataByteArray(){
        byte[] tmp = null;
        if(data instanceof String){
            tmp = ((String) data).getBytes();
        }else if(data instanceof byte[]){
            tmp = (byte[]) data;
        }
        return tmp;
    }

    public void setData(T data, int count){
        this.data = data;
        this.u32TypeCount = count;
    }

    /**
     * For a String the count becomes its char count, so "abc" gives 3; for any other type the
     * previous count is kept.
     */
    public void setData(T data){
        this.data = data;
        if(this.data instanceof  String){
            this.u32TypeCount = ((String) this.data).length();
        }
    }

    @Override
    public String toString(){
        return "name " + chTagName + " type " + strType +
                " count " + u32TypeCount;
    }

    public boolean write(ByteBuffer bb){
        //write name;
        byte[] name = new byte[32];
        // The name must encode to at most 32 bytes or arraycopy throws; shorter names are
        // zero-padded, so "GPS" leaves 29 trailing zero bytes.
        System.arraycopy(chTagName.getBytes(), 0, name, 0
                ,chTagName.getBytes().length);
        bb.put(name);

        //write type
        byte[] typeByte = new byte[8];
        // The copy length is the char count, so the type code must be at most 8 single-byte chars;
        // the unused bytes stay zero.
        System.arraycopy(strType.getBytes(), 0, typeByte, 0 , strType.length());
        bb.put(typeByte);

        //write count
        IsoTypeWriter.writeUInt32BE(bb, u32TypeCount);

        // Always returns true; problems surface as exceptions instead, such as a
        // BufferOverflowException when fewer than 44 bytes remain in bb.
        return  true;
    }


}
