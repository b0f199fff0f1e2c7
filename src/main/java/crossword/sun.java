package crossword;

import java.util.Calendar;

public class sun {
static void pr(String s) {
  System.out.println(s);
}
static int floor(double f) {
    return (int)Math.floor(f);
}
/**
 * These helpers take and return degrees, not radians.
 */
static double sin(double x) {
    return Math.sin(Math.PI*x/180.0);
}
static double cos(double x) {
    return Math.cos(Math.PI*x/180.0);
}
static double tan(double x) {
    return Math.tan(Math.PI*x/180.0);
}
static double atan(double x) {
    return Math.atan(x)*180.0/Math.PI;
}
static double asin(double x) {
    return Math.asin(x)*180.0/Math.PI;
}
static double acos(double x) {
    return Math.acos(x)*180.0/Math.PI;
}
/**
 * For positive b the result lies in [0,b) even for negative a: mod(-30,360) is 330.
 */
static double mod(double a,double b) {
    return a-floor(a/b)*b;
}

static double calc(int N,double localOffset,double latitude,double longitude,boolean rise) {
    // convert the longitude to hour value and calculate an approximate time
    double lngHour=longitude/15.0;
    double t=0;
    // Starts from 6h for rise or 18h for set, shifted by longitude in hours.
    if (rise) t=N+(6.0-lngHour)/24.0;
    else t=N+(18.0-lngHour)/24.0;
    // calculate the Sun's mean anomaly
    double M=(0.9856*t)-3.289;
    // calculate the Sun's true longitude
    double L=M+(1.916*sin(M))+(0.020*sin(2*M))+282.634;
    // L potrebbe diventare >360 o <0 ; aggiustare in [0,360)
    L=mod(L,360.0);
    // calculate the Sun's right ascension and convert its value into an hour
    double RA=atan(0.91764*tan(L));
    // RA va tenuta in [0,360] e messa nello stesso quadrante di L
    RA=mod(RA,360.0);
    // atan only returns -90..90, so RA is moved into L's quadrant. With L=200 and RA about 18.5,
    // RA becomes 198.5.
    double Lquadrant=floor(L/90.0)*90;
    double RAquadrant=floor(RA/90.0)*90;
    RA=RA+(Lquadrant-RAquadrant);
    RA=RA/15.0;
    // calculate the Sun's declination
    double sinDec=0.39782*sin(L);
    double cosDec=cos(asin(sinDec));
    // calculate the Sun's local hour angle
    double zenith=90.83333333333333;
    // If the sun never rises or sets that day, cosH falls outside [-1,1]. acos then gives NaN,
    // which hms prints as 00:00:00.
    double cosH=(cos(zenith)-(sin(latitude)*sinDec))/(cos(latitude)*cosDec);
    double H=rise?(360-acos(cosH)):acos(cosH);
    H=H/15.0;
    // calculate local mean time of rising/setting
    double T=H+RA-(0.06571*t)-6.622;
    // adjust back to UTC
    double UT=T-lngHour;
    // convert UT value to local time zone of latitude/longitude
    double localT=UT+localOffset;
    return mod(localT,24.0);
}

static String hms(double ta) {
    int h=0,m=0,s=0,ti;
    // ta is in seconds, and fractional seconds are dropped.
    h=((int)ta)/3600;
    ti=(int)ta-h*3600;
    m=ti/60;
    s=ti-m*60;
    return String.format("%02d:%02d:%02d",h,m,s);
}

static String sun(String[] args) {
double lat=46.12571, lon=8.293443;
int doy=Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
if (args.length>0) {
  lat=Double.parseDouble(args[0]);
  // A single argument throws here, because longitude is required once latitude is given.
  lon=Double.parseDouble(args[1]);
  if (args.length>2)
    doy=Integer.parseInt(args[2]);
}
// The local offset is fixed at one hour, with no daylight saving. Multiplying by 3600 converts
// hours to seconds.
double ta=calc(doy,1,lat,lon,true)*3600.0;
String ss=hms(ta);
ta=calc(doy,1,lat,lon,false)*3600.0;
ss=ss+"/"+hms(ta);
return ss;
}

public static void main(String[] args) { pr(sun(args)); }
}
