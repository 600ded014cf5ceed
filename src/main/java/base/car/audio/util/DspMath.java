package base.car.audio.util;

/**
 * Conversions between DSP parameter codes and values (frequency, Q, gain, level, volume) and the
 * local effect tables.
 */
public class DspMath {

    /**
     * All 15 entries also appear in the 31-entry ascending efxFreqs31.
     */
    public static final int[] efxFreqs15 = {20, 43, 92, 128, 153, 176, 189, 212, 236, 260, 284, 296, 308, 331,
            344};

    public static final int[] efxFreqs31 = {0, 5, 12, 20, 30, 43, 60, 80, 92, 105, 117, 128, 140, 153, 164,
            176, 189, 200, 212, 224, 236, 248, 260, 272, 284, 296, 308, 320, 331, 344,
            357};

    /** ISO third-octave centres in Hz, one per efxFreqs31 code. */
    public static final float[] nominalFreqs31 = {20, 25, 31.5f, 40, 50, 63, 80, 100, 125, 160, 200, 250,
            315, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000, 10000,
            12500, 16000, 20000};

    private static final double[] LOG_FREQS = new double[31];
    private static final double[] CODES = new double[31];

    /** Raw Q codes are multiplied by this on read and divided by it on write. */
    public static double qScale = 1.0;
    /** Set when the device uses the high Q table (bit 15 of the Q codes). */
    public static boolean highQMode;
    public static final float[] lowQValues = {0.3f, 1.2f, 2.1f, 3.0f, 4.0f, 5.1f, 6.3f, 7.6f};
    public static final float[] highQValues = {1.2f, 1.78f, 2.7f, 3.6f, 4.6f, 5.5f, 6.5f, 7.6f};

    /** Slider position -> volume percent. */
    public static final int[] volumeSteps = new int[21];

    /** Local effects: Flat, Bass, Treble, Loudness, Vocal. */
    public static final int EFX_COUNT = 5;
    /** Rows effect * 8 + channel, columns bands, levelToRaw codes; channels 4-7 stay flat. */
    public static final int[][] efxGains15;
    public static final int[][] efxGains31;

    static {
        for (int i = 0; i < 31; i++) {
            LOG_FREQS[i] = Math.log(nominalFreqs31[i]);
            CODES[i] = efxFreqs31[i];
        }
        for (int i = 0; i < volumeSteps.length; i++) {
            volumeSteps[i] = i * 5;
        }
        efxGains15 = efxTable(efxFreqs15);
        efxGains31 = efxTable(efxFreqs31);
    }

    private static int[][] efxTable(int[] freqs) {
        int[][] table = new int[EFX_COUNT * 8][freqs.length];
        for (int band = 0; band < freqs.length; band++) {
            double frequency = rawToFreq(freqs[band]);
            double lowWeight = 1 / (1 + Math.pow(frequency / 150, 2));
            double highWeight = 1 / (1 + Math.pow(4000 / frequency, 2));
            double[] levels = {0, 6 * lowWeight, 6 * highWeight, 4 * (lowWeight + highWeight),
                    4 * (1 - lowWeight - highWeight)};
            for (int row = 0; row < table.length; row++) {
                table[row][band] = levelToRaw(row % 8 < 4 ? levels[row / 8] : 0);
            }
        }
        return table;
    }

    /** Piecewise-linear interpolation of input over ascending inputs, clamped to the ends. */
    private static double interp(double input, double[] inputs, double[] outputs) {
        int i = 1;
        while (i < inputs.length - 1 && input > inputs[i]) {
            i++;
        }
        double fraction = Math.max(0, Math.min(1, (input - inputs[i - 1]) / (inputs[i] - inputs[i - 1])));
        return outputs[i - 1] + fraction * (outputs[i] - outputs[i - 1]);
    }

    public static int freqToRaw(double frequency) {
        return (int) Math.round(interp(Math.log(frequency), LOG_FREQS, CODES));
    }

    public static double rawToFreq(int code) {
        return Math.exp(interp(code, CODES, LOG_FREQS));
    }

    public static double rawToQ(int code) {
        return code / 10.0;
    }

    public static double qToRaw(double qFactor) {
        return qFactor * 10.0;
    }

    /** Index of the entry nearest to q in the current mode's Q table. */
    public static int qIndex(double qFactor) {
        float[] values = highQMode ? highQValues : lowQValues;
        int best = 0;
        for (int i = 1; i < values.length; i++) {
            if (Math.abs(values[i] - qFactor) < Math.abs(values[best] - qFactor)) {
                best = i;
            }
        }
        return best;
    }

    /** gain in slider units 0..120; bit 15 mutes. */
    public static int gainToRaw(boolean mute, int gain) {
        return (mute ? 32768 : 0) | gain;
    }

    public static int rawToGain(int raw) {
        return raw & 32767;
    }

    /** -12..+12 dB in 0.1 dB steps, 0 dB = 120. */
    public static int levelToRaw(double level) {
        return (int) Math.round((level + 12) * 10);
    }

    public static double rawToLevel(int raw) {
        return raw / 10.0 - 12;
    }

    /** percent 0..100; bit 15 mutes. */
    public static int volumeToRaw(boolean mute, int percent) {
        return (mute ? 32768 : 0) | percent;
    }

    public static int rawToVolume(int raw) {
        return raw & 32767;
    }

    /** Nearest slider position for a volume percent. */
    public static int volumeToProgress(int percent) {
        return Math.max(0, Math.min(volumeSteps.length - 1, Math.round(percent / 5f)));
    }
}
