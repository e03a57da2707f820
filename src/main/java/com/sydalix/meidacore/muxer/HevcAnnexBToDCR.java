/*
 * Turns an HEVC csd-0 that holds Annex B NAL units into an hvcC decoder configuration record.
 * Start codes are found first. Each unit between them then becomes its own array entry, typed from
 * its header byte. Profile, level and chroma fields are fixed values and are not read from the
 * SPS. The record goes into a 200-byte direct buffer returned at position 0, and its size is kept
 * for getDecoderConfigurationRecordLen().
 */
package com.sydalix.meidacore.muxer;

import android.media.MediaFormat;

import com.sydalix.common.util.LogU;
import com.mp4parser.iso14496.part15.HevcDecoderConfigurationRecord;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class HevcAnnexBToDCR extends AnnexBToDCR
{
	private int hvccLen;
	@Override
	public ByteBuffer getDecodeConfigRecord(MediaFormat mediaFormat)
	{
		ByteBuffer csd0 = mediaFormat.getByteBuffer("csd-0");
		LogU.d(" csd-0 " + csd0.limit());
		ByteBuffer hvcc = ByteBuffer.allocateDirect(200);
		hvcc.order(ByteOrder.nativeOrder());
		HevcDecoderConfigurationRecord hvccRec = new HevcDecoderConfigurationRecord();
		List<HevcDecoderConfigurationRecord.Array> array = new ArrayList<HevcDecoderConfigurationRecord.Array>();
		List<Integer> index = new ArrayList<Integer>();
        int offset = 0;
        // Collects the offset of every start code; stepping 4 past each hit keeps the next search
        // from finding the same one again.
        while (true) {
            offset = findNalStart(csd0.array(), offset);
            LogU.d(" start index " + offset);
            if (offset < 0) {
                break;
            }
            index.add(offset);
            offset += 4;
        }
		LogU.d(" nal size " + index.size());
		for (int i = 0; i < index.size(); i++)
		{
			HevcDecoderConfigurationRecord.Array nalu = new HevcDecoderConfigurationRecord.Array();
			byte b = csd0.get(index.get(i) + 4);
			// Per H.265, the NAL type is bits 1 to 6 of the first header byte, so 0x40 gives 32,
			// 0x42 gives 33 and 0x44 gives 34.
			nalu.nal_unit_type = (b & 0x7E) >> 1;
			nalu.array_completeness = false;
			nalu.reserved = false;
			nalu.nalUnits = new ArrayList<byte[]>();
			int len = 0;
			// A unit runs to the next start code, and the last one runs to the end of the backing
			// array; with starts at 0, 28 and 72 in a 100-byte array, the lengths are 24, 40 and
			// 24.
			if (i == index.size() - 1)
			{
				len = csd0.array().length - index.get(i) - 4;
			}
			else
			{
				len = index.get(i + 1) - index.get(i) - 4;
			}
			LogU.d(" nal len " + len + " b= " + b + " nal type= " + nalu.nal_unit_type);
			byte[] nal = new byte[len];
			System.arraycopy(csd0.array(), index.get(i) + 4, nal, 0, len);
			nalu.nalUnits.add(nal);
			array.add(nalu);
		}
		hvccRec.setArrays(array);
		hvccRec.setConfigurationVersion(1);
		hvccRec.setGeneral_profile_idc(1);
		hvccRec.setGeneral_profile_compatibility_flags(0x60000000);
		hvccRec.setFrame_only_constraint_flag(true);
		hvccRec.setGeneral_level_idc(0x99);
		hvccRec.setChromaFormat(1);
		/* length in bytes of the NAL unit length field, minus one */
		hvccRec.setLengthSizeMinusOne(15);

		LogU.d("hvcc bytebufer " + hvcc);
		hvccRec.write(hvcc);

		int len = hvcc.position();
		hvccLen = hvccRec.getSize();
		LogU.d(" hvcc len " + len + " size " + hvccLen);
		((Buffer) hvcc).position(0);
		return hvcc;
	}

	@Override
	public int getDecoderConfigurationRecordLen() {
		return hvccLen;
	}
}
