// Stand-in for the vendor's proximity SDK part Component: the target class of CommunicationFactory's PropertySetter.
package com.ralrelix.platform;

public class Component {
}
