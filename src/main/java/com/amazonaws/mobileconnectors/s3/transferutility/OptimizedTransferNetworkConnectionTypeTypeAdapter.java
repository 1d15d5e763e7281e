/*
 * Converts TransferNetworkConnectionType constants to and from compact integer symbols for Gson,
 * handing the token reading and writing to the injected OptimizedJsonReader and
 * OptimizedJsonWriter. The write and read methods must stay mirror images: the symbol write emits
 * for each constant has to be the one read maps back to that constant.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import optimizer.json.runtime.OptimizedJsonReader;
import optimizer.json.runtime.OptimizedJsonWriter;
import optimizer.json.runtime.OptimizedTypeAdapter;

import java.io.IOException;

public class OptimizedTransferNetworkConnectionTypeTypeAdapter extends TypeAdapter implements OptimizedTypeAdapter {
    private Gson gson;
    private OptimizedJsonReader optimizedJsonReader;
    private OptimizedJsonWriter optimizedJsonWriter;

    public OptimizedTransferNetworkConnectionTypeTypeAdapter(Gson gson, OptimizedJsonReader optimizedJsonReader, OptimizedJsonWriter optimizedJsonWriter) {
        this.gson = gson;
        this.optimizedJsonReader = optimizedJsonReader;
        this.optimizedJsonWriter = optimizedJsonWriter;
    }

    @Override // com.google.gson.TypeAdapter
    public void write(JsonWriter jsonWriter, Object value) throws IOException {
        if (value == null) {
            jsonWriter.nullValue();
        } else {
            // Constants are written as numeric indices; anything else becomes -1
            this.optimizedJsonWriter.writeSymbol(jsonWriter, value == TransferNetworkConnectionType.ANY ? 7 : value == TransferNetworkConnectionType.WIFI ? 13 : value == TransferNetworkConnectionType.MOBILE ? 14 : -1);
        }
    }

    @Override // com.google.gson.TypeAdapter
    public Object read(JsonReader jsonReader) throws IOException {
        // Symbols map back as 7 to ANY, 13 to WIFI and 14 to MOBILE; any other symbol, including
        // the -1 that write emits for an unknown value, yields null.
        int symbol = this.optimizedJsonReader.readSymbol(jsonReader);
        if (symbol != 7) {
            if (symbol == 13) {
                return TransferNetworkConnectionType.WIFI;
            }
            if (symbol != 14) {
                return null;
            }
            return TransferNetworkConnectionType.MOBILE;
        }
        return TransferNetworkConnectionType.ANY;
    }
}
