/*
 * Mean, sum of squared deviations and population standard deviation for int arrays. Null input
 * yields 0 from each. An empty array yields NaN from mean and standardDeviation, because they
 * divide by a length of zero.
 */
package cn.elvetro.manga.md.image;

public class StatsUtils {
    /**
     * Square root of the mean squared deviation: {1, 3} gives 1. Null gives 0.
     */
    public static double standardDeviation(int[] values) {
        double avg = sumOfSquaredDeviations(values);
        return values == null ? 0 : Math.sqrt(avg / values.length);
    }

    public static double sumOfSquaredDeviations(int[] values) {
        double sum = 0;
        if (values != null) {
            double avg = mean(values);
            for (int value : values) {
                sum += Math.pow((avg - value), 2);
            }
        }
        return sum;
    }

    public static double mean(int[] values) {
        double avg = 0;
        if (null == values) {
            return 0;
        }
        // The total is summed as an int before it is converted to double.
        int sum = 0;
        for (int i : values) {
            sum += i;
        }
        avg = sum * 1.0 / values.length;
        return avg;
    }
}
