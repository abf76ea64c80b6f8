// Stand-in for the vendor's proximity SDK part ContentDescriptor: a piece of content as the server describes it.
package com.sdk.core.model.content;

public class ContentDescriptor {
    public String uuid;
    public String title;
    public String description;
    public Long expires;
    public String contentUrl;
    public Integer frequencyLimitInHours;
    public Integer delayInSeconds;
    public ContentAttributes contentAttributes;
}
