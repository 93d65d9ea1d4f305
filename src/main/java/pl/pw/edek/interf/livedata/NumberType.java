/*
 * Enumerates raw value layouts by byte count, sign, byte order and one's complement;
 * LiveDataSpecification reads these flags to pick a decoder.
 */
package pl.pw.edek.interf.livedata;

/**
 * Typ danych zawartych w odpowiedzi z ECU
 */

public enum NumberType {

	UINT_8(1, false), //
	UINT_16(2, false), //
	UINT_32(4, false), //
	SINT_8(1, true), //
	SINT_16(2, true), //
	SINT_32(4, true), //
	UINT_8_LE(1, false, true), //
	UINT_16_LE(2, false, true), //
	UINT_32_LE(4, false, true), //
	SINT_8_LE(1, true, true), //
	SINT_16_LE(2, true, true), //
	SINT_32_LE(4, true, true), //
	/**
	 * The only one's-complement type; it is big-endian.
	 */
	SINT_8_OC(1, true, false, true), // one's complement
	;

	private int noOfBytes;
	private boolean signed;
	private boolean littleEndian;
	private boolean onesComplement;

	private NumberType(int noOfBytes, boolean signed) {
		this.noOfBytes = noOfBytes;
		this.signed = signed;
	}

	/**
	 * Constructors chain from four to three to two arguments; flags not passed stay false, so the
	 * first six types are big-endian two's complement or unsigned.
	 */
	private NumberType(int noOfBytes, boolean signed, boolean littleEndian, boolean onesComplement) {
		this(noOfBytes, signed, littleEndian);
		this.onesComplement = onesComplement;
	}

	private NumberType(int noOfBytes, boolean signed, boolean littleEndian) {
		this(noOfBytes, signed);
		this.littleEndian = littleEndian;
	}


	public int getNoOfBytes() {
		return noOfBytes;
	}

	public boolean isSigned() {
		return signed;
	}

	public boolean isLittleEndian() {
		return littleEndian;
	}


	public boolean isOnesComplement() {
		return onesComplement;
	}

}
