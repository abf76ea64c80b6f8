/*
 * Pairs a map's decoded target string with its display name.
 */
package com.dranovio.attendee;

public final class StaticMap {
    public StaticMap(String target,String name){
        this.target = target;
        this.name = name;
    }
    String name;
    String target;
}
