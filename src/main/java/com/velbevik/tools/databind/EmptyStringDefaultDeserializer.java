/*
 * Jackson deserializer that returns the current token's text after passing it through
 * TextUtils2.emptyIfNull. Jackson calls getNullValue for a JSON null instead of deserialize, so a
 * null value reaches the bound field as "" rather than null.
 */
package com.velbevik.tools.databind;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.velbevik.tools.TextUtils2;

import java.io.IOException;

public class EmptyStringDefaultDeserializer extends JsonDeserializer {

    @Override
    public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException,
            JsonProcessingException {
        return TextUtils2.emptyIfNull(p.getText());
    }

    @Override
    public Object getNullValue(DeserializationContext ctxt) throws JsonMappingException {
        return "";
    }

}
