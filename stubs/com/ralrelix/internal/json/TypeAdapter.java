// Stand-in for the vendor's proximity SDK part TypeAdapter: the type of the adapters a mapper registers.
package com.ralrelix.internal.json;

public interface TypeAdapter {
}
