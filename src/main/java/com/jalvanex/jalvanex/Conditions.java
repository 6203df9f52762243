/*
 * Holds one set of readings parsed from a JSON object. Each field is read from the key spelled
 * exactly like it: most are doubles, SW is a string and U is a long, and each has a matching long
 * ...Time field. updateConditions copies only the keys that are present, so a later call with a
 * partial object merges into the values already held. Keys that never arrive leave SW null and
 * every other field 0. Getters and setters give direct access to each field, and toString lists
 * them all, one per line.
 */
package com.jalvanex.jalvanex;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Conditions {

    /**
     * Used only for the log line written when parsing fails.
     */
    private String TAG = "Conditions";
    /**
     * The only text field; it stays null until an object with an "SW" key is read.
     */
    private String SW;
    /**
     * Each double reading here has a long field of the same name plus "Time", filled from the key
     * of the same spelling.
     */
    private double W;
    private double G;
    private double B;
    private double P;
    private double R;
    private double RR;
    private double TIN;
    private double HIN;
    private double UV;
    private double S;
    private double SS;
    private double A;
    private double D;
    /**
     * Time fields are read with getLong, which truncates a fractional number and also parses a
     * numeric string.
     */
    private long SWTime;
    private long UTime;
    private long TTime;
    private long HTime;
    private long WTime;
    private long GTime;
    private long BTime;
    private long PTime;
    private long RTime;
    private long RRTime;
    private long TINTime;
    private long HINTime;
    private long UVTime;
    private long STime;
    private long SSTime;
    private long DTime;
    private long ATime;
    /**
     * Read with getLong, unlike the other readings, so a fractional value loses its fraction.
     */
    private long U;
    private double T;
    private double H;

    /**
     * Leaves SW null and every number 0 until updateConditions or the setters fill them.
     */
    public Conditions() {
    }

    /**
     * Same as an empty instance followed by one updateConditions call; after a parse error, the
     * fields read before it keep their new values.
     */
    public Conditions(JSONObject jsonCurrentConditions) {
        //Update the conditions from the Json object.
        updateConditions(jsonCurrentConditions);
    }

    /**
     * All keys are read in a fixed order inside one try, so a JSONException on a present key ends
     * the pass there. Fields read earlier are updated, and later ones keep their old values. With
     * {"T":20,"H":"x","W":3}, T becomes 20.0, H throws, and W is left as it was. A null argument
     * throws NullPointerException at the first has call, and the catch does not handle it.
     */
    public void updateConditions(JSONObject jsonCurrentConditions) {
        try {
            // The has check skips absent keys, so a missing key never overwrites a held value.
            if (jsonCurrentConditions.has("SW")) {
                SW = jsonCurrentConditions.getString("SW");
            }
            if (jsonCurrentConditions.has("U")) {
                U = jsonCurrentConditions.getLong("U");
            }
            if (jsonCurrentConditions.has("T")) {
                // getDouble accepts a JSON number or a numeric string; any other value throws and
                // stops the pass.
                T = jsonCurrentConditions.getDouble("T");
            }
            if (jsonCurrentConditions.has("H")) {
                H = jsonCurrentConditions.getDouble("H");
            }
            if (jsonCurrentConditions.has("W")) {
                W = jsonCurrentConditions.getDouble("W");
            }
            if (jsonCurrentConditions.has("G")) {
                G = jsonCurrentConditions.getDouble("G");
            }
            if (jsonCurrentConditions.has("B")) {
                B = jsonCurrentConditions.getDouble("B");
            }
            if (jsonCurrentConditions.has("P")) {
                P = jsonCurrentConditions.getDouble("P");
            }
            if (jsonCurrentConditions.has("R")) {
                R = jsonCurrentConditions.getDouble("R");
            }
            if (jsonCurrentConditions.has("RR")) {
                RR = jsonCurrentConditions.getDouble("RR");
            }
            if (jsonCurrentConditions.has("TIN")) {
                TIN = jsonCurrentConditions.getDouble("TIN");
            }
            if (jsonCurrentConditions.has("HIN")) {
                HIN = jsonCurrentConditions.getDouble("HIN");
            }
            if (jsonCurrentConditions.has("UV")) {
                UV = jsonCurrentConditions.getDouble("UV");
            }
            if (jsonCurrentConditions.has("S")) {
                S = jsonCurrentConditions.getDouble("S");
            }
            if (jsonCurrentConditions.has("SS")) {
                SS = jsonCurrentConditions.getDouble("SS");
            }
            // The Time keys are read after all the value keys, so a bad value key leaves every
            // Time field unchanged.
            if (jsonCurrentConditions.has("SWTime")) {
                SWTime = jsonCurrentConditions.getLong("SWTime");
            }
            if (jsonCurrentConditions.has("UTime")) {
                UTime = jsonCurrentConditions.getLong("UTime");
            }
            if (jsonCurrentConditions.has("TTime")) {
                TTime = jsonCurrentConditions.getLong("TTime");
            }
            if (jsonCurrentConditions.has("HTime")) {
                HTime = jsonCurrentConditions.getLong("HTime");
            }
            if (jsonCurrentConditions.has("WTime")) {
                WTime = jsonCurrentConditions.getLong("WTime");
            }
            if (jsonCurrentConditions.has("GTime")) {
                GTime = jsonCurrentConditions.getLong("GTime");
            }
            if (jsonCurrentConditions.has("BTime")) {
                BTime = jsonCurrentConditions.getLong("BTime");
            }
            if (jsonCurrentConditions.has("PTime")) {
                PTime = jsonCurrentConditions.getLong("PTime");
            }
            if (jsonCurrentConditions.has("RTime")) {
                RTime = jsonCurrentConditions.getLong("RTime");
            }
            if (jsonCurrentConditions.has("RRTime")) {
                RRTime = jsonCurrentConditions.getLong("RRTime");
            }
            if (jsonCurrentConditions.has("TINTime")) {
                TINTime = jsonCurrentConditions.getLong("TINTime");
            }
            if (jsonCurrentConditions.has("HINTime")) {
                HINTime = jsonCurrentConditions.getLong("HINTime");
            }
            if (jsonCurrentConditions.has("UVTime")) {
                UVTime = jsonCurrentConditions.getLong("UVTime");
            }
            if (jsonCurrentConditions.has("STime")) {
                STime = jsonCurrentConditions.getLong("STime");
            }
            if (jsonCurrentConditions.has("SSTime")) {
                SSTime = jsonCurrentConditions.getLong("SSTime");
            }
            // D, DTime, A and ATime are read last, so an error anywhere earlier leaves them
            // unchanged.
            if (jsonCurrentConditions.has("D")) {
                D = jsonCurrentConditions.getDouble("D");
            }
            if (jsonCurrentConditions.has("DTime")) {
                DTime = jsonCurrentConditions.getLong("DTime");
            }
            if (jsonCurrentConditions.has("A")) {
                A = jsonCurrentConditions.getDouble("A");
            }
            if (jsonCurrentConditions.has("ATime")) {
                ATime = jsonCurrentConditions.getLong("ATime");
            }
        } catch (JSONException e) {
            // Only logged and not rethrown, so the caller gets no sign that the update was
            // partial.
            Log.e(TAG, "JSONException: " + e.toString());
        }
    }

    public String getSW() {
        return SW;
    }

    /**
     * Setters store the value without checks; a later updateConditions overwrites it only when the
     * matching key is present.
     */
    public void setSW(String SW) {
        this.SW = SW;
    }

    public long getU() {
        return U;
    }

    public void setU(long U) {
        this.U = U;
    }

    public double getT() {
        return T;
    }

    public void setT(double t) {
        T = t;
    }

    public double getH() {
        return H;
    }

    public void setH(double h) {
        H = h;
    }

    public double getW() {
        return W;
    }

    public void setW(double w) {
        W = w;
    }

    public double getG() {
        return G;
    }

    public void setG(double g) {
        G = g;
    }

    public double getB() {
        return B;
    }

    public void setB(double b) {
        B = b;
    }

    public double getP() {
        return P;
    }

    public void setP(double p) {
        P = p;
    }

    public double getR() {
        return R;
    }

    public void setR(double r) {
        R = r;
    }

    public double getRR() {
        return RR;
    }

    public void setRR(double RR) {
        this.RR = RR;
    }

    public double getTIN() {
        return TIN;
    }

    public void setTIN(double TIN) {
        this.TIN = TIN;
    }

    public double getHIN() {
        return HIN;
    }

    public void setHIN(double HIN) {
        this.HIN = HIN;
    }

    public double getUV() {
        return UV;
    }

    public void setUV(double UV) {
        this.UV = UV;
    }

    public double getS() {
        return S;
    }

    public void setS(double s) {
        S = s;
    }

    public double getSS() {
        return SS;
    }

    public void setSS(double SS) {
        this.SS = SS;
    }

    /**
     * Each Time getter returns 0 when its key has never been read or set.
     */
    public long getSWTime() {
        return SWTime;
    }

    public void setSWTime(long SWTime) {
        this.SWTime = SWTime;
    }

    public long getUTime() {
        return UTime;
    }

    public void setUTime(long UTime) {
        this.UTime = UTime;
    }

    public long getTTime() {
        return TTime;
    }

    public void setTTime(long TTime) {
        this.TTime = TTime;
    }

    public long getHTime() {
        return HTime;
    }

    public void setHTime(long HTime) {
        this.HTime = HTime;
    }

    public long getWTime() {
        return WTime;
    }

    public void setWTime(long WTime) {
        this.WTime = WTime;
    }

    public long getGTime() {
        return GTime;
    }

    public void setGTime(long GTime) {
        this.GTime = GTime;
    }

    public long getBTime() {
        return BTime;
    }

    public void setBTime(long BTime) {
        this.BTime = BTime;
    }

    public long getPTime() {
        return PTime;
    }

    public void setPTime(long PTime) {
        this.PTime = PTime;
    }

    public long getRTime() {
        return RTime;
    }

    public void setRTime(long RTime) {
        this.RTime = RTime;
    }

    public long getRRTime() {
        return RRTime;
    }

    public void setRRTime(long RRTime) {
        this.RRTime = RRTime;
    }

    public long getTINTime() {
        return TINTime;
    }

    public void setTINTime(long TINTime) {
        this.TINTime = TINTime;
    }

    public long getHINTime() {
        return HINTime;
    }

    public void setHINTime(long HINTime) {
        this.HINTime = HINTime;
    }

    public long getUVTime() {
        return UVTime;
    }

    public void setUVTime(long UVTime) {
        this.UVTime = UVTime;
    }

    public long getSTime() {
        return STime;
    }

    public void setSTime(long STime) {
        this.STime = STime;
    }

    public long getSSTime() {
        return SSTime;
    }

    public void setSSTime(long SSTime) {
        this.SSTime = SSTime;
    }

    /**
     * D and A are handled like the other readings; they just come last in the parse and in
     * toString.
     */
    public double getD() {
        return D;
    }

    public void setD(double d) {
        D = d;
    }

    public long getDTime() {
        return DTime;
    }

    public void setDTime(long dTime) {
        DTime = dTime;
    }

    public double getA() {
        return A;
    }

    public void setA(double a) {
        A = a;
    }

    public long getATime() {
        return ATime;
    }

    public void setATime(long aTime) {
        ATime = aTime;
    }

    @Override
    public String toString() {
        // Builds one "NAME : value" line per field: SW, U, the doubles, the Time fields, then D,
        // DTime, A and ATime. Doubles print in Java form, so T set to 21.5 gives "T : 21.5", an
        // integer 20 read into T gives "T : 20.0", and an unset SW gives "SW : null".
        String s = "";
        s += "SW : " + SW + "\n";
        s += "U : " + U + "\n";
        s += "T : " + T + "\n";
        s += "H : " + H + "\n";
        s += "W : " + W + "\n";
        s += "G : " + G + "\n";
        s += "B : " + B + "\n";
        s += "P : " + P + "\n";
        s += "R : " + R + "\n";
        s += "RR : " + RR + "\n";
        s += "TIN : " + TIN + "\n";
        s += "HIN : " + HIN + "\n";
        s += "UV : " + UV + "\n";
        s += "S : " + S + "\n";
        s += "SS : " + SS + "\n";
        s += "SWTime : " + SWTime + "\n";
        s += "UTime : " + UTime + "\n";
        s += "TTime : " + TTime + "\n";
        s += "HTime : " + HTime + "\n";
        s += "WTime : " + WTime + "\n";
        s += "GTime : " + GTime + "\n";
        s += "BTime : " + BTime + "\n";
        s += "PTime : " + PTime + "\n";
        s += "RTime : " + RTime + "\n";
        s += "RRTime : " + RRTime + "\n";
        s += "TINTime : " + TINTime + "\n";
        s += "HINTime : " + HINTime + "\n";
        s += "UVTime : " + UVTime + "\n";
        s += "STime : " + STime + "\n";
        s += "SSTime : " + SSTime + "\n";
        s += "D : " + D + "\n";
        s += "DTime : " + DTime + "\n";
        s += "A : " + A + "\n";
        s += "ATime : " + ATime + "\n";
        // Every line, including the last, ends with a newline, so the result always ends in "\n".
        return s;
    }
}
