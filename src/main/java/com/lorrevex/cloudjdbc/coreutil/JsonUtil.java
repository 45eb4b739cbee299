package com.lorrevex.cloudjdbc.coreutil;

import com.lorrevex.cloudjdbc.xml.Configuration;
import com.lorrevex.cloudjdbc.xml.XMLBuilderUtil;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class JsonUtil {

	/**
	 * Turns a JSON object into a Configuration whose root element is a_rootName. Each key becomes a
	 * child element; an array repeats the element once per item; null becomes an empty element.
	 */
	public static Configuration jsonToConfiguration(String a_json, String a_rootName) throws XMLStreamException {
		// readObject throws when the top-level JSON value is not an object.
		JsonObject l_object = Json.createReader(new StringReader(a_json)).readObject();
		StringWriter l_out = new StringWriter();
		// writeStartDocument is never called, so the output has no XML declaration.
		XMLStreamWriter l_writer = XMLOutputFactory.newInstance().createXMLStreamWriter(l_out);
		writeElement(l_writer, a_rootName, l_object);
		l_writer.close();
		return XMLBuilderUtil.convertToConfig(l_out.toString());
	}

	private static void writeElement(XMLStreamWriter a_writer, String a_name, JsonValue a_value) throws XMLStreamException {
		// An array writes no element of its own, so nested arrays flatten into repeated a_name
		// elements.
		if (a_value.getValueType() == JsonValue.ValueType.ARRAY) {
			for (JsonValue item : (JsonArray) a_value) {
				writeElement(a_writer, a_name, item);
			}
			return;
		}
		a_writer.writeStartElement(a_name);
		if (a_value.getValueType() == JsonValue.ValueType.OBJECT) {
			for (Map.Entry<String, JsonValue> entry : ((JsonObject) a_value).entrySet()) {
				writeElement(a_writer, entry.getKey(), entry.getValue());
			}
		} else if (a_value.getValueType() == JsonValue.ValueType.STRING) {
			a_writer.writeCharacters(((JsonString) a_value).getString());
		} else if (a_value.getValueType() != JsonValue.ValueType.NULL) {
			// Numbers and true or false are written as their JSON text, for example 12.5 or true.
			a_writer.writeCharacters(a_value.toString());
		}
		a_writer.writeEndElement();
	}
}
