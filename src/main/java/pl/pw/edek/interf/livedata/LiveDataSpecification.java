/*
 * Holds the command address, raw number type and response offset of one live-data value, and
 * converts between response bytes and an int by the number type's width, sign and byte order;
 * subclasses build on getRawValue and toRawValue.
 */
package pl.pw.edek.interf.livedata;

import pl.pw.edek.HexString;

/**
 * Class represents specification to extract LiveData value
 */
public abstract class LiveDataSpecification implements LiveDataValueExtractor {

	/**
	 * Not final, so changing it affects specs created afterwards.
	 */
	public static int DATA_OFFSET_DEFAULT = 5;

	private int addr;
	private NumberType rawDataType;
	private int dataOffset;

	public LiveDataSpecification(int addr, NumberType rawDataType, int dataOffset) {
		this.addr = addr;
		this.rawDataType = rawDataType;
		this.dataOffset = dataOffset;
	}


	public int getAddr() {
		return addr;
	}

	public NumberType getRawDataType() {
		return rawDataType;
	}

	public int getDataOffset() {
		return dataOffset;
	}

	protected int getRawValue(byte[] rawData, int dataOffset) {
		int dataLen = rawDataType.getNoOfBytes();
		// parse raw data
		if (rawDataType.isSigned()) {
			// Signed types check little-endian first, then one's complement, else big-endian two's
			// complement.
			return rawDataType.isLittleEndian() ? HexString.sintLe(rawData, dataOffset, dataLen)
					: rawDataType.isOnesComplement() ? HexString.sintOc(rawData, dataOffset, dataLen)
							: HexString.sint(rawData, dataOffset, dataLen);
		} else {
			return rawDataType.isLittleEndian() ? HexString.uintLe(rawData, dataOffset, dataLen)
					: HexString.uint(rawData, dataOffset, dataLen);
		}
	}

	protected byte[] toRawValue(int value) {
		byte[] valueArr = HexString.toByteArray(value);
		byte[] out = new byte[rawDataType.getNoOfBytes()];
		if (rawDataType.getNoOfBytes() == 1 && value < 0) {
			// magnitude with sign bit
			out[0] = (byte) ((value * -1) | 0b0000_1000_0000);
		} else {
			// Copies the trailing noOfBytes bytes of the array, e.g. indexes 2 and 3 for a
			// two-byte type.
			System.arraycopy(valueArr, 4 - rawDataType.getNoOfBytes(), out, 0, rawDataType.getNoOfBytes());
		}
		return out;
	}

}
