package cn.dradaria.exif;

/** An EXIF RATIONAL or SRATIONAL value: a numerator over a denominator. */
class Rational {
    private final long numerator;
    private final long denominator;

    Rational(long numerator, long denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public long numerator() {
        return numerator;
    }

    public long denominator() {
        return denominator;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Rational && ((Rational) obj).numerator == numerator
                && ((Rational) obj).denominator == denominator;
    }

    @Override
    public int hashCode() {
        return (int) (31 * numerator + denominator);
    }
}
