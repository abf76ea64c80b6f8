// Stand-in for the vendor's proximity SDK part Transmitter: a known beacon transmitter.
package com.ralrelix.proximity.data;

public class Transmitter {
    public String identifier;
}
