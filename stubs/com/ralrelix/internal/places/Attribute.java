// Stand-in for the vendor's proximity SDK part Attribute: one key and value of a communication's attributes.
package com.ralrelix.internal.places;

public class Attribute {
    public String key;
    public String value;
}
