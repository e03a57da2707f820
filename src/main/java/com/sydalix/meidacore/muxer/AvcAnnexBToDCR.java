/*
 * Builds an avcC decoder configuration record from a MediaFormat whose csd-0 and csd-1 each hold
 * one parameter set after a 4-byte start code. The record goes into a 200-byte direct buffer that
 * is returned at position 0 with its limit still 200. Callers read only
 * getDecoderConfigurationRecordLen() bytes, a value set by the latest call and 0 before one.
 */
package com.sydalix.meidacore.muxer;

import android.media.MediaFormat;

import com.mp4parser.iso14496.part15.AvcDecoderConfigurationRecord;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AvcAnnexBToDCR extends AnnexBToDCR
{
	private int mAvccLen;
	@Override
	public ByteBuffer getDecodeConfigRecord(MediaFormat mediaFormat)
	{
		AvcDecoderConfigurationRecord avccRec = new AvcDecoderConfigurationRecord();
		avccRec.configurationVersion = 1;
		ByteBuffer csd0 = mediaFormat.getByteBuffer("csd-0");
		ByteBuffer csd1 = mediaFormat.getByteBuffer("csd-1");
		// array() needs a heap-backed buffer, and skipping 4 bytes strips the start code, so a
		// 20-byte csd-0 gives a 16-byte SPS.
		byte[] byteSPS = new byte[csd0.limit() - 4];
		System.arraycopy(csd0.array(), 4, byteSPS, 0, csd0.limit() - 4);
		avccRec.sequenceParameterSets.add(byteSPS);

		byte[] bytePPS = new byte[csd1.limit() - 4];
		System.arraycopy(csd1.array(), 4, bytePPS, 0, csd1.limit() - 4);
		avccRec.pictureParameterSets.add(bytePPS);

		// After the one-byte NAL header, SPS bytes 1 to 3 are profile_idc, the constraint flags
		// and level_idc.
		avccRec.avcProfileIndication = byteSPS[1];
		avccRec.profileCompatibility = byteSPS[2];
		avccRec.avcLevelIndication = byteSPS[3];
		avccRec.lengthSizeMinusOne = 255;

		ByteBuffer buf = ByteBuffer.allocateDirect(200);
		buf.order(ByteOrder.nativeOrder());
		avccRec.getContent(buf);
		((Buffer) buf).position(0);
		mAvccLen = (int) avccRec.getContentSize();
		return buf;
	}

	@Override
	public int getDecoderConfigurationRecordLen() {
		return mAvccLen;
	}
}
