package com.quanetro.dxtg.common;

import com.quanetro.dxtg.common.glue.MathUtilities;

/**
 * Static helpers for spreadsheet-style comparison and rounding, plus a power function that works
 * on the 32-bit words of IEEE 754 doubles.
 */
public class DvzMath
{
  /*
   * Math utility functions
   */
   
  private static final int XLS_MAX_EXP = 1024;

  public static final double DBL_EPSILON = 2.220446049250313E-16;
  private static frexp mLocalAnswer = new frexp();


  /**
   * Returns x raised to y. Special cases return early. Otherwise log2|x| is kept as t1+t2 in extra
   * precision, multiplied by y split the same way, and raised back as a power of two.
   */
  public static double calcPow( double x, double y )
  {
    double bp[] = { 1.0, 1.5 };
    double dp_h[] = { 0.0, 5.84962487220764160156e-01 };
    double dp_l[] = { 0.0, 1.35003920212974897128e-08 };
    double zero = 0.0;
    double one = 1.0;
    double two = 2.0;
    double two53 = 9007199254740992.0;
    double huge = 1.0e300;
    double tiny = 1.0e-300;
    //  poly coefs for (3/2)*(log(x)-2s-2/3*s**3 */
    double L1 = 5.99999999999946431878E-01;
    double L2 = 4.28571428578550184252E-01;
    double L3 = 3.33333329818377432918E-01;
    double L4 = 2.72728123808534006489E-01;
    double L5 = 2.30660745775561754067E-01;
    double L6 = 2.06975017800338417784E-01;
    double P1 = 1.66666666666666019037E-01; /* 0x3FC55555, 0x5555553E */
    double P2 = -2.77777777770155933842E-03; /* 0xBF66C16C, 0x16BEBD93 */
    double P3 = 6.61375632143793436117E-05; /* 0x3F11566A, 0xAFF2C329 */
    double P4 = -1.65339022054652515390E-06; /* 0xBEBBBD41, 0xC5D26BF1 */
    double P5 = 4.13813679705723846039E-08; /* 0x3E663769, 0x72BEA4D0 */
    double lg2 = 6.93147180559945286227E-01; /* 0x3FE62E42, 0xFEFA39EF */
    double lg2_h = 6.93147182464599609375E-01; /* 0x3FE62E43, 0x00000000 */
    double lg2_l = -1.90465429995776804525E-09; /* 0xBE205C61, 0x0CA86C39 */
    double ovt = 8.0085662595372944372e-0017; /* -(1024-log2(ovfl+.5ulp)) */
    double cp = 9.61796693925975554329E-01; /* 0x3FEEC709, 0xDC3A03FD =2/(3ln2) */
    double cp_h = 9.61796700954437255859E-01; /* 0x3FEEC709, 0xE0000000 =(float)cp */
    double cp_l = -7.02846165095275826516E-09; /* 0xBE3E2FE0, 0x145B01F5 =tail of cp_h*/
    double ivln2 = 1.44269504088896338700E+00; /* 0x3FF71547, 0x652B82FE =1/ln2 */
    double ivln2_h = 1.44269502162933349609E+00; /* 0x3FF71547, 0x60000000 =24b 1/ln2*/
    double ivln2_l = 1.92596299112661746887E-08; /* 0x3E54AE0B, 0xF85DDF44 =1/ln2 tail*/

    PowHelper Extract_Words = new PowHelper(x);
    int hx = Extract_Words.high;
    long lx = Extract_Words.low;
    Extract_Words = new PowHelper(y);
    int hy = Extract_Words.high;
    long ly = Extract_Words.low;

    // Masking the sign bit leaves exponent and top mantissa bits, so ix and iy compare magnitudes
    // directly.
    int ix = hx & 0x7fffffff;
    int iy = hy & 0x7fffffff;

    /* y==zero: x**0 = 1 */
    if ( ( iy | ly ) == 0 )
    {
      return one;
    }

    /* +-NaN return x+y */
    if ( ( ix > 0x7ff00000 )
        || ( ( ix == 0x7ff00000 ) && ( lx != 0 ) )
        || ( iy > 0x7ff00000 )
        || ( ( iy == 0x7ff00000 ) && ( ly != 0 ) ) )
    {
      return ( x + y );
    }

    // determine if y is an odd int when x < 0
    // yisint = 0	   ... y is not an integer
    // yisint = 1	   ... y is an odd int
    // yisint = 2	   ... y is an even int
    int yisint = 0;
    if ( hx < 0 )
    {
      // 0x43400000 is the high word of 2**53; every double at or above it is an even integer.
      if ( iy >= 0x43400000 )
      {
        yisint = 2;  // even integer y 
      }
      else if ( iy >= 0x3ff00000 )
      {
        // k is the unbiased exponent. For k > 20 the lowest integer bit lies in the low word,
        // otherwise in the high word. Example: y = 3 has iy 0x40080000 and k = 1, so j = 0x801,
        // which is odd and gives yisint 1.
        int k = ( iy >> 20 ) - 0x3ff;      /* exponent */
        if ( k > 20 )
        {
          int j = ( int ) ( ly >> ( 52 - k ) );
          if ( ( j << ( 52 - k ) ) == ly )
          {
            yisint = 2 - ( j & 1 );
          }
        }
        else if ( ly == 0 )
        {
          int j = iy >> ( 20 - k );
          if ( ( j << ( 20 - k ) ) == iy )
          {
            yisint = 2 - ( j & 1 );
          }
        }
      }
    }

    /* special value of y */
    if ( ly == 0 )
    {
      if ( iy == 0x7ff00000 ) // y is +-inf 
      {
        double pow_dbl = 0.0;

        // Zero only when |x| is exactly 1.
        if ( ( ( ( ix - 0x3ff00000 ) | ( int ) lx ) ) == 0 ) // (-1)**+-inf is NaN 
        {
          pow_dbl =  y - y;
        }
        else if ( ix >= 0x3ff00000 ) // (|x|>1)**+-inf = inf,0 
        {
          pow_dbl = ( hy >= 0 ) ? y : zero;
        }
        else  // (|x|<1)**+-inf = 0,inf
        {
          pow_dbl = ( hy < 0 ) ? -y : zero;
        }
        return pow_dbl;
      }
      if ( iy == 0x3ff00000 )
      {
        // y is  +-1 
        double pow_dbl = 0.0;
        if ( hy < 0 )
        {
          pow_dbl = one / x;
        }
        else
        {
          pow_dbl = x;
        }
        return pow_dbl;
      }
      if ( hy == 0x40000000 )
      {
        // y is  2 
        double pow_dbl = x * x;
        return pow_dbl;
      }
      if ( ( hy == 0x3fe00000 )
          && ( hx >= 0 ) ) // y is  0.5 
      {
        double pow_dbl = Math.sqrt( x );
        return pow_dbl;
      }
    }

    double ax = Math.abs( x );
    // ly is cleared so the next test reads lx == 0.
    ly = 0;

    if ( ( lx == ly )
        && ( ( ix == 0x7ff00000 ) || (  ix == 0x00000000 ) || ( ix == 0x3ff00000 ) ) )
    {
      double z = ax;  /*x is +-0,+-inf,+-1 */
      if ( hy < 0 )
      {
        z = one / z;  /* z = (1/|x|) */
      }
      if ( hx < 0 )
      {
        if ( ( ( ix - 0x3ff00000 ) | yisint ) == 0 )
        {
          double d = ( z - z );
          z = d / ( z - z );  /* (-1)**non-int is NaN */
        }
        else if ( yisint == 1 )
        {
          z = -z;  /* (x<0)**odd = -(|x|**odd) */
        }
      }
      return ( z );
    }

    double t2 = 0.0;
    double t1 = 0.0;

    // (hx>>31)+1 is zero only for negative x, so this selects a negative base with a non-integer
    // exponent.
    if ( ( ( ( hx >> 31 ) + 1 ) | yisint ) == 0 )
    {
      double pow_dbl = ( x - x ) / ( x - x );  // (x<0)**(non-int) is NaN
      return pow_dbl;
    }

    /* |y| is huge */
    if ( iy > 0x41e00000 )  // if |y| > 2**31 
    {
      if ( iy > 0x43f00000 ) //  if |y| > 2**64, must o/uflow 
      {
        if ( ix <= 0x3fefffff )
        {
          double pow_dbl = ( hy < 0 ) ? huge * huge : tiny * tiny;
          return pow_dbl;
        }
        if ( ix >= 0x3ff00000 )
        {
          double pow_dbl = ( hy > 0 ) ? huge * huge : tiny * tiny;
          return pow_dbl;
        }
      }
      if ( ix < 0x3fefffff )
      {
        double pow_dbl = ( hy < 0 ) ? huge * huge : tiny * tiny;
        return pow_dbl;
      }
      if ( ix > 0x3ff00000 )
      {
        double pow_dbl = ( hy > 0 ) ? huge * huge : tiny * tiny;
        return pow_dbl;
      }
        /* now |1-x| is tiny <= 2**-20, suffice to compute
           log(x) by x - x^2/2 + x^3/3 - x^4/4 */
      double t = ax - one;   /* t has 20 trailing zeros */
      double w = ( t * t ) * ( 0.5 - t * ( 0.3333333333333333333333 - t * 0.25 ) );
      double u = ivln2_h * t;   /* ivln2_h has 21 sig. bits */
      double v = t * ivln2_l - w * ivln2;
      t1 = u + v;
      // Clearing the low word keeps t1 short, so its products with the split y1 lose no bits.
      t1 = PowHelper.setLowWord( t1, 0 );
      t2 = v - ( t1 - u );
    }
    else
    {
      int n = 0;
      double ax1;

      if ( ix < 0x00100000 )  /* take care subnormal number */
      {
        // A subnormal x is scaled by 2**53 into the normal range, and n starts at -53 to undo the
        // scale.
        ax1 = ax * two53;
        ax = n;
        ax -= 53.0;
        n = ( int ) ax;
        ix = PowHelper.getHighWord( ax1 );
      }
      else
      {
        ax1 = ax;
      }

      n += ( ( ix ) >> 20 ) - 0x3ff;
      int j = ix & 0x000fffff;
      /* determine interval */
      ix = j | 0x3ff00000;  /* normalize ix */
      int k;
      // The thresholds pick the reference point bp[k] nearest the mantissa. Mantissas at or above
      // sqrt(3) are halved and n is raised by one, which keeps s small.
      if ( j <= 0x3988E )
      {
        k = 0;  // |x|<sqrt(3/2) 
      }
      else if ( j < 0xBB67A  )
      {
        k = 1;  // |x|<sqrt(3)
      }
      else
      {
        k = 0;
        n += 1;
        ix -= 0x00100000;
      }
      ax1 = PowHelper.setHighWord( ax1, ix );

        /* compute ss = s_h+s_l = (x-1)/(x+1) or (x-1.5)/(x+1.5) */
      double u = ax1 - bp[ k ];  // bp[0]=1.0, bp[1]=1.5
      double v = one / ( ax1 + bp[ k ] );
      double s = u * v;
      double s_h = s;

      s_h = PowHelper.setLowWord( s_h, 0 );
      /* t_h=ax+bp[k] High */
      double t_h = zero;
      // Builds the high part of ax1+bp[k] straight from exponent bits rather than by adding.
      t_h = PowHelper.setHighWord( t_h, ( ( ix >> 1 ) | 0x20000000 ) + 0x00080000 + ( k << 18 ) );
      double t_l = ax1 - ( t_h - bp[ k ] );
      double s_l = v * ( ( u - s_h * t_h ) - s_h * t_l );
      /* compute log(ax) */
      double s2 = s * s;
      u = s2 * s2;
      double r = u * ( L1 + s2 * ( L2 + s2 * ( L3 + s2 * ( L4 + s2 * ( L5 + s2 * L6 ) ) ) ) );
      r += s_l * ( s_h + s );
      s2 = s_h * s_h;
      double t_h1 = 3.0 + s2 + r;
      t_h1 = PowHelper.setLowWord( t_h1, 0 );
      double t_l1 = r - ( ( t_h1 - 3.0 ) - s2 );
      /* u+v = s*(1+..) */
      u = s_h * t_h1;
      v = s_l * t_h1 + t_l1 * s;
      /* 2/(3log2)*(s+...) */
      double p_h = u + v;
      p_h = PowHelper.setHighWord( p_h, 0 );
      double p_l = v - ( p_h - u );
      double z_h = cp_h * p_h; /* cp_h+cp_l = 2/(3*log2) */
      double z_l = cp_l * p_h + p_l * cp + dp_l[ k ];
      /* log2(ax) = (t1+t2)~ log2(ax) */
      double t = ( double ) n;
      t1 = ( ( ( z_h + z_l ) + dp_h[ k ] ) + t );
      t1 = PowHelper.setLowWord( t1, 0 );
      t2 = z_l - ( ( ( t1 - t ) - dp_h[ k ] ) - z_h );
    }

    double s = one; /* sign of result */

    /*split up y into y1+y2 and compute (y1+y2)*(t1+t2) */
    long hxL = hx & 0xFFFFFFFFL;
    // hxL is 0 for negative x and -1 otherwise. After OR with yisint-1 it is zero only for a
    // negative x with an odd integer y, the one case where the result is negative.
    hxL >>= 31;
    hxL -= 1;
    hxL |= yisint - 1;
    if ( hxL == 0 )
    {
      s = ( -one );  //  (-ve)**(odd int) 
    }
    double y1 = y;
    y1 = PowHelper.setLowWord( y1, 0 );
    double p_l = ( y - y1 ) * t1 + y * t2;
    double p_h = y1 * t1;
    double z = p_l + p_h;
    int j = PowHelper.getHighWord( z );
    int i = PowHelper.getLowWord( z );
    // 0x40900000 is the high word of 1024.0.
    if ( j >= 0x40900000 ) // z >= 1024 
    {
      if ( ( ( j - 0x40900000 ) | i ) != 0 ) // if z > 1024 
      {
        double pow_dbl =  ( s * huge * huge );  //  overflow 
        return pow_dbl;
      }
      z -= p_h;
      if ( ( p_l + ovt ) > z )
      {
        double pow_dbl = ( s * huge * huge );  //  overflow 
        return pow_dbl;
      }
    }
    else if ( ( (  0x7fffffff & j ) ) >= 0x4090cc00 ) // z <= -1075 
    {
      if ( ( ( j - 0xC090CC00 ) | i ) != 0 )
      {
        double pow_dbl =  ( s * tiny * tiny );  //  underflow
        return pow_dbl;
      }
      z -= p_h;
      if ( p_l <= ( z ) )
      {
        double pow_dbl =  ( s * tiny * tiny );  //  underflow 
        return pow_dbl;
      }
    }

    /*
       compute 2**(p_h+p_l) 
     */
    i = 0x7fffffff & j;
    int k = ( i >> 20 ) - 0x3ff;
    int n = 0;
    // n becomes the integer nearest z and is taken out of p_h, so the polynomial sees a fraction
    // of at most 0.5 in magnitude.
    if ( i > 0x3fe00000 ) // if  |z| > 0.5, set n = [z+0.5]
    {
      n = j + ( 0x00100000 >> ( k + 1 ) );
      k = ( ( n & 0x7fffffff ) >> 20 ) - 0x3ff; /* new k for n */
      double t = zero;
      t = PowHelper.setHighWord( t, n & ~( 0x000fffff >> k ) );
      n = ( ( n & 0x000fffff ) | 0x00100000 ) >> ( 20 - k );
      if ( j < 0 )
      {
        n = -n;
      }
      p_h -= t;
    }

    double t = p_l + p_h;

    t = PowHelper.setLowWord( t, 0 );
    double u = t * lg2_h;
    double v = ( p_l - ( t - p_h ) ) * lg2 + t * lg2_l;
    z = u + v;
    double w = v - ( z - u );
    t = z * z;
    double t11 = z - t * ( P1 + t * ( P2 + t * ( P3 + t * ( P4 + t * P5 ) ) ) );
    double r = ( z * t11 ) / ( t11 - two ) - ( w + z * w );
    z = one - ( r - z );
    j = PowHelper.getHighWord( z );
    // Adding n<<20 to the exponent field multiplies by 2**n. A field of zero or less means a
    // subnormal result, which scalbn handles.
    j += ( n << 20 );
    if ( ( j >> 20 ) <= 0 ) // subnormal output 
    {
      z = PowHelper.scalbn( z, n );
    }
    else
    {
      z = PowHelper.setHighWord( z, j );
    }
    return ( s * z );
  }

  /**
   * Computed as log(1+x).
   */
  public static double log1p( double x )
  {
    return ( MathUtilities.log( 1.0 + x ) );
  }

  /**
   * Equal when both have the same count of whole decimal digits and differ by less than one unit
   * in the 15th significant digit. Example: a = 123.4 gives 2 digits, then 3, so the epsilon is
   * 1/10**12.
   */
  public static boolean excel_is_equal( double a, double b )
  {
    boolean equal = false;

    if ( a == b )
    {
      equal = true;
    }
    else
    {
      int a_whole_digits;

      if ( a != 0.0 )
      {
        a_whole_digits = ( int ) ( MathUtilities.log( Math.abs( a ) ) / MathUtilities.log( 10.0 ) );
      }
      else
      {
        a_whole_digits = 0;
      }


      int b_whole_digits;

      if ( b != 0.0 )
      {
        b_whole_digits = ( int ) ( MathUtilities.log( Math.abs( b ) ) / MathUtilities.log( 10.0 ) );
      }
      else
      {
        b_whole_digits = 0;
      }


      // see if a and b have same number of whole digits
      // if not then not equal
      if ( a_whole_digits != b_whole_digits )
      {
        equal = false;
      }
      else
      {
        // number of places representable by a double
        a_whole_digits++;

        int DOUBLE_PRECISION = 15;
        double compare_epsilon;

        if ( a_whole_digits > DOUBLE_PRECISION )
        {
          compare_epsilon = calcPow( 10, ( a_whole_digits - DOUBLE_PRECISION ) );
        }
        else if ( a_whole_digits < DOUBLE_PRECISION )
        {
          compare_epsilon = 1 / calcPow( 10, (DOUBLE_PRECISION - a_whole_digits) );
        }
        else
        {
          compare_epsilon = 1.0;
        }

        equal = Math.abs( a - b ) < compare_epsilon;
      }
    }

    return equal;
  }

  /**
   * Rounds half away from zero by working on |x|; -2.5 becomes -3.
   */
  public static double fakeRound( double x )
  {
    if ( x >= 0 )
    {
      x += 0.5;
      x = addEpsilon( x );
      return Math.floor( x );
    }

    x = -x + 0.5;
    x = addEpsilon( x );
    return -Math.floor( x );
  }

  /**
   * Truncates toward zero by working on |x|; -2.7 becomes -2.
   */
  public static double fakeTrunc( double x )
  {
    if ( x >= 0 )
    {
      x = addEpsilon( x );
      return Math.floor( x );
    }

    x = -x;      
    x = addEpsilon( x );
    return -Math.floor( x );
  }

  public static double addEpsilon( double x )
  {
    // Only finite nonzero values are adjusted
    if ( !Double.isInfinite( x ) && ( x != 0.0 ) )
    {
      double absres;

      // mLocalAnswer is one shared static instance, so the lock stops concurrent callers
      // overwriting each other's mantissa and exponent.
      synchronized ( mLocalAnswer )
      {
        frexp( Math.abs( x ), mLocalAnswer );

        absres = PowHelper.scalbn( mLocalAnswer.mant + DBL_EPSILON, mLocalAnswer.exp );

        if ( x < 0 )
        {
          x = -absres;
        }
        else
        {
          x = absres;
        }
      }
    }

    return x;
  }


  /**
   * (1+x)**y. For |x| up to 0.5 it goes through log1p and exp, otherwise through calcPow on 1+x.
   */
  public static double pow1p( double x, double y )
  {
    if ( Math.abs( x ) > 0.5 )
    {
      return calcPow( 1.0 + x, y );
    }
    else
    {
      return MathUtilities.exp( log1p( x ) * y );
    }

  }

  /*
   * Returns 10 raised to n. Powers from -20 to 20 come from a table;
   * outside that range the result is computed by repeated squaring,
   * with the magnitude of n clamped to XLS_MAX_EXP.
   */
  public static double pow10( int n )   
  {
    double res = 1.0;

    final int MIN_EXPN = 20;
    final int MAX_EXPN = 20;
    // Index n + 20 maps -20..20 onto 0..40, and fast[20] is 1.0.
    final double[] fast = {
        1e-20, 1e-19, 1e-18, 
        1e-17, 1e-16, 1e-15, 1e-14, 1e-13, 1e-12, 1e-11, 
        1e-10, 1e-9, 1e-8, 1e-7, 1e-6, 1e-5, 1e-4, 1e-3, 1e-2, 0.1, 1.0,
        10., 100., 1e3, 1e4, 1e5, 1e6, 1e7, 1e8, 1e9, 1e10,
        1e11, 1e12, 1e13, 1e14, 1e15, 1e16, 1e17, 1e18, 1e19, 1e20};

    if ( n < -MIN_EXPN || n > MAX_EXPN )
    {
      double p;
      if ( n >= 0 )
      {
        p = 10.0;

        // Clamp the exponent to XLS_MAX_EXP
        if ( n > XLS_MAX_EXP )
        {
          n = XLS_MAX_EXP;
        }
      }
      else
      {
        p = 0.1;

        // Use the magnitude of n, clamped to XLS_MAX_EXP
        if ( n < -XLS_MAX_EXP )
        {
          // Since p is already 0.1, n holds only the magnitude, clamped to XLS_MAX_EXP.
          n = XLS_MAX_EXP;
        }
        else      
        {
          n = -n;
        }
      }

      // Square and multiply. n = 25 (binary 11001) multiplies in p, p**8 and p**16.
      while ( n > 0 )
      {
        if ( ( n & 1 ) != 0 )
        {
          res *= p;
        }
        p *= p;
        n >>= 1;
      }
      return res;
    }

    res = fast[ n + MIN_EXPN];
    return res;
  }

  /**
   * Repeated multiplication; a power of zero or less returns 1.0.
   */
  private static double tempPow( double x, int power )
  {
    double answer = 1.0;

    for( int i=0; i < power; i++ )
    {
      answer *= x;
    }

    return answer;

  }

  private static int hi( double x )
  {
    return ( int ) ( Double.doubleToLongBits( x ) >>> 32 );
  }

  private static int lo( double x )
  {
    long bits = Double.doubleToLongBits( x );
    return ( int ) bits;
  }

  private static double fromhilo( int hi, int lo )
  {
    // lo is masked to 32 bits so a negative low word does not sign-extend into the high word.
    return Double.longBitsToDouble( ( ( long ) hi << 32 ) | ( lo & 0xFFFFFFFFL ) );
  }

  // Splits x into a mantissa in [0.5, 1) and a power-of-two exponent
  private static void frexp( double x, frexp result )
  {
    int hx = hi( x );
    int ix = hx & 0x7fffffff;
    int lx = lo( x );
    int e = 0;
    // Zero, infinities and NaN are stored unchanged with exponent 0.
    if ( ix < 0x7ff00000 && ( ix | lx ) != 0 )
    {
      if ( ix < 0x00100000 ) // subnormal
      {
        // 2**54 lifts a subnormal into the normal range, and e starts at -54 to compensate.
        x *= 1.8014398509481984E16;
        hx = hi( x );
        ix = hx & 0x7fffffff;
        e = -54;
      }
      e += ( ix >> 20 ) - 1022;
      // Forcing the biased exponent to 0x3fe puts the mantissa in [0.5, 1) and keeps the sign.
      // Example: 8.0 gives 0.5 with e = 4.
      hx = ( hx & 0x800fffff ) | 0x3fe00000;
      lx = lo( x );
      result.set( fromhilo( hx, lx ), e );
    }
    else
    {
      result.set( x, e );
    }
  }


  /**
   * Mutable holder for the mantissa and exponent produced by frexp.
   */
  private static class frexp
  {
    double mant;
    int exp;

    public void set( double x, int i )
    {
      mant = x;
      exp = i;
    }
  }

  /**
   * Splits a double into its high word (sign, exponent, top 20 mantissa bits) and its low 32
   * mantissa bits.
   */
  private static class PowHelper
  {
    public int high;
    public long low;
    private long original;

    PowHelper( double d )
    {
      original = Double.doubleToLongBits( d );
      high = ( int ) ( original >> 32 );
      low = original & 0xFFFFFFFFL;
    }


    public static double setLowWord( double x, int newWord )
    {
      long a = Double.doubleToLongBits( x ) & 0xFFFFFFFF00000000L;
      // newWord is widened as an int; callers here pass only 0, so the effect is clearing the low
      // word.
      return Double.longBitsToDouble( a | newWord );
    }


    public static double setHighWord( double wholeDouble, int highword )
    {
      long a = Double.doubleToLongBits( wholeDouble ) & 0xFFFFFFFFL;
      long anotherLong = ( ( long ) highword ) << 32;
      anotherLong |= a;
      return Double.longBitsToDouble( anotherLong );
    }

    public static int getHighWord( double x )
    {
      long hexDouble = Double.doubleToLongBits( x );
      // The arithmetic shift keeps the sign bit in the returned int.
      hexDouble >>= 32;
      return ( int ) hexDouble;
    }

    public static int getLowWord( double x )
    {
      long hexDouble = Double.doubleToLongBits( x );
      return ( int ) ( hexDouble & 0xFFFFFFFF );
    }

    //           scalbn (x,n)
    //s  double x; int n;
    //e  double scalbn (double x, int n);
    //s	returns x* 2**n  computed by  exponent
    //s	manipulation rather than by actually performing an
    //s	exponentiation or a multiplication.
    //s

    public static double scalbn( double x, int n )
    {
      double two54 = 1.80143985094819840000e+16; /* 0x43500000, 0x00000000 */
      double twom54 = 5.55111512312578270212e-17; /* 0x3C900000, 0x00000000 */
      double huge = 1.0e+300;
      double tiny = 1.0e-300;
      int hx = getHighWord( x );
      int lx = getLowWord( x );
      int k = ( hx & 0x7ff00000 ) >> 20; // extract exponent 
      if ( k == 0 )
      {  // 0 or subnormal x
        if ( ( lx | ( hx & 0x7fffffff ) ) == 0 )
        {
          return x; // +-0
        }
        x *= two54;
        hx = getHighWord( x );
        k = ( ( hx & 0x7ff00000 ) >> 20 ) - 54;
        if ( n < -50000 )
        {
          return ( tiny * x ); // underflow
        }
      }
      if ( k == 0x7ff )
      {
        return ( x + x );           // NaN or inf
      }
      k = k + n;
      if ( k > 0x7fe )
      {
        return huge * copySign( huge, x ); // overflow
      }
      if ( k > 0 ) // normal result
      {
        return ( setHighWord( x, ( hx & 0x800fffff ) | ( k << 20 ) ) );
      }
      if ( k <= -54 )
      {
        if ( n > 50000 )  // in case integer overflow in n+k
        {
          return huge * copySign( huge, x ); //overflow
        }
        else
        {
          return tiny * copySign( tiny, x ); //underflow
        }
      }
      // For a subnormal result the exponent is raised by 54 and the value then scaled by 2**-54,
      // so rounding happens once, in the multiply.
      k += 54; // subnormal result
      x = setHighWord( x, ( hx & 0x800fffff ) | ( k << 20 ) );
      return x * twom54;
    }
    //
    //    return a double with the magnitude of x and the sign of y
    //
    public static double copySign( double x, double y )
    {
      int hx = getHighWord( x );
      int hy = getHighWord( y );
      // Only the sign bit comes from y; the low word of x is untouched.
      return setHighWord( x, ( hx & 0x7fffffff ) | ( hy & 0x80000000 ) );
    }
  }
}
