/*
 * Builds a udta box whose body is a run of KEY=VALUE text entries, each followed by a space.
 * Entries live in an insertion-ordered map that the constructor seeds with four tags; setTag adds
 * or replaces entries. write sizes the box with getNodesSize first, then fills a buffer of exactly
 * that size with the 4-byte size, the type and the entries.
 */
package com.sydalix.meidacore.parser.mp4.kdbox;

import com.coremedia.iso.IsoTypeWriter;
import com.sydalix.common.util.LogU;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public class UdtaBox {
    private final String boxName = "udta";
    /**
     * LinkedHashMap keeps write order equal to insertion order; replacing an existing key keeps
     * that key's original position.
     */
    protected Map<String, Object> mNodeMap = new LinkedHashMap<>();
    private byte CH_EQUAL = (byte) '=';
    private byte CH_END = (byte) ' ';

    public UdtaBox() {
        initCommonTag();
    }

    /**
     * 提前初始化四个公共tag,用于暴露接口来设置值
     */
    private void initCommonTag(){
        mNodeMap.put("PRODUCT", "QooCam Fun");
        mNodeMap.put("PROJECT", "RHINO");
        mNodeMap.put("SN", "12345678901");
        mNodeMap.put("VIDEO_RESOLUTION","3840x1920@30");
    }

    public ByteBuffer write() {
        int nodeDataSize = getNodesSize();
        int boxSize = 8 + nodeDataSize;

        // The buffer is returned with its position at the end, so a reader must flip or rewind it
        // first.
        ByteBuffer bb = ByteBuffer.allocate(boxSize);
        IsoTypeWriter.writeUInt32(bb, boxSize);
        bb.put(boxName.getBytes(), 0, 4);
        for (Map.Entry<String, Object> entry : mNodeMap.entrySet()) {
            bb.put(entry.getKey().getBytes(), 0, entry.getKey().length());
            bb.put(CH_EQUAL);
            if(entry.getValue() instanceof String){
                bb.put(((String)entry.getValue()).getBytes(), 0, ((String)entry.getValue()).getBytes().length);
            }else if(entry.getValue() instanceof byte[]){
                bb.put((byte[])entry.getValue(), 0, ((byte[])entry.getValue()).length);
            }
            bb.put(CH_END);
        }
        return bb;
    }

    /**
     * Must count exactly the bytes write puts, or the buffer overflows or ends in zeros: key "AB"
     * with value "xyz" gives 2 + 1 + 3 + 1 = 7. A value that is neither String nor byte[] adds
     * nothing here, and write puts nothing for it either.
     */
    private int getNodesSize() {
        int allSize = 0;
        for (Map.Entry<String, Object> entry : mNodeMap.entrySet()) {
            allSize += 2;//加上等号和空格两个字节
            allSize += entry.getKey().length();
            if(entry.getValue() instanceof String){
                allSize += ((String)entry.getValue()).getBytes().length;
            }else if(entry.getValue() instanceof byte[]){
                allSize += ((byte[])entry.getValue()).length;
            }
        }
        LogU.d(" node size " + allSize);
        return allSize;
    }

    public void setTag(String name, Object content){
        mNodeMap.put(name, content);
    }

}
