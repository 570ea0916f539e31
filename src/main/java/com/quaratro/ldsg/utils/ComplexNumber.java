/*
 * Holds a complex value in public real and imag fields; the constructors give 0 or a purely real
 * value, and the arithmetic leaves both operands unchanged.
 */
package com.quaratro.ldsg.utils;

/**
 * A complex number for the FFT; every operation returns a new instance.
 */
public class ComplexNumber {
    public double real;
    public double imag;

    public ComplexNumber() {
        this(0);
    }

    public ComplexNumber(double real) {
        this.real = real;
        this.imag = 0;
    }

    private ComplexNumber(double real, double imag) {
        this.real = real;
        this.imag = imag;
    }

    public ComplexNumber add(ComplexNumber other) {
        return new ComplexNumber(real + other.real, imag + other.imag);
    }

    public ComplexNumber subtract(ComplexNumber other) {
        return new ComplexNumber(real - other.real, imag - other.imag);
    }

    public ComplexNumber multiply(ComplexNumber other) {
        // (a+bi)(c+di) = (ac−bd) + (ad+bc)i; for example, (1+2i)(3+4i) gives 3−8 = −5 and 4+6 =
        // 10, so −5+10i.
        return new ComplexNumber(real * other.real - imag * other.imag,
                real * other.imag + imag * other.real);
    }

    /**
     * The modulus, truncated to an int.
     */
    public int magnitude() {
        // 3+4i gives 5, while 1+1i gives √2 ≈ 1.41, which is cut to 1.
        return (int) Math.sqrt(real * real + imag * imag);
    }
}
