/**
 * Clamps a value into [min,max] and maps linearly between a double range and the integers 0 to
 * imax.
 */
class JRKUtils
{
   public static double TrimDouble(double min, double x, double max) {return (x<min ? min : (x<=max ? x : max));}
   public static int ScaleDoubleToInt(double d, double dmin, double dmax, int imax) {return (int) (imax*(d-dmin)/(dmax-dmin));}
   public static double ScaleIntToDouble(int i, int imax, double dmin, double dmax) {return dmin + (dmax-dmin)*i/imax;}
}
