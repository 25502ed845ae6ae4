/*
 * Turns a value range into a regular axis layout: a major tick step, a minor step, a display
 * factor and the first and last tick positions around the range. setRange and setDivisions both
 * store their input and then rerun computeStep followed by computeTicks, so the public fields
 * agree after either call. computeStep divides the span by the number of divisions and replaces
 * that raw step with an entry from a table picked by the unit type given to the constructor, and
 * for some types by unit settings in AppState or a factor from TrackFormat. computeTicks then
 * moves the range ends to multiples of the chosen step.
 */
package ralvaria;

import java.util.Date;

public final class ScaleCalculator {
  // ***************************************
  //  Construction
  // ***************************************
  public ScaleCalculator(int unit) {
    new Date();
    // Fifteen divisions is the default, so with setRange alone the raw step is a fifteenth of the
    // span.
    divisions=15.0;
    factor=1.0;
    unitType=unit;
  }

  public ScaleCalculator(int unit,int divs) {
    new Date();
    divisions=15.0;
    factor=1.0;
    // The given count replaces the default set just above.
    divisions=divs;
    unitType=unit;
  }


  // ***************************************
  //  Parameters
  // ***************************************
  public final void setRange(double min,double max) {
    // The span must be set before computeStep reads it, and computeStep must run before
    // computeTicks, which divides by the step it picks.
    minValue=min;
    maxValue=max;
    // The absolute value makes a reversed range such as 500 to 100 give the same span, 400, as 100
    // to 500; getRange keeps the sign instead.
    span=Math.abs(maxValue-minValue);
    computeStep();
    computeTicks();
    }

  public final void setDivisions(int divs) {
    // A zero count is raised to one so that computeStep never divides the span by zero.
    if (divs==0) divs=1;
    divisions=divs;
    computeStep();
    computeTicks();
    }

  protected final double getRange() {
    return maxValue-minValue;
    }


  // ***************************************
  //  Calculations
  // ***************************************
  private void computeStep() {
    // takes min/max range and calculates a regular tick layout along with major and minor ticks.
    stepSize=span/divisions;
    // A fifth of the raw step is the default minor step; it and the raw step itself stand when the
    // unit type matches none of the branches below.
    minorStep=stepSize/5.0;
    // The factor is reset so that a unit type matching no branch gets 1.0 rather than the factor
    // chosen on an earlier call.
    factor=1.0;

    // Each branch walks its table from the smallest threshold up and takes the entry for the first
    // threshold the raw step falls below. In this time table the entry equals its threshold up to
    // seven days, so the step is never smaller than the raw step there; e.g. a span of 600,000 ms
    // over 15 divisions gives 40,000, which falls below 60,000, so the step is 60,000 with a
    // 15,000 minor step.
    if (unitType==14) {
      // in milli-seconds
      factor=1.0;
      if (stepSize<10*1000) {
        stepSize=10*1000;
        minorStep=1*1000;
        }
      else if (stepSize<30*1000) {
        stepSize=30*1000;
        minorStep=5*1000;
        }
      else if (stepSize<60*1000) {
        stepSize=60*1000;
        minorStep=15*1000;
        }
      else if (stepSize<5*60*1000) {
        stepSize=5*60*1000;
        minorStep=1*60*1000;
        }
      else if (stepSize<10*60*1000) {
        stepSize=10*60*1000;
        minorStep=2*60*1000;
        }
      else if (stepSize<30*60*1000) {
        stepSize=30*60*1000;
        minorStep=5*60*1000;
        }
      else if (stepSize<60*60*1000) {
        stepSize=60*60*1000;
        minorStep=10*60*1000;
        }
      else if (stepSize<120*60*1000) {
        stepSize=120*60*1000;
        minorStep=30*60*1000;
        }
      else if (stepSize<360*60*1000) {
        stepSize=360*60*1000;
        minorStep=60*60*1000;
        }
      else if (stepSize<720*60*1000) {
        stepSize=720*60*1000;
        minorStep=120*60*1000;
        }
     else if (stepSize<1440*60*1000) {
        stepSize=1440*60*1000;
        // A day split into four gives a minor step of 21,600,000 ms.
        minorStep=1440*60*1000/4.0;
        }
     else if (stepSize<2*1440*60*1000) {
        stepSize=2*1440*60*1000;
        minorStep=1*1440*60*1000;
        }
     else if (stepSize<5*1440*60*1000) {
        stepSize=5*1440*60*1000;
        minorStep=1*1440*60*1000;
        }
     else if (stepSize<7*1440*60*1000) {
        stepSize=7*1440*60*1000;
        minorStep=1*1440*60*1000;
        }
      else {
        // The 1000.0 makes this product a double; in int arithmetic 28 days in milliseconds,
        // 2,419,200,000, would exceed Integer.MAX_VALUE. Every raw step of seven days or more gets
        // this four-week step.
        stepSize=28*1440*60*1000.0;
        minorStep=7*1440*60*1000;
        }
      }

    else if (unitType==3) {
      // convert from metric to feet.
      if (AppState.altitudeUnit==0)  {
        // metric
        factor=1.0;
        // Metric entries equal their thresholds below 5,000,000, so the step does not shrink
        // there; e.g. a span of 1200 over 15 divisions gives 80, which becomes 100 with a minor
        // step of 20 and factor 1.
        if (stepSize<0.1) {
          stepSize=0.1;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<1.0) {
          stepSize=1.0;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<5.0) {
          stepSize=5.0;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<25.0) {
          stepSize=25.0;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<100.0) {
          stepSize=100.0;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<500.0) {
          stepSize=500.0;
          minorStep=stepSize/5.0;
          }      
        else if (stepSize<1000.0) {
          stepSize=1000.0;
          minorStep=stepSize/5.0;
          // From this entry upward the factor becomes 0.001, so a step of 1000 times the factor
          // gives 1.
          factor=0.001;
          }      
        else if (stepSize<2000.0) {
          stepSize=2000.0;
          // The minor step here is 500 rather than a fifth, giving four minor intervals per 2000
          // step.
          minorStep=500.0;
          factor=0.001;
          }      
        else if (stepSize<5000.0) {
          stepSize=5000.0;
          minorStep=stepSize/5.0;
          factor=0.001;
          }      
        else if (stepSize<10000.0) {
          stepSize=10*1000.0;
          minorStep=stepSize/5.0;
          factor=0.001;
          }      
        else if (stepSize<50000.0) {
          stepSize=50*1000.0;
          minorStep=stepSize/5.0;
          factor=0.001;
          }      
        else if (stepSize<100000.0) {
          stepSize=100*1000.0;
          minorStep=stepSize/5.0;
          factor=0.001;
          }      
        else if (stepSize<500000.0) {
          stepSize=500*1000.0;
          minorStep=stepSize/5.0;
          factor=0.001;
          }      
        else if (stepSize<1000000.0) {
          stepSize=1000*1000.0;
          minorStep=stepSize/5.0;
          factor=0.001;
          }      
        else if (stepSize<5000000.0) {
          stepSize=5000*1000.0;
          minorStep=stepSize/5.0;
          factor=0.001;
          }      
        else {
          stepSize=10000*1000.0;
          minorStep=stepSize/5.0;
          factor=0.001;
          }      
        }      
      // imperial
      else {
        // feet, then miles
        factor=3.280839895013123;
        // The imperial entries are round feet or miles stored in metres, with the factor
        // converting them for display: 3.048 times 3.2808... is 10.0. An entry can be smaller than
        // the raw step, since a raw 4.0 falls below 5.0 and gets 3.048.
        if (stepSize<0.1) {
          stepSize=0.030480000000000004;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<1.0) {
          stepSize=0.3048;
          minorStep=stepSize/5.0;
          }      
        else if (stepSize<5.0) {
          stepSize=3.048;
          minorStep=stepSize/5.0;
          }      
        else if (stepSize<25.0) {
          stepSize=15.24;
          minorStep=stepSize/5.0;
          }      
        else if (stepSize<100.0) {
          stepSize=76.2;
          minorStep=stepSize/5.0;
          }      
        else if (stepSize<500.0) {
          stepSize=457.20000000000005;
          minorStep=stepSize/5.0;
          }      
        else if (stepSize<2000.0) {
          // From here the entries are multiples of 1609.344, and the factor 0.000621... turns
          // 1609.344 into 1.0, so the scale switches from feet to miles.
          stepSize=1609.344;
          minorStep=stepSize/5.0;
          factor=0.0006213711922373339;
          }      
        else if (stepSize<10000.0) {
          stepSize=8046.72;
          minorStep=stepSize/5.0;
          factor=0.0006213711922373339;
          }      
        else if (stepSize<50000.0) {
          stepSize=40233.6;
          minorStep=stepSize/5.0;
          factor=0.0006213711922373339;
          }      
        else if (stepSize<100000.0) {
          stepSize=80467.2;
          minorStep=stepSize/5.0;
          factor=0.0006213711922373339;
          }      
        else if (stepSize<500000.0) {
          stepSize=402336.0;
          minorStep=stepSize/5.0;
          factor=0.0006213711922373339;
          }      
        else if (stepSize<1000000.0) {
          stepSize=804672.0;
          minorStep=stepSize/5.0;
          factor=0.0006213711922373339;
          }      
        else {
          stepSize=4023360.0;
          minorStep=stepSize/5.0;
          factor=0.0006213711922373339;
          }      
        }
      }

    else if (unitType==5) {
      // in milli-seconds
      factor=1.0;
      // This table matches the one for unit type 14 entry for entry, including the double product
      // in its last entry.
      if (stepSize<10*1000) {
        stepSize=10*1000;
        minorStep=1*1000;
        }
      else if (stepSize<30*1000) {
        stepSize=30*1000;
        minorStep=5*1000;
        }
      else if (stepSize<60*1000) {
        stepSize=60*1000;
        minorStep=15*1000;
        }
      else if (stepSize<5*60*1000) {
        stepSize=5*60*1000;
        minorStep=1*60*1000;
        }
      else if (stepSize<10*60*1000) {
        stepSize=10*60*1000;
        minorStep=2*60*1000;
        }
      else if (stepSize<30*60*1000) {
        stepSize=30*60*1000;
        minorStep=5*60*1000;
        }
      else if (stepSize<60*60*1000) {
        stepSize=60*60*1000;
        minorStep=10*60*1000;
        }
      else if (stepSize<120*60*1000) {
        stepSize=120*60*1000;
        minorStep=30*60*1000;
        }
      else if (stepSize<360*60*1000) {
        stepSize=360*60*1000;
        minorStep=60*60*1000;
        }
      else if (stepSize<720*60*1000) {
        stepSize=720*60*1000;
        minorStep=120*60*1000;
        }
     else if (stepSize<1440*60*1000) {
        stepSize=1440*60*1000;
        minorStep=1440*60*1000/4.0;
        }
     else if (stepSize<2*1440*60*1000) {
        stepSize=2*1440*60*1000;
        minorStep=1*1440*60*1000;
        }
     else if (stepSize<5*1440*60*1000) {
        stepSize=5*1440*60*1000;
        minorStep=1*1440*60*1000;
        }
     else if (stepSize<7*1440*60*1000) {
        stepSize=7*1440*60*1000;
        minorStep=1*1440*60*1000;
        }
      else {
        stepSize=28*1440*60*1000.0;
        minorStep=7*1440*60*1000;
        }
      }

    else if (unitType==22) {
      factor=1.0;
      // A plain table with factor 1; e.g. a raw step of 30 falls below 50, giving 50 with a minor
      // step of 10. Raw steps of 1000 or more get 2000.
      if (stepSize<1.0) {
        stepSize=1.0;
        minorStep=0.1;
        }
      else if (stepSize<5.0) {
        stepSize=5.0;
        minorStep=1.0;
        }
      else if (stepSize<10.0) {
        stepSize=10.0;
        minorStep=2.0;
        }
      else if (stepSize<25.0) {
        stepSize=25.0;
        minorStep=5.0;
        }
      else if (stepSize<50.0) {
        stepSize=50.0;
        minorStep=10.0;
        }
      else if (stepSize<100.0) {
        stepSize=100.0;
        minorStep=20.0;
        }      
      else if (stepSize<200.0) {
        stepSize=200.0;
        minorStep=50.0;
        }      
      else if (stepSize<250.0) {
        stepSize=250.0;
        minorStep=50.0;
        }      
      else if (stepSize<500.0) {
        stepSize=500.0;
        minorStep=100.0;
        }      
      else if (stepSize<1000.0) {
        stepSize=1000.0;
        minorStep=200.0;
        }      
      else {
        stepSize=2000.0;
        minorStep=200.0;
        }      
      }      

    else if (unitType==10 || unitType==25) {
      // metric, feet and miles, nautical miles or miles
      if (AppState.speedUnit==0) {
        // This follows the metric altitude table but adds entries of 10, 20 and 50 and tops out at
        // 5,000,000; raw steps from 10 to 20 get 20 with a minor step of 5.
        factor=1.0;
        if (stepSize<0.1) {
          stepSize=0.1;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<1.0) {
          stepSize=1.0;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<5.0) {
          stepSize=5.0;
          minorStep=stepSize/5.0;
          }      
        else if (stepSize<10.0) {
          stepSize=10.0;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<20.0) {
          stepSize=20.0;
          minorStep=5.0;
          }
        else if (stepSize<25.0) {
          stepSize=25.0;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<50.0) {
          stepSize=50.0;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<100.0) {
          stepSize=100.0;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<500.0) {
          stepSize=500.0;
          minorStep=stepSize/5.0;
          }      
        else if (stepSize<1000.0) {
          stepSize=1000.0;
          minorStep=stepSize/5.0;
          factor=1/1000.0;
          }      
        else if (stepSize<2000.0) {
          stepSize=2000.0;
          minorStep=500.0;
          factor=1/1000.0;
          }      
        else if (stepSize<5000.0) {
          stepSize=5000.0;
          minorStep=stepSize/5.0;
          factor=1/1000.0;
          }      
        else if (stepSize<10000.0) {
          stepSize=10*1000.0;
          minorStep=stepSize/5.0;
          factor=1/1000.0;
          }      
        else if (stepSize<50000.0) {
          stepSize=50*1000.0;
          minorStep=stepSize/5.0;
          factor=1/1000.0;
          }      
        else if (stepSize<100000.0) {
          stepSize=100*1000.0;
          minorStep=stepSize/5.0;
          factor=1/1000.0;
          }      
        else if (stepSize<500000.0) {
          stepSize=500*1000.0;
          minorStep=stepSize/5.0;
          factor=1/1000.0;
          }      
        else if (stepSize<1000000.0) {
          stepSize=1000*1000.0;
          minorStep=stepSize/5.0;
          factor=1/1000.0;
          }      
        else {
          stepSize=5000*1000.0;
          minorStep=stepSize/5.0;
          factor=1/1000.0;
          }      
        }
      else if (AppState.speedUnit==1) {
        // feet, then miles
        factor=3.280839895013123;
        // The same feet-then-miles scheme as the imperial altitude table, with an added 30.48
        // entry for raw steps from 25 to 50.
        if (stepSize<0.1) {
          stepSize=0.030480000000000004;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<1.0) {
          stepSize=0.3048;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<5.0) {
          stepSize=3.048;
          minorStep=stepSize/5.0;
          }      
        else if (stepSize<10.0) {
          // This entry uses 15.24 m (50 ft), as the next range does, so raw steps from 5 to 10
          // m get a step no smaller than the raw step.
          stepSize=15.24;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<25.0) {
          stepSize=15.24;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<50.0) {
          stepSize=30.48;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<100.0) {
          stepSize=76.2;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<500.0) {
          stepSize=457.20000000000005;
          minorStep=stepSize/5.0;
          }      
        else if (stepSize<2000.0) {
          stepSize=1609.344;
          minorStep=stepSize/5.0;
          factor=0.0006213711922373339;
          }      
        else if (stepSize<10000.0) {
          stepSize=8046.72;
          minorStep=stepSize/5.0;
          factor=0.0006213711922373339;
          }      
        else if (stepSize<50000.0) {
          stepSize=40233.6;
          minorStep=stepSize/5.0;
          factor=0.0006213711922373339;
          }      
        else if (stepSize<100000.0) {
          stepSize=80467.2;
          minorStep=stepSize/5.0;
          factor=0.0006213711922373339;
          }      
        else if (stepSize<500000.0) {
          stepSize=402336.0;
          minorStep=stepSize/5.0;
          factor=0.0006213711922373339;
          }      
        else if (stepSize<1000000.0) {
          stepSize=804672.0;
          minorStep=stepSize/5.0;
          factor=0.0006213711922373339;
          }      
        else {
          stepSize=4023360.0;
          minorStep=stepSize/5.0;
          factor=0.0006213711922373339;
          }      
        }
      else if (AppState.speedUnit==2) {
        // nautical miles
        factor=0.0005399568034557236;
        // The entries are fractions and multiples of 1852 and the factor is 1/1852; e.g. a raw
        // step of 300 falls below 500 and gets 370.4, which the factor turns into 0.2. Any raw
        // step under 100 gets 92.6.
        if (stepSize<100.0) {
          stepSize=92.60000000000001;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<500.0) {
          stepSize=370.40000000000003;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<1000.0) {
          stepSize=926.0;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<2000.0) {
          stepSize=1852.0;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<5000.0) {
          stepSize=3704.0;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<10000.0) {
          stepSize=9260.0;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<50000.0) {
          stepSize=18520.0;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<100000.0) {
          stepSize=92600.0;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<500000.0) {
          stepSize=463000.0;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<1000000.0) {
          stepSize=926000.0;
          minorStep=stepSize/5.0;
          }
        else {
          stepSize=4630000.0;
          minorStep=stepSize/5.0;
          }
        }

      else {
        // For any other speedUnit value, metric entries run up to 500 and larger steps switch to
        // miles stored in metres with the miles factor; 804.672 times that factor is 0.5.
        factor=1.0;
        if (stepSize<0.1) {
          stepSize=0.1;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<1.0) {
          stepSize=1.0;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<5.0) {
          stepSize=5.0;
          minorStep=stepSize/5.0;
          }      
        else if (stepSize<10.0) {
          stepSize=10.0;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<20.0) {
          stepSize=20.0;
          minorStep=5.0;
          }
        else if (stepSize<25.0) {
          stepSize=25.0;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<50.0) {
          stepSize=50.0;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<100.0) {
          stepSize=100.0;
          minorStep=stepSize/5.0;
          }
        else if (stepSize<500.0) {
          stepSize=500.0;
          minorStep=stepSize/5.0;
          }      
        else if (stepSize<1000.0) {
          stepSize=804.672;
          minorStep=stepSize/5.0;
          factor=0.0006213711922373339;
          }      
        else if (stepSize<2000.0) {
          stepSize=1609.344;
          minorStep=stepSize/5.0;
          factor=0.0006213711922373339;
          }      
        else if (stepSize<10000.0) {
          stepSize=8046.72;
          minorStep=stepSize/5.0;
          factor=0.0006213711922373339;
          }      
        else if (stepSize<50000.0) {
          stepSize=40233.6;
          minorStep=stepSize/5.0;
          factor=0.0006213711922373339;
          }      
        else if (stepSize<100000.0) {
          stepSize=80467.2;
          minorStep=stepSize/5.0;
          factor=0.0006213711922373339;
          }      
        else if (stepSize<500000.0) {
          stepSize=402336.0;
          minorStep=stepSize/5.0;
          factor=0.0006213711922373339;
          }      
        else if (stepSize<1000000.0) {
          stepSize=804672.0;
          minorStep=stepSize/5.0;
          factor=0.0006213711922373339;
          }      
        else {
          stepSize=4023360.0;
          minorStep=stepSize/5.0;
          factor=0.0006213711922373339;
          }      
        }
      }

    else if (unitType==6) {
      // steps given in display units, converted back by the factor
      factor=TrackFormat.speedUnitFactor();
      // Thresholds and entries are round display values divided by the factor, so the step times
      // the factor comes out round; e.g. with a factor of 2, a raw step of 3 passes 0.5, 1 and 2.5
      // and falls below 5, giving a step of 5 (10 on display) and a minor step of 1.
      if (stepSize<1.0/factor) {
        stepSize=1.0/factor;
        minorStep=0.2/factor;
        }
      else if (stepSize<2.0/factor) {
        stepSize=2.0/factor;
        minorStep=0.5/factor;
        }
      else if (stepSize<5.0/factor) {
        stepSize=5.0/factor;
        minorStep=1.0/factor;
        }
      else if (stepSize<10.0/factor) {
        stepSize=10.0/factor;
        minorStep=2.0/factor;
        }
      else if (stepSize<15.0/factor) {
        stepSize=15.0/factor;
        minorStep=2.0/factor;
        }
      else if (stepSize<20.0/factor) {
        stepSize=20.0/factor;
        minorStep=5.0/factor;
        }
      else if (stepSize<25.0/factor) {
        stepSize=25.0/factor;
        minorStep=5.0/factor;
        }
      else if (stepSize<40.0/factor) {
        stepSize=40.0/factor;
        minorStep=10.0/factor;
        }
      else if (stepSize<50.0/factor) {
        stepSize=50.0/factor;
        minorStep=10.0/factor;
        }
      else if (stepSize<100.0/factor) {
        stepSize=100.0/factor;
        minorStep=20.0/factor;
        }
      else {
        stepSize=1000.0/factor;
        minorStep=200.0/factor;
        }
      }

    else if (unitType==28) {
      // steps given in display units, converted back by the factor
      factor=TrackFormat.verticalSpeedFactor();
      // The same display-unit scheme with a coarser table; raw steps of 1000 display units or more
      // get 10,000 display units with a minor step of 1000.
      if (stepSize<1.0/factor) {
        stepSize=1.0/factor;
        minorStep=0.2/factor;
        }
      else if (stepSize<5.0/factor) {
        stepSize=5.0/factor;
        minorStep=1.0/factor;
        }
      else if (stepSize<25.0/factor) {
        stepSize=25.0/factor;
        minorStep=5.0/factor;
        }
      else if (stepSize<50.0/factor) {
        stepSize=50.0/factor;
        minorStep=10.0/factor;
        }
      else if (stepSize<100.0/factor) {
        stepSize=100.0/factor;
        minorStep=20.0/factor;
        }
      else if (stepSize<500.0/factor) {
        stepSize=500.0/factor;
        minorStep=100.0/factor;
        }
      else if (stepSize<1000.0/factor) {
        stepSize=1000.0/factor;
        minorStep=200.0/factor;
        }
      else {
        stepSize=10000.0/factor;
        minorStep=1000.0/factor;
        }
      }

    else if (unitType==1 || unitType==2) {
      // degrees, from two arc seconds up to 90 degrees
      factor=1.0;
      // The smallest entry is 2/3600 of a degree and the next ones are 5/3600, 10/3600, 1/60 and
      // 5/60; e.g. a raw step of 0.01 falls below 1/60 and gets 0.01666... with a minor step of a
      // fifth of that.
      if (stepSize<0.0005555555555555556) {
        stepSize=0.0005555555555555556;
        minorStep=0.0001388888888888889;
        }
      else if (stepSize<0.001388888888888889) {
        stepSize=0.001388888888888889;
        minorStep=0.0002777777777777778;
        }
      else if (stepSize<0.002777777777777778) {
        stepSize=0.002777777777777778;
        minorStep=0.0005555555555555556;
        }
      else if (stepSize<0.016666666666666666) {
        stepSize=0.016666666666666666;
        minorStep=0.0033333333333333335;
        }
      else if (stepSize<0.08333333333333333) {
        stepSize=0.08333333333333333;
        minorStep=0.016666666666666666;
        }
      else if (stepSize<0.5) {
        stepSize=0.5;
        minorStep=0.1;
        }
      else if (stepSize<1.0) {
        stepSize=1.0;
        minorStep=0.2;
        }
      else if (stepSize<5.0) {
        stepSize=5.0;
        minorStep=1.0;
        }
      else if (stepSize<15.0) {
        stepSize=15.0;
        minorStep=3.0;
        }
      else if (stepSize<60.0) {
        stepSize=60.0;
        minorStep=15.0;
        }
      else {
        // Raw steps of 60 degrees or more get 90 with a minor step of 45.
        stepSize=90.0;
        minorStep=45.0;
        }
      }
    }


  // ***************************************
  //  Members
  // ***************************************
  private int unitType;
  /**
   * Range ends as passed to setRange, kept in their given order.
   */
  protected double minValue;
  protected double maxValue;
  private double span;
  /**
   * Largest multiple of stepSize not above minValue; e.g. minValue -130 with step 100 gives
   * floor(-1.3) = -2, so -200.
   */
  protected double firstTick;
  /**
   * Smallest multiple of stepSize not below maxValue.
   */
  protected double lastTick;
  /**
   * Number of intervals the span is split into before the raw step is replaced by a table entry.
   */
  private double divisions;
  protected double stepSize;
  /**
   * Minor spacing, often a fifth of stepSize, though entries such as 10,000 with 1,000 or 2000
   * with 500 use other ratios.
   */
  protected double minorStep;
  /**
   * Multiplier chosen with the step; in the display-unit tables the step times this factor is a
   * round number.
   */
  private double factor;

  // ***************************************
  //  Calculator functions
  // ***************************************
  private void computeTicks() {
    // compute first and last ticks
    firstTick=Math.floor(minValue/stepSize)*stepSize;
    // Rounding the maximum up and the minimum down keeps the range between the two ticks; e.g. min
    // 130, max 1180 and step 100 give firstTick 100 and lastTick 1200.
    lastTick=Math.ceil(maxValue/stepSize)*stepSize;
    }

  }
