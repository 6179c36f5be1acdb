/*
 * Every member is static and works on BigInteger coordinates reduced into [0, FIELD_PRIME).
 * decodePoint turns a 32-byte encoding into a point, pointAdd combines two points, and scalarMult
 * builds multiples from repeated pointAdd calls, so results can be compared with Arrays.equals.
 * CURVE_D and SQRT_MINUS_ONE are computed from FIELD_PRIME. FIELD_PRIME must stay declared before
 * them so that static initialization sees it.
 */
package com.torbeno.cloud;

import java.math.BigInteger;

// Edwards25519 point arithmetic used to verify bootstrap signatures.
// Points are {x, y} in affine coordinates.
public abstract class Ed25519Curve {

    /**
     * Twisted Edwards addition with a = -1: x3 = (x1y2 + y1x2)/(1 + d x1x2y1y2) and y3 = (y1y2 +
     * x1x2)/(1 - d x1x2y1y2), dividing by modular inverse. scalarMult also uses it for doubling.
     */
    public static BigInteger[] pointAdd(BigInteger[] left, BigInteger[] right) {
        BigInteger curveFactor = CURVE_D.multiply(left[0]).multiply(right[0])
                .multiply(left[1]).multiply(right[1]).mod(FIELD_PRIME);
        BigInteger x = left[0].multiply(right[1]).add(left[1].multiply(right[0]))
                .multiply(BigInteger.ONE.add(curveFactor).mod(FIELD_PRIME)
                        .modInverse(FIELD_PRIME)).mod(FIELD_PRIME);
        BigInteger y = left[1].multiply(right[1]).add(left[0].multiply(right[0]))
                .multiply(BigInteger.ONE.subtract(curveFactor).mod(FIELD_PRIME)
                        .modInverse(FIELD_PRIME)).mod(FIELD_PRIME);
        return new BigInteger[]{x, y};
    }

    public static BigInteger[] decodePoint(byte[] encoded) {
        if (encoded.length != 32) {
            throw new IllegalArgumentException();
        }
        byte[] copy = encoded.clone();
        // The top bit of the last byte is the sign of x. The remaining 255 bits, read
        // little-endian, are y, which must be below FIELD_PRIME.
        int xSign = (copy[31] & 0xff) >>> 7;
        copy[31] = (byte) (copy[31] & 0x7f);
        BigInteger y = littleEndianToBigInteger(copy);
        if (y.compareTo(FIELD_PRIME) >= 0) {
            throw new IllegalArgumentException();
        }
        BigInteger y2 = y.multiply(y).mod(FIELD_PRIME);
        // From the curve equation, x^2 = (y^2 - 1)/(d y^2 + 1). x2^((p+3)/8) is a square-root
        // candidate; if its square misses x2, it is multiplied by the square root of -1.
        BigInteger x2 = y2.subtract(BigInteger.ONE)
                .multiply(CURVE_D.multiply(y2).add(BigInteger.ONE)
                        .mod(FIELD_PRIME).modInverse(FIELD_PRIME)).mod(FIELD_PRIME);
        BigInteger x = x2.modPow(FIELD_PRIME.add(BigInteger.valueOf(3))
                .divide(BigInteger.valueOf(8)), FIELD_PRIME);
        if (!x.multiply(x).mod(FIELD_PRIME).equals(x2)) {
            x = x.multiply(SQRT_MINUS_ONE).mod(FIELD_PRIME);
        }
        // If there is no root, the bytes are not a point; x = 0 with the sign bit set is also
        // rejected. For y = 1, x2 = 0 and x = 0, so sign 0 gives the identity {0, 1} and sign 1
        // throws.
        if (!x.multiply(x).mod(FIELD_PRIME).equals(x2)
                || (x.signum() == 0 && xSign == 1)) {
            throw new IllegalArgumentException();
        }
        if (x.testBit(0) != (xSign == 1)) {
            x = FIELD_PRIME.subtract(x);
        }
        return new BigInteger[]{x, y};
    }

    /**
     * Bytes are read as unsigned: {0x01, 0x02} becomes 0x0201 = 513.
     */
    public static BigInteger littleEndianToBigInteger(byte[] littleEndian) {
        byte[] bigEndian = new byte[littleEndian.length];
        for (int index = 0; index < littleEndian.length; index++) {
            bigEndian[index] = littleEndian[littleEndian.length - 1 - index];
        }
        return new BigInteger(1, bigEndian);
    }

    /**
     * Double-and-add from the lowest bit. For scalar 5 (binary 101), result takes P at bit 0,
     * skips bit 1 and adds 4P at bit 2, giving 5P; scalar 0 returns the identity.
     */
    public static BigInteger[] scalarMult(BigInteger[] point, BigInteger scalar) {
        BigInteger[] result = IDENTITY_POINT;
        BigInteger[] addend = point;
        for (int bit = 0; bit < scalar.bitLength(); bit++) {
            if (scalar.testBit(bit)) {
                result = pointAdd(result, addend);
            }
            addend = pointAdd(addend, addend);
        }
        return result;
    }

    public static final BigInteger FIELD_PRIME = BigInteger.valueOf(2)
            .pow(255).subtract(BigInteger.valueOf(19));
    public static final BigInteger GROUP_ORDER = BigInteger.valueOf(2)
            .pow(252).add(new BigInteger("27742317777372353535851937790883648493"));
    public static final BigInteger CURVE_D = BigInteger.valueOf(-121665)
            .multiply(BigInteger.valueOf(121666).modInverse(FIELD_PRIME)).mod(FIELD_PRIME);
    public static final BigInteger SQRT_MINUS_ONE = BigInteger.valueOf(2)
            .modPow(FIELD_PRIME.subtract(BigInteger.ONE)
                    .divide(BigInteger.valueOf(4)), FIELD_PRIME);
    public static final BigInteger[] IDENTITY_POINT = {
            BigInteger.ZERO, BigInteger.ONE
    };
}
