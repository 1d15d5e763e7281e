/*
 * Connects TransferUtilityOptions to Gson by passing the Gson instance and the injected optimized
 * reader or writer to the object's own toJson$4 and fromJson$4 methods. The adapter itself handles
 * only null and object creation; all field-level work happens inside TransferUtilityOptions.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import optimizer.json.runtime.OptimizedJsonReader;
import optimizer.json.runtime.OptimizedJsonWriter;
import optimizer.json.runtime.OptimizedTypeAdapter;

import java.io.IOException;

public class OptimizedTransferUtilityOptionsTypeAdapter extends TypeAdapter implements OptimizedTypeAdapter {
    private Gson gson;
    private OptimizedJsonReader optimizedJsonReader;
    private OptimizedJsonWriter optimizedJsonWriter;

    public OptimizedTransferUtilityOptionsTypeAdapter(Gson gson, OptimizedJsonReader optimizedJsonReader, OptimizedJsonWriter optimizedJsonWriter) {
        this.gson = gson;
        this.optimizedJsonReader = optimizedJsonReader;
        this.optimizedJsonWriter = optimizedJsonWriter;
    }

    @Override // com.google.gson.TypeAdapter
    public void write(JsonWriter jsonWriter, Object value) throws IOException {
        if (value == null) {
            jsonWriter.nullValue();
        } else {
            ((TransferUtilityOptions) value).toJson$4(this.gson, jsonWriter, this.optimizedJsonWriter);
        }
    }

    @Override // com.google.gson.TypeAdapter
    public Object read(JsonReader jsonReader) throws IOException {
        // A JSON null token is consumed with skipValue so the reader moves past it before null is
        // returned; otherwise a new default-constructed instance is filled in place by fromJson$4.
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.skipValue();
            return null;
        }
        TransferUtilityOptions transferUtilityOptions = new TransferUtilityOptions();
        transferUtilityOptions.fromJson$4(this.gson, jsonReader, this.optimizedJsonReader);
        return transferUtilityOptions;
    }
}
