// Stand-in for the vendor's proximity SDK part ContentAttributes: the attributes of a piece of content.
package com.sdk.core.model.content;

import java.util.Map;

public class ContentAttributes {
    public Map<String, String> attributes;
}
