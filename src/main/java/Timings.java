/**
 * Holds one shared table of eleven background ids, valued ten to eighty.
 */
public interface Timings
{
  public static final int[] backgroundIds = {  10, 10, 20, 30, 40, 50, 60, 70, 80, 80, 10 };
}
