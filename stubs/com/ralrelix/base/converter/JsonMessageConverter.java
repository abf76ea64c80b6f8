// Stand-in for the vendor's proximity SDK part JsonMessageConverter: reads and writes REST bodies as JSON through
// the SDK's JsonMapper.
package com.ralrelix.base.converter;

import com.ralrelix.internal.json.JsonMapper;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class JsonMessageConverter extends AbstractHttpMessageConverter<Object> {
    private final JsonMapper mapper;

    public JsonMessageConverter(JsonMapper mapper) {
        super(MediaType.APPLICATION_JSON);
        this.mapper = mapper;
    }

    @Override
    protected boolean supports(Class<?> clazz) {
        return true;
    }

    @Override
    protected Object readInternal(Class<?> clazz, HttpInputMessage inputMessage) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = inputMessage.getBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        try {
            return mapper.deserialize(clazz, body.toString("UTF-8"));
        } catch (Exception e) {
            throw new HttpMessageNotReadableException("Could not read JSON: " + e.getMessage(), e);
        }
    }

    @Override
    protected void writeInternal(Object object, HttpOutputMessage outputMessage) throws IOException {
        try {
            String json = mapper.serialize(object);
            outputMessage.getBody().write((json != null ? json : "null").getBytes("UTF-8"));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new HttpMessageNotWritableException("Could not write JSON: " + e.getMessage(), e);
        }
    }
}
