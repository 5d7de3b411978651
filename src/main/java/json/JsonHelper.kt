package json

import com.google.gson.Gson
import com.google.gson.stream.JsonWriter
import java.io.Writer
import java.lang.reflect.Type

/** JSON through Gson. */
class JsonHelper {
    private val gson = Gson()

    fun newJsonWriter(writer: Writer): JsonWriter = gson.newJsonWriter(writer)

    fun writeNull(writer: JsonWriter) {
        writer.nullValue()
    }

    fun toJson(src: Any, type: Type, writer: JsonWriter) {
        gson.toJson(src, type, writer)
    }
}
