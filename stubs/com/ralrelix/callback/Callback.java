// Stand-in for the vendor's proximity SDK part Callback: a marker of the SDK's stored records.
package com.ralrelix.callback;

public interface Callback {
}
